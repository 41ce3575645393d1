// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {
    private String formId, pageId, parentFormId, caption;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean hasRight, showTitle = true;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    /** Made on first read when none was set, so a caller can learn the page id before showForm. */
    public String getPageId() {
        if (pageId == null) pageId = UUID.randomUUID().toString().replace("-", "");
        return pageId;
    }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams = params == null ? new HashMap<>() : new HashMap<>(params); }
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
}
