/*
 * Stand-in for the app's backend (BaseRequest.SERVER), which can't be had here. A small HTTP
 * server on 127.0.0.1 that answers the addresses the request classes post to, from the multipart
 * form fields they send and from its in-memory state, seeded from stubs/run/server.json. It sets
 * the JVM's http.proxyHost and http.proxyPort, so the app's fixed host reaches it unchanged.
 */
package cn.eldatra.lianzitong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Server {
    private static Server instance;
    private final HttpServer http;
    /** The state: seeded from the data file, changed by the requests. */
    final JSONObject data;

    private Server() throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/run/server.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized Server get() throws IOException {
        if (instance == null) {
            instance = new Server();
        }
        return instance;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String address = exchange.getRequestURI().getPath().substring(1);
        Map<String, Object> fields = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        JSONObject answer;
        synchronized (this) {
            answer = answer(address, fields);
        }
        byte[] body = answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String address, Map<String, Object> f) {
        switch (address) {
            case "version/versionInfo":
                return success().fluentPut("version_info", data.get("version_info"));
            default:
                return null;
        }
    }

    private static JSONObject success() {
        return new JSONObject().fluentPut("return_code", "success").fluentPut("return_msg", "成功");
    }

    /**
     * The multipart form the app sends: text fields as strings, files as their bytes.
     */
    static Map<String, Object> parseForm(String contentType, byte[] body) {
        Map<String, Object> fields = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return fields;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            fields.put(name, headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            pos = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
