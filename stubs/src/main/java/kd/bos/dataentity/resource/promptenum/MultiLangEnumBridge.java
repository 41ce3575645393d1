// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text, resourceId, project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    /**
     * Gives the given text back; no translation is looked up.
     */
    public String loadKDString() { return ResManager.loadKDString(text, resourceId, project); }
}
