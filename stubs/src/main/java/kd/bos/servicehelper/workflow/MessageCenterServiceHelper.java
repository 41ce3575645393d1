// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper.workflow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MessageCenterServiceHelper {
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        if (formId == null || formId.isBlank()) {
            result.put("success", false);
            result.put("message", "formId is empty");
            return result;
        }
        StringBuilder url = new StringBuilder(System.getProperty("bec.msg.url", "http://localhost:8080/index.html"));
        url.append("?formId=").append(enc(formId));
        if (mobFormId != null && !mobFormId.isBlank()) url.append("&mob_formId=").append(enc(mobFormId));
        if (pkId != null) url.append("&pkId=").append(pkId);
        if (param != null) param.forEach((k, v) -> url.append('&').append(enc(k)).append('=').append(enc(String.valueOf(v))));
        result.put("success", true);
        result.put("data", url.toString());
        return result;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
