// Stand-in for the platform, written from the project's calls.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DynamicObject;

/** A form's design metadata (bos_formmeta): its XML is in data. */
public class DesignFormMeta {
    private final DynamicObject data;

    public DesignFormMeta(DynamicObject data) { this.data = data; }

    public String getDataXml() { return data.getString("data"); }
}
