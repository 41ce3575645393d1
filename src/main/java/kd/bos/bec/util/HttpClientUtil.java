/*
 * Sends GET or JSON POST requests through one shared HttpClient and returns the body as a UTF-8
 * string, whatever the status code. Both public methods build a request carrying the caller's
 * headers and a 30-second request timeout. They then go through send, which turns the checked
 * failures into unchecked exceptions.
 */
package kd.bos.bec.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** Plain HTTP calls for the subscription's connection test; each returns the response body. */
public class HttpClientUtil {
    /**
     * One client serves every call. Its 10-second limit covers connecting only, while the
     * per-request timeout bounds the whole exchange.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** GET with the params appended to the URL's query string. */
    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        StringBuilder full = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // The separator depends on the text built so far: the first param gets '?' unless
                // the URL already has a query, and later ones get '&'. For example, /a with k=v
                // and n=1 gives /a?k=v&n=1. A null value becomes the text 'null'.
                full.append(full.indexOf("?") < 0 ? '?' : '&').append(enc(e.getKey())).append('=')
                        .append(enc(String.valueOf(e.getValue())));
            }
        }
        return send(request(full.toString(), headers).GET());
    }

    /** POST with the JSON text as body. */
    public static String postjson(String url, Map<String, String> headers, String json) {
        HttpRequest.Builder b = request(url, headers);
        // A Content-Type the caller gives, in any letter case, takes precedence; otherwise JSON is
        // set. A null body is sent as an empty string.
        if (headers == null || headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            b.header("Content-Type", "application/json");
        }
        return send(b.POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8)));
    }

    private static HttpRequest.Builder request(String url, Map<String, String> headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        if (headers != null) {
            headers.forEach(b::header);
        }
        return b;
    }

    private static String send(HttpRequest.Builder b) {
        try {
            return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers further up the stack
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
