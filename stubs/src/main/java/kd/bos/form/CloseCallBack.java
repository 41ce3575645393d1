// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

/** Names who gets the closed callback: the given plugin object, or a class name / form id (plugin null). */
public class CloseCallBack {
    private final Object plugin;
    private final String className, actionId;
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin; this.className = plugin.getClass().getName(); this.actionId = actionId;
    }
    public CloseCallBack(String className, String actionId) { this.plugin = null; this.className = className; this.actionId = actionId; }
    public Object getPlugin() { return plugin; }
    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
}
