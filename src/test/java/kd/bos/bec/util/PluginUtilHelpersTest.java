/*
 * Calls two static helpers of PluginUtil directly. buildUrlInfo turns a map and a primary key into
 * a link whose base is the bec.msg.url property or its default. It keeps formId and mob_formId,
 * always sets src to wf (here replacing mail), form-encodes billno ("B 1" becomes B+1) and adds
 * pkId only when the key is not blank. getMobEntityNumber returns the Key inside the design's
 * MobMeta. It falls back to the entity number plus _mob when that element is missing or the XML
 * cannot be parsed.
 */
package kd.bos.bec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** J32 buildUrlInfo and J33 getMobEntityNumber, called as another plugin would. */
class PluginUtilHelpersTest {
    @Test
    void buildUrlInfoHandsTheFormsAndParametersToTheMessageCentre() {
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("formId", "demo_bill");
        url.put("mob_formId", "demo_bill_mob");
        url.put("src", "mail");
        url.put("billno", "B 1");
        String link = PluginUtil.buildUrlInfo(url, "42");
        assertEquals(System.getProperty("bec.msg.url", "http://localhost:8080/index.html"), link.substring(0, link.indexOf('?')));
        assertEquals(Map.of("formId", "demo_bill", "mob_formId", "demo_bill_mob", "pkId", "42", "src", "wf", "billno", "B+1"), params(link));
        assertEquals(Map.of("formId", "demo_bill", "mob_formId", "demo_bill_mob", "src", "wf", "billno", "B+1"), params(PluginUtil.buildUrlInfo(url, " ")));
    }

    /**
     * Splits the query on & and on each pair's first '=' without decoding, so B+1 is compared as
     * sent. Map equality ignores order, so the link's parameter order is not checked.
     */
    private static Map<String, String> params(String link) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : link.substring(link.indexOf('?') + 1).split("&")) m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        return m;
    }

    @Test
    void getMobEntityNumberReadsTheDesignXml() throws Exception {
        Host.reset();
        // Three designs sharing their fid with the entity rows: one with a mobile key, one without
        // MobMeta, and one truncated XML.
        Host.sql("insert into t_meta_entitydesign (fid, fnumber) values ('E1', 'demo_bill'), ('E2', 'plain_bill'), ('E3', 'bad_bill');"
                + "insert into t_meta_formdesign (fid, fnumber, fdata) values ('E1', 'demo_bill', '<FormMetadata><Items><BillFormAp><MobMeta><FormMetadata>"
                + "<Key>demo_mobile</Key></FormMetadata></MobMeta></BillFormAp></Items></FormMetadata>'),"
                + " ('E2', 'plain_bill', '<FormMetadata><Items><BillFormAp/></Items></FormMetadata>'), ('E3', 'bad_bill', '<FormMetadata><Items>')");
        assertEquals("demo_mobile", PluginUtil.getMobEntityNumber("demo_bill"));
        assertEquals("plain_bill_mob", PluginUtil.getMobEntityNumber("plain_bill"));
        assertEquals("bad_bill_mob", PluginUtil.getMobEntityNumber("bad_bill"));
    }
}
