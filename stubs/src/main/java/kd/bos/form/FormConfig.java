// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;
    private final String appId;
    public FormConfig(LocaleString caption, String appId) { this.caption = caption; this.appId = appId; }
    public LocaleString getCaption() { return caption; }
    public String getAppId() { return appId; }
}
