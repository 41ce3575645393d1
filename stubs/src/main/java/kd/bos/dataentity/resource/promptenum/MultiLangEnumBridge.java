// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
}
