// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;

/** A form's config from the forms registry (its "caption" and "appId"); a form without caption is captioned by its id. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JsonNode f = Host.form(formId);
        String appId = f.hasNonNull("appId") ? f.get("appId").asText() : null;
        return new FormConfig(new LocaleString(f.hasNonNull("caption") ? f.get("caption").asText() : formId), appId);
    }
}
