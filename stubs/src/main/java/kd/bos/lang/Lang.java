// Stand-in for the platform, written from the project's calls.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
