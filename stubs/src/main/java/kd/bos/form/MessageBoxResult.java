// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

public enum MessageBoxResult { Yes, No, OK, Cancel }
