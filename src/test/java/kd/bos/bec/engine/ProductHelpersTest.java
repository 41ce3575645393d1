package kd.bos.bec.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.RuleUtil;
import kd.bos.bec.util.HttpClientUtil;
import kd.bos.bec.util.PluginUtil;
import kd.bos.cache.DistributeSessionlessCache;
import org.junit.jupiter.api.Test;

class ProductHelpersTest {
    @Test
    void ruleExplainsNameValuesAndDealOption() {
        String rate = RuleUtil.getExplainForFailureRate(Map.of("failureRate", "0.25", "baseCount", 40), "suspendSub");
        assertTrue(rate.contains("40") && rate.contains("25%") && rate.contains("suspendSub"), rate);
        String over = RuleUtil.getExplainForOvertime(
                Map.of("overtimeDuration", 3000, "overtimeRate", 0.5, "baseCount", 12), "notifyAdmin");
        assertTrue(over.contains("3000") && over.contains("50%") && over.contains("12") && over.contains("notifyAdmin"), over);
        assertFalse(over.contains("{"), over);
    }

    @Test
    void cacheHelperRemovesExactlyItsKeys() {
        DistributeSessionlessCache c = PluginUtil.getDisCache();
        List<String> keys = List.of(EvtCacheHelper.EVENT_PREFIX + "g1", EvtCacheHelper.EVENT_PREFIX + "g2",
                EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + "a.b", EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + "c",
                EvtCacheHelper.EVENTMAP_PREFIX + "a.b", EvtCacheHelper.EVENTMAP_PREFIX + "c",
                EvtCacheHelper.EVTQUEUE_KEY, EvtCacheHelper.RULEOVERTIMES_KEY, "other");
        keys.forEach(k -> c.put(k, "v"));
        EvtCacheHelper.removeCacheEvent("g1");
        EvtCacheHelper.removeCacheSubscriptionMap(List.of("a.b"));
        EvtCacheHelper.removeCacheEventMap(List.of("c"));
        assertEquals(List.of(false, true, false, true, true, false, true, true, true),
                keys.stream().map(c::contains).toList());
        EvtCacheHelper.removeEvtQueue();
        EvtCacheHelper.removeRuleOvertimes();
        assertFalse(c.contains(EvtCacheHelper.EVTQUEUE_KEY) || c.contains(EvtCacheHelper.RULEOVERTIMES_KEY));
        assertTrue(c.contains("other") && c.contains(EvtCacheHelper.EVENT_PREFIX + "g2"));
    }

    @Test
    void httpGetAndPostReachTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                    + ex.getRequestHeaders().getFirst("X-Token") + "|" + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("a", 1);
            params.put("b", "x y");
            assertEquals("GET|k=0&a=1&b=x+y|t1|", HttpClientUtil.get(base + "?k=0", Map.of("X-Token", "t1"), params));
            assertEquals("POST|null|t2|{\"n\":2}", HttpClientUtil.postjson(base, Map.of("X-Token", "t2"), "{\"n\":2}"));
        } finally {
            server.stop(0);
        }
    }
}
