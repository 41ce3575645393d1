/*
 * Runs the subscription form's connect action against an HTTP server on a free loopback port,
 * which logs each request and answers /token with a token and every other path with a status body.
 * Setup seeds a fresh Host with SubscriptionFormJobsTest.DATA, opens subscription 206 and fills
 * the view returned by child(v) with one header, one body and one URL parameter row, plus the URL,
 * auth type, state path, success code and token key. Each test then changes settings, calls
 * connect() and checks both the last note and the logged requests. Settings carry over within a
 * test, and indices into got count every request so far, token calls included.
 */
package kd.bos.bec.subscription.formplugin;

import static kd.bos.bec.subscription.formplugin.SubscriptionFormJobsTest.child;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J15: the connect button of an HTTP service subscription calls a server on this machine. */
class TestConnectionJobTest {
    private HttpServer server;
    /**
     * One line per request, in arrival order: method, URI, the X-App and tk headers (null when
     * absent) and the UTF-8 body. JUnit creates a new test instance for each test, so each test
     * starts with an empty list.
     */
    private final List<String> got = new ArrayList<>();
    private String base;
    private IFormView v, http;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            got.add(x.getRequestMethod() + " " + x.getRequestURI() + " X-App=" + x.getRequestHeaders().getFirst("X-App") + " token="
                    + x.getRequestHeaders().getFirst("tk") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The /token answer puts T0K at data.token, so auth("data.token") finds it and
            // auth("data.none") does not. Every other path answers r.code 0, which matches
            // statepath r.code with successcode 0.
            byte[] b = (x.getRequestURI().getPath().equals("/token") ? "{\"data\":{\"token\":\"T0K\"}}" : "{\"r\":{\"code\":\"0\"}}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Host.reset();
        Host.sql(SubscriptionFormJobsTest.DATA);
        v = Host.open("evt_subscription", 206L);
        http = child(v);
        // Each row is prefix, key, value and test value. The requests carry the test value: the
        // body row sends id=42, not {billno}, and the URL row sends lang=en.
        String[][] rows = {{"head", "X-App", "app", "demo"}, {"body", "id", "{billno}", "42"}, {"url", "lang", "zh", "en"}};
        for (String[] r : rows) {
            Host.set(http, r[0] + "key", r[1], 0);
            Host.set(http, r[0] + "value", r[2], 0);
            Host.set(http, r[0] + "testvalue", r[3], 0);
        }
        set("url", base + "/api", "authtype", "noAuth", "statepath", "r.code", "successcode", "0", "tokenkey", "tk");
    }

    @AfterEach
    void stop() { server.stop(0); }

    /**
     * Takes alternating field names and values. An odd count throws at kv[i + 1], after the
     * earlier pairs have been set.
     */
    private void set(String... kv) {
        for (int i = 0; i < kv.length; i += 2) Host.set(http, kv[i], kv[i + 1]);
    }

    /**
     * Returns the newest note, whose text starts with success:, error: or tip:. This throws if the
     * click left no note.
     */
    private String connect() {
        Host.click(v, "connect");
        List<String> n = ((FormView) v).notes;
        return n.get(n.size() - 1);
    }

    private void auth(String path) {
        set("authtype", "auth", "authcconfig", "{\"certification\":\"client_credentials\",\"tokenurl\":\"" + base + "/token\",\"clientid\":\"c\",\"clientsecret\":\"s\",\"tokenpath\":\""
                + path + "\",\"extparams\":[{\"key\":\"tenant\",\"value\":\"t\",\"testvalue\":\"t1\"}]}");
    }

    @Test
    void getAndPostWithParametersAndTokenReachTheServer() {
        set("requesttype", "GET");
        assertEquals("success: 测试成功，返回结果为“{\"r\":{\"code\":\"0\"}}”。", connect());
        assertEquals("GET /api?lang=en&id=42 X-App=demo token=null ", got.get(0));
        set("requesttype", "POST", "tokenposition", "head");
        auth("data.token");
        assertTrue(connect().startsWith("success: 测试成功"));
        // The token request comes first and carries none of the configured headers. The extra
        // parameter is sent as its test value t1.
        assertEquals("POST /token X-App=null token=null {\"grant_type\":\"client_credentials\",\"client_secret\":\"s\",\"client_id\":\"c\",\"tenant\":\"t1\"}", got.get(1));
        assertEquals("POST /api?lang=en X-App=demo token=T0K {\"id\":\"42\"}", got.get(2));
    }

    @Test
    void tokenPositionsStateCodeAndFailures() {
        set("requesttype", "POST", "tokenposition", "url");
        auth("data.token");
        connect();
        assertEquals("POST /api?lang=en&tk=T0K X-App=demo token=null {\"id\":\"42\"}", got.get(1));
        set("tokenposition", "body", "successcode", "1");
        assertEquals("error: 调用http失败，返回状态错误，返回结果为“{\"r\":{\"code\":\"0\"}}”。", connect());
        assertEquals("POST /api?lang=en X-App=demo token=null {\"id\":\"42\",\"tk\":\"T0K\"}", got.get(3));
        auth("data.none");
        assertTrue(connect().startsWith("error: 测试失败，错误信息：“按照令牌路径获取不到令牌"));
        // Requests 0 to 4 are token, API, token, API, token. The last token call found nothing at
        // data.none, so no API call followed it.
        assertEquals(5, got.size(), "no call after a failed token");
        set("authtype", "noAuth", "statepath", "");
        assertEquals("tip: 没有定义结果描述，返回结果：{\"r\":{\"code\":\"0\"}}。", connect());
        server.stop(0);
        assertTrue(connect().startsWith("error: 测试失败，错误信息："));
    }
}
