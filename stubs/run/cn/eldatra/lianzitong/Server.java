/*
 * Stand-in for the app's backend (BaseRequest.SERVER), which can't be had here. A small HTTP
 * server on 127.0.0.1 that answers the addresses the request classes post to, from the multipart
 * form fields they send and from its in-memory state, seeded from stubs/run/server.json. It sets
 * the JVM's http.proxyHost and http.proxyPort, so the app's fixed host reaches it unchanged.
 * Passwords arrive DES-encrypted and are kept and compared as sent. A request that carries a sign
 * must be signed with a token the server issued at login (the latest of that user); a wrong sign,
 * or none where a login is needed, is answered 1034. SMS codes are printed, not sent.
 */
package cn.eldatra.lianzitong;

import cn.eldatra.lianzitong.request.core.Algorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Server {
    private static Server instance;
    private final HttpServer http;
    /** Addresses answered without a login. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("version/versionInfo", "user/login", "user/register", "sms/sendSms", "user/smsEditUserPassword"));
    private final Random random = new Random();
    /** The state: seeded from the data file, changed by the requests. */
    private JSONObject data;
    /** The last SMS code sent to each phone. */
    private final Map<String, String> codes = new HashMap<>();
    private volatile boolean down;
    /** Uploaded files, by the address they are served at. */
    private final Map<String, byte[]> files = new HashMap<>();

    private Server() throws IOException {
        reset();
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

    /** Back to the data file's state. */
    public synchronized void reset() throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/run/server.json")), StandardCharsets.UTF_8));
        codes.clear();
        files.clear();
    }

    /** While down, every request fails (503), as when the backend can't be reached. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The SMS code last sent to this phone, as the start prints it. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    public synchronized JSONObject user(String phone) {
        for (Object user_ : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) user_;
            if (user.getString("user_phone").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String address = exchange.getRequestURI().getPath().substring(1);
        if (address.startsWith("upload/")) {
            byte[] file = files.get(address);
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file == null ? new byte[0] : file);
            }
            return;
        }
        Map<String, Object> fields = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        JSONObject answer = null;
        synchronized (this) {
            if (!down) {
                answer = answer(address, fields);
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : down ? 503 : 404, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String address, Map<String, Object> f) {
        JSONObject me = f.containsKey("sign") ? signer(f) : null;
        if (me == null && !OPEN.contains(address)) {
            return fail("1034", "登录已失效，请重新登录");
        }
        String phone = (String) f.get("user_phone");
        JSONObject user = phone == null ? null : user(phone);
        switch (address) {
            case "version/versionInfo":
                return success("成功").fluentPut("version_info", data.get("version_info"));
            case "user/login":
                user = user((String) f.get("login_name"));
                if (user == null) {
                    return fail("fail", "账号不存在");
                }
                if (!user.getString("password").equals(f.get("password"))) {
                    return fail("fail", "密码错误");
                }
                user.put("token", UUID.randomUUID().toString());
                return success("登录成功").fluentPut("user_info", userInfo(user));
            case "sms/sendSms":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("[server] SMS to " + phone + ": " + code);
                return success("验证码已发送");
            case "user/register":
                if (!f.get("sms_code").equals(codes.get(phone))) {
                    return fail("fail", "验证码错误");
                }
                if (user != null) {
                    return fail("fail", "该手机号已注册");
                }
                JSONArray users = data.getJSONArray("users");
                users.add(new JSONObject().fluentPut("user_id", users.size() + 1).fluentPut("user_name", f.get("user_name"))
                        .fluentPut("user_phone", phone).fluentPut("password", f.get("password")).fluentPut("user_type", 1)
                        .fluentPut("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                        .fluentPut("photo_url", "").fluentPut("teacher_id", 0));
                codes.remove(phone);
                return success("注册成功");
            case "user/smsEditUserPassword":
                if (!f.get("sms_code").equals(codes.get(phone))) {
                    return fail("fail", "验证码错误");
                }
                if (user == null) {
                    return fail("fail", "账号不存在");
                }
                user.put("password", f.get("password"));
                codes.remove(phone);
                return success("密码已重置");
            case "user/editUserPassword":
                if (!me.getString("password").equals(f.get("old_password"))) {
                    return fail("fail", "原密码错误");
                }
                me.put("password", f.get("password"));
                return success("密码修改成功，请重新登录");
            case "user/uploadPhoto":
                me.put("photo_url", keep(f.get("photo_img")));
                return success("头像已更新").fluentPut("photo_img", me.getString("photo_url"));
            case "user/queryUserInfo":
                if (user == null) {
                    return fail("fail", "用户不存在");
                }
                return success("成功").fluentPut("user_info", new JSONObject().fluentPut("user_id", user.get("user_id"))
                        .fluentPut("user_name", user.get("user_name")).fluentPut("user_phone", phone).fluentPut("photo_url", user.get("photo_url")));
            case "user/editTeacher":
                JSONObject teacher = byId(Integer.parseInt((String) f.get("teacher_id")));
                if (teacher == null || teacher.getIntValue("user_type") != 2 || teacher == me) {
                    return fail("fail", "该用户不是老师");
                }
                me.put("teacher_id", teacher.get("user_id"));
                return success("设置成功");
            case "penMac/penMacVerification":
                if (!data.getJSONArray("pen_macs").contains(f.get("pen_mac"))) {
                    return fail("fail", "该笔未授权，请联系客服");
                }
                return success("验证通过");
            case "formBase/uploadWriting":
                data.getJSONArray("strokes").add(new JSONObject().fluentPut("user_id", me.get("user_id")).fluentPut("sonp", f.get("form_sonp"))
                        .fluentPut("time", f.get("time")).fluentPut("coordinate", JSON.parseArray((String) f.get("coordinate"), String.class)));
                return success("上传成功");
            default:
                return null;
        }
    }

    /** The strokes a user uploaded for a page ("section_owner_book_page"), oldest first. */
    public synchronized List<List<String>> strokes(int userId, String sonp) {
        List<List<String>> strokes = new ArrayList<>();
        for (Object stroke_ : data.getJSONArray("strokes")) {
            JSONObject stroke = (JSONObject) stroke_;
            if (stroke.getIntValue("user_id") == userId && stroke.getString("sonp").equals(sonp)) {
                strokes.add(stroke.getJSONArray("coordinate").toJavaList(String.class));
            }
        }
        return strokes;
    }

    /** The user whose token signs these fields, as BaseRequest signs them. */
    private JSONObject signer(Map<String, Object> f) {
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, Object> field : new TreeMap<>(f).entrySet()) {
            if (field.getValue() instanceof String && !field.getKey().equals("sign")) {
                fields.append(fields.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        for (Object user_ : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) user_;
            if (user.containsKey("token") && Algorithm.SHA256Encrypt(fields + "&token=" + user.getString("token")).equals(f.get("sign"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userInfo(JSONObject user) {
        JSONObject info = (JSONObject) user.clone();
        info.remove("password");
        JSONObject teacher = byId(user.getIntValue("teacher_id"));
        if (teacher != null) {
            info.put("teacher_name", teacher.getString("user_name"));
            info.put("teacher_phone", teacher.getString("user_phone"));
        }
        return info;
    }

    private JSONObject byId(int id) {
        for (Object user_ : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) user_;
            if (user.getIntValue("user_id") == id) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject success(String message) {
        return fail("success", message);
    }

    private static JSONObject fail(String code, String message) {
        return new JSONObject().fluentPut("return_code", code).fluentPut("return_msg", message);
    }

    /** A file field: its name and bytes. */
    static class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** Keeps an uploaded file and answers the address it is served at. */
    private String keep(Object upload) {
        String name = "upload/" + (files.size() + 1) + "-" + ((Upload) upload).name;
        files.put(name, ((Upload) upload).bytes);
        return "http://api.example/" + name;
    }

    /**
     * The multipart form the app sends: text fields as strings, files as Uploads.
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
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            fields.put(name, headers.contains("filename=")
                    ? new Upload(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), value)
                    : new String(value, StandardCharsets.UTF_8));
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
