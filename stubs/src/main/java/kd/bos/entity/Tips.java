// Stand-in for the platform, written from the project's calls.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;
    private String type, triggerType;
    private boolean link;
    private List<Map<String, Object>> linkData;
    public LocaleString getContent() { return content; }
    public void setContent(LocaleString content) { this.content = content; }
    public void setType(String type) { this.type = type; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }
    public void setLink(boolean link) { this.link = link; }
    public List<Map<String, Object>> getLinkData() { return linkData; }
    public void setLinkData(List<Map<String, Object>> linkData) { this.linkData = linkData; }
    public String toString() { return "{content=" + content + ", type=" + type + ", triggerType=" + triggerType + ", link=" + link + ", linkData=" + linkData + "}"; }
}
