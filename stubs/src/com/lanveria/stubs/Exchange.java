// Stand-in helper: one HTTP request to the stand-in server (query, body, path parts) and its answer.
package com.lanveria.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Wraps an HttpExchange: the decoded query parameters, the whole request body, and the answer
 * helpers the handlers use.
 */
final class Exchange {

    final HttpExchange http;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    /** Regex groups of the route that matched the path. */
    String[] parts = new String[0];

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase();
        this.path = http.getRequestURI().getRawPath();
        this.query = parseQuery(http.getRequestURI().getRawQuery());
        try (InputStream in = http.getRequestBody()) {
            this.body = in.readAllBytes();
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(key), decode(value));
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Query parameter, "" when absent. */
    String param(String name) {
        String v = query.get(name);
        return v == null ? "" : v;
    }

    boolean has(String name) {
        return query.containsKey(name);
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        if ("HEAD".equals(method)) {
            http.sendResponseHeaders(status, -1);
            http.close();
            return;
        }
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    void xml(int status, String xml) throws IOException {
        send(status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    void xml(String xml) throws IOException {
        xml(200, xml);
    }

    void error(int status, String message) throws IOException {
        xml(status, XmlUtil.errors(message));
    }

    void json(String json) throws IOException {
        send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
