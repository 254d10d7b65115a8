/*
 * Stand-in for the app's backend (BaseRequest.SERVER), which can't be had here. A small HTTP
 * server on 127.0.0.1 that answers the addresses the request classes post to, from the multipart
 * form fields they send and from its in-memory state, seeded from stubs/run/server.json. It sets
 * the JVM's http.proxyHost and http.proxyPort, so the app's fixed host reaches it unchanged.
 * Passwords arrive DES-encrypted and are kept and compared as sent. A request that carries a sign
 * must be signed with a token the server issued at login (the latest of that user); a wrong sign,
 * or none where a login is needed, is answered 1034. SMS codes are printed, not sent.
 *
 * Pages: the data file's forms are keyed by the ids the pen reports for the printed page
 * ("section_owner_book_page"); their writing boxes (range_type 2) hold the model's strokes in
 * "coordinate". A page is answered with the user's uploaded strokes in each box instead: a stroke
 * belongs to the box its first point lies in. The score rule: each model stroke is paired with the
 * user's stroke of the same order; a pair scores 100 less (the mean distance of its start and end
 * points, as a share of the box's side) x 200 x level; a missing stroke scores 0; the box's score is
 * the pairs' mean, less 10 for each extra stroke, between 0 and 100. The worst pair is the box's
 * min_fraction and min_fraction_number. A box with no strokes is unscored (level 0).
 *
 * Homework: a unit a student sends becomes a comment, status "1"; it is "2" once its teacher has
 * opened it, "3" when marked (the teacher's video and fraction) and "4" when the student has graded
 * the mark. Drafts are the units a user wrote and did not send. The model essay user's templates
 * are the boxes whose model they set.
 */
package cn.eldatra.lianzitong;

import cn.eldatra.lianzitong.request.core.Algorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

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
        if (address.matches("(upload|cover|page|course)/.*")) {
            byte[] file = address.matches("(cover|page)/.*") ? picture(address.hashCode()) : files.get(address);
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
            case "book/myBook":
                JSONArray books = new JSONArray();
                for (Object book : data.getJSONArray("books")) {
                    JSONObject cover = new JSONObject().fluentPut("url", "http://api.example/cover/" + ((JSONObject) book).get("id") + ".png");
                    JSONArray formats = new JSONArray();
                    for (String format : new String[]{"xh", "xxh", "xxxh", "large-mdpi", "large-xhdpi", "large-xxhdpi", "large-xxxhdpi"}) {
                        formats.add(((JSONObject) cover.clone()).fluentPut("format", format));
                    }
                    books.add(((JSONObject) ((JSONObject) book).clone()).fluentPut("bookFrontUrlMap", new JSONObject().fluentPut("android", formats)));
                }
                return success("成功").fluentPut("data", books);
            case "book/getBookWord":
                JSONObject book = null;
                for (Object b : data.getJSONArray("books")) {
                    if (((JSONObject) b).getString("id").equals(f.get("book_id"))) {
                        book = (JSONObject) b;
                    }
                }
                if (book == null) {
                    return fail("fail", "请先选择练字本");
                }
                JSONObject all = new JSONObject(), practised = new JSONObject(), notPractised = new JSONObject();
                for (JSONObject list : new JSONObject[]{all, practised, notPractised}) {
                    list.fluentPut("wordCount", 0).fluentPut("bookPageList", new JSONArray());
                }
                for (Object sonp : book.getJSONArray("pages")) {
                    JSONObject form = data.getJSONObject("forms").getJSONObject((String) sonp);
                    JSONObject info = form.getJSONObject("form_page_info");
                    String[] ids = ((String) sonp).split("_");
                    for (JSONObject list : new JSONObject[]{all, practised, notPractised}) {
                        JSONArray words = new JSONArray();
                        for (Object unit : form.getJSONArray("form_def_list")) {
                            boolean written = !unitStrokes(me, (String) sonp, (JSONObject) unit).isEmpty();
                            if (list == all || (list == practised) == written) {
                                words.add(new JSONObject().fluentPut("id", ((JSONObject) unit).get("form_def_id"))
                                        .fluentPut("word", ((JSONObject) unit).get("unit_nick")).fluentPut("pageText", info.get("page_number")));
                            }
                        }
                        if (!words.isEmpty()) {
                            list.getJSONArray("bookPageList").add(new JSONObject().fluentPut("pageId", Integer.parseInt(ids[3])).fluentPut("bookId", Integer.parseInt(ids[2]))
                                    .fluentPut("baseBaseId", Integer.parseInt(ids[2])).fluentPut("pageNo", info.get("page_number"))
                                    .fluentPut("pageText", info.getString("page_number")).fluentPut("pageWordList", words));
                            list.put("wordCount", list.getIntValue("wordCount") + words.size());
                        }
                    }
                }
                return success("成功").fluentPut("data", new JSONObject().fluentPut("allPageWord", all)
                        .fluentPut("practiseBookWord", practised).fluentPut("notPractiseBookWord", notPractised));
            case "formBase/queryFormBasePageInfo":
                String sonp = f.containsKey("form_sonp") ? String.join("_", Arrays.copyOf(((String) f.get("form_sonp")).split("_"), 4)) : sonpOfPage((String) f.get("form_base_page_id"));
                if (sonp == null || !data.getJSONObject("forms").containsKey(sonp)) {
                    return fail("fail", "没有找到这一页");
                }
                JSONObject page = (JSONObject) JSON.parse(data.getJSONObject("forms").getJSONObject(sonp).toJSONString());
                for (Object unit : page.getJSONArray("form_def_list")) {
                    for (Object range : ((JSONObject) unit).getJSONArray("form_range_list")) {
                        if (((JSONObject) range).getIntValue("range_type") == 2) {
                            scoreRange(me, sonp, (JSONObject) range, me.getIntValue("level") == 0 ? 1 : me.getIntValue("level"));
                        }
                    }
                }
                return success("成功").fluentPut("form_base_info", page.get("form_base_info")).fluentPut("form_page_info", page.get("form_page_info"))
                        .fluentPut("form_def_list", page.get("form_def_list"));
            case "formBase/autoScore1":
            case "formBase/autoScore2":
                JSONObject[] found = findRange(Integer.parseInt((String) f.get("form_range_id")));
                if (found == null) {
                    return fail("fail", "没有找到这个格子");
                }
                int level = Integer.parseInt((String) f.get("level"));
                me.put("level", level);
                if (address.endsWith("1")) {
                    JSONObject range = (JSONObject) found[2].clone();
                    scoreRange(me, found[0].getString("sonp"), range, level);
                    if (range.getIntValue("level") == 0) {
                        return fail("fail", "这个格子还没有书写");
                    }
                    return success("成功").fluentPut("form_range_info", range.fluentPut("penStroke", review(range)));
                }
                JSONArray scored = new JSONArray();
                for (Object other : found[1].getJSONArray("form_range_list")) {
                    if (((JSONObject) other).getIntValue("range_type") == 2) {
                        JSONObject range = (JSONObject) ((JSONObject) other).clone();
                        scoreRange(me, found[0].getString("sonp"), range, level);
                        scored.add(range);
                    }
                }
                return success("成功").fluentPut("form_range_info_list", scored);
            case "formBase/addFormModelEssay":
                JSONObject[] target = findRange(Integer.parseInt((String) f.get("form_range_id")));
                if (target == null || target[0].getJSONObject("form_base_info").getIntValue("model_essay_user_id") != me.getIntValue("user_id")) {
                    return fail("fail", "只有范字老师可以设置范字");
                }
                List<List<String>> written = rangeStrokes(me, target[0].getString("sonp"), target[2]);
                if (written.isEmpty()) {
                    return fail("fail", "这个格子还没有书写");
                }
                target[2].put("coordinate", JSON.toJSONString(written));
                data.getJSONArray("templates").add(new JSONObject().fluentPut("user_id", me.get("user_id"))
                        .fluentPut("form_def_id", target[1].get("form_def_id")).fluentPut("form_range_id", target[2].get("form_range_id")));
                return success("已设为范字");
            case "formBase/deleteFormHwr":
                int removed = 0;
                for (Map.Entry<String, Object> form : data.getJSONObject("forms").entrySet()) {
                    for (Object unit : ((JSONObject) form.getValue()).getJSONArray("form_def_list")) {
                        if (((JSONObject) unit).getString("form_def_id").equals(f.get("form_def_id"))) {
                            for (List<String> stroke : unitStrokes(me, form.getKey(), (JSONObject) unit)) {
                                data.getJSONArray("strokes").removeIf(s -> ((JSONObject) s).getIntValue("user_id") == me.getIntValue("user_id")
                                        && ((JSONObject) s).getJSONArray("coordinate").toJavaList(String.class).equals(stroke));
                                removed++;
                            }
                        }
                    }
                }
                return removed == 0 ? fail("fail", "没有可清除的笔迹") : success("已清除");
            case "formComment/addFormHwrComment":
                JSONObject[] sent = findUnit((String) f.get("form_def_id"));
                if (me.getIntValue("teacher_id") == 0 || sent == null || unitStrokes(me, sent[0].getString("sonp"), sent[1]).isEmpty()) {
                    return fail("fail", "请先设置老师并完成书写");
                }
                data.getJSONArray("comments").add(new JSONObject().fluentPut("comment_id", data.getJSONArray("comments").size() + 1)
                        .fluentPut("user_id", me.get("user_id")).fluentPut("teacher_id", me.get("teacher_id")).fluentPut("sonp", sent[0].getString("sonp"))
                        .fluentPut("form_def_id", sent[1].get("form_def_id")).fluentPut("status", "1")
                        .fluentPut("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                return success("作业已提交");
            case "formComment/queryFormHwrCommentList": {
                List<JSONObject> mine = new ArrayList<>();
                for (Object comment : data.getJSONArray("comments")) {
                    JSONObject c = (JSONObject) comment;
                    if (c.getIntValue("teacher_id") == me.getIntValue("user_id") || "1".equals(f.get("type")) && c.getIntValue("user_id") == me.getIntValue("user_id")) {
                        mine.add(homework(c));
                    }
                }
                return page(mine, f).fluentPut("form_comment_list", pageOf(mine, f));
            }
            case "formComment/queryFormHwrCommentInfo": {
                JSONObject c = comment((String) f.get("comment_id"));
                if (c == null || c.getIntValue("user_id") != me.getIntValue("user_id") && c.getIntValue("teacher_id") != me.getIntValue("user_id")) {
                    return fail("fail", "没有找到这份作业");
                }
                if ("1".equals(c.getString("status")) && c.getIntValue("teacher_id") == me.getIntValue("user_id")) {
                    c.put("status", "2");
                }
                JSONObject form = (JSONObject) JSON.parse(data.getJSONObject("forms").getJSONObject(c.getString("sonp")).toJSONString());
                JSONObject unit = null;
                for (Object u : form.getJSONArray("form_def_list")) {
                    if (((JSONObject) u).getIntValue("form_def_id") == c.getIntValue("form_def_id")) {
                        unit = (JSONObject) u;
                    }
                }
                for (Object range : unit.getJSONArray("form_range_list")) {
                    ((JSONObject) range).put("coordinate", JSON.toJSONString(rangeStrokes(byId(c.getIntValue("user_id")), c.getString("sonp"), (JSONObject) range)));
                }
                return success("成功").fluentPut("form_def_info", unit).fluentPut("form_page_info", form.get("form_page_info")).fluentPut("form_comment_info", homework(c));
            }
            case "formComment/teacherComment": {
                JSONObject c = comment((String) f.get("comment_id"));
                if (c == null || c.getIntValue("teacher_id") != me.getIntValue("user_id") || !"2".equals(c.getString("status")) || f.get("comment_audio") == null) {
                    return fail("fail", "这份作业不能批改");
                }
                c.fluentPut("comment_audio", keep(f.get("comment_audio"))).fluentPut("comment_audio_second", Integer.parseInt((String) f.get("comment_audio_second")))
                        .fluentPut("comment_fraction", Integer.parseInt((String) f.get("comment_fraction"))).fluentPut("comment_content", f.get("comment_content")).fluentPut("status", "3");
                return success("批改已提交");
            }
            case "formComment/userComment": {
                JSONObject c = comment((String) f.get("comment_id"));
                if (c == null || c.getIntValue("user_id") != me.getIntValue("user_id") || !"3".equals(c.getString("status"))) {
                    return fail("fail", "这份作业不能评分");
                }
                c.fluentPut("score_fraction", Integer.parseInt((String) f.get("score_fraction"))).fluentPut("status", "4");
                return success("评分已提交");
            }
            case "formComment/queryFormDraftList": {
                List<JSONObject> drafts = new ArrayList<>();
                for (Map.Entry<String, Object> form : data.getJSONObject("forms").entrySet()) {
                    for (Object unit : ((JSONObject) form.getValue()).getJSONArray("form_def_list")) {
                        JSONObject u = (JSONObject) unit;
                        boolean sentAlready = false;
                        for (Object comment : data.getJSONArray("comments")) {
                            sentAlready |= ((JSONObject) comment).getIntValue("user_id") == me.getIntValue("user_id") && ((JSONObject) comment).getIntValue("form_def_id") == u.getIntValue("form_def_id");
                        }
                        if (!sentAlready && !unitStrokes(me, form.getKey(), u).isEmpty()) {
                            String[] ids = form.getKey().split("_");
                            drafts.add(new JSONObject().fluentPut("code_page_id", (Integer.parseInt(ids[1]) << 18) + (Integer.parseInt(ids[2]) << 8) + Integer.parseInt(ids[3]))
                                    .fluentPut("form_base_page_id", u.get("form_base_page_id")).fluentPut("form_def_id", u.get("form_def_id"))
                                    .fluentPut("unit_nick", u.get("unit_nick")).fluentPut("create_time", lastTime(me, form.getKey())));
                        }
                    }
                }
                return page(drafts, f).fluentPut("form_def_list", pageOf(drafts, f));
            }
            case "formBase/queryUserModelEssayCountList": {
                List<JSONObject> forms = new ArrayList<>();
                for (Object b : data.getJSONArray("books")) {
                    JSONObject info = data.getJSONObject("forms").getJSONObject(((JSONObject) b).getJSONArray("pages").getString(0)).getJSONObject("form_base_info");
                    if (info.getIntValue("model_essay_user_id") != me.getIntValue("user_id")) {
                        continue;
                    }
                    List<String> set = new ArrayList<>();
                    int boxes = 0;
                    for (Object key : ((JSONObject) b).getJSONArray("pages")) {
                        for (Object unit : data.getJSONObject("forms").getJSONObject((String) key).getJSONArray("form_def_list")) {
                            for (Object range : ((JSONObject) unit).getJSONArray("form_range_list")) {
                                if (((JSONObject) range).getIntValue("range_type") != 2) {
                                    continue;
                                }
                                boxes++;
                                for (Object template : data.getJSONArray("templates")) {
                                    if (((JSONObject) template).getIntValue("form_range_id") == ((JSONObject) range).getIntValue("form_range_id") && !set.contains(((JSONObject) range).getString("form_range_id"))) {
                                        set.add(((JSONObject) range).getString("form_range_id"));
                                    }
                                }
                            }
                        }
                    }
                    forms.add(new JSONObject().fluentPut("form_base_id", info.get("form_base_id")).fluentPut("form_name", info.get("form_name"))
                            .fluentPut("customers_name", info.get("customers_name")).fluentPut("address", info.get("address"))
                            .fluentPut("form_pdf_img_path", info.get("form_pdf_img_path")).fluentPut("create_time", ((JSONObject) b).get("createTime"))
                            .fluentPut("model_count", boxes).fluentPut("model_not_null_count", set.size()).fluentPut("model_is_null_count", boxes - set.size())
                            .fluentPut("model_not_def", String.join(",", set)).fluentPut("form_status", "1"));
                }
                return page(forms, f).fluentPut("form_info_list", pageOf(forms, f));
            }
            case "formBase/addFormDefVideo": {
                JSONObject[] unit = findUnit((String) f.get("form_def_id"));
                if (unit == null || unit[0].getJSONObject("form_base_info").getIntValue("model_essay_user_id") != me.getIntValue("user_id")) {
                    return fail("fail", "只有范字老师可以上传课程");
                }
                String field = f.containsKey("introduce_file") ? "introduce" : "coures";
                unit[1].put(field, keep(f.get(field + "_file")));
                return success("上传成功").fluentPut("coures", unit[1].get("coures")).fluentPut("introduce", unit[1].get("introduce"));
            }
            default:
                return null;
        }
    }

    /** The form (with its key as "sonp") and the unit of a unit id. */
    private JSONObject[] findUnit(String unitId) {
        for (Map.Entry<String, Object> form : data.getJSONObject("forms").entrySet()) {
            for (Object unit : ((JSONObject) form.getValue()).getJSONArray("form_def_list")) {
                if (((JSONObject) unit).getString("form_def_id").equals(unitId)) {
                    return new JSONObject[]{((JSONObject) form.getValue()).fluentPut("sonp", form.getKey()), (JSONObject) unit};
                }
            }
        }
        return null;
    }

    public synchronized JSONObject unit(int id) {
        return findUnit(String.valueOf(id))[1];
    }

    public synchronized JSONObject comment(int id) {
        return comment(String.valueOf(id));
    }

    private JSONObject comment(String id) {
        for (Object comment : data.getJSONArray("comments")) {
            if (((JSONObject) comment).getString("comment_id").equals(id)) {
                return (JSONObject) comment;
            }
        }
        return null;
    }

    /** A comment as the lists and the homework screen read it. */
    private JSONObject homework(JSONObject comment) {
        JSONObject form = data.getJSONObject("forms").getJSONObject(comment.getString("sonp"));
        JSONObject page = form.getJSONObject("form_page_info"), student = byId(comment.getIntValue("user_id")), teacher = byId(comment.getIntValue("teacher_id"));
        JSONObject homework = ((JSONObject) comment.clone()).fluentPut("form_name", form.getJSONObject("form_base_info").get("form_name"))
                .fluentPut("form_base_id", form.getJSONObject("form_base_info").get("form_base_id")).fluentPut("form_pdf_img_path", page.get("form_pdf_img_path"))
                .fluentPut("form_width", page.get("form_width")).fluentPut("form_height", page.get("form_height")).fluentPut("page_width", page.get("page_width"))
                .fluentPut("page_height", page.get("page_height")).fluentPut("form_base_page_id", page.get("form_base_page_id"))
                .fluentPut("user_name", student.get("user_name")).fluentPut("user_phone", student.get("user_phone")).fluentPut("photo_url", student.get("photo_url"))
                .fluentPut("teacher_user_name", teacher.get("user_name")).fluentPut("teacher_user_phone", teacher.get("user_phone")).fluentPut("teacher_photo_url", teacher.get("photo_url"));
        JSONObject[] unit = findUnit(comment.getString("form_def_id"));
        for (String key : new String[]{"unit_nick", "unit_x0", "unit_x1", "unit_y0", "unit_y1"}) {
            homework.put(key, unit[1].get(key));
        }
        return homework;
    }

    /** The page_info of a paged list ("page" from 1, "limit" a page). */
    private static JSONObject page(List<JSONObject> all, Map<String, Object> f) {
        int limit = Integer.parseInt((String) f.get("limit"));
        return success("成功").fluentPut("page_info", new JSONObject().fluentPut("page", Integer.parseInt((String) f.get("page"))).fluentPut("limit", limit)
                .fluentPut("count", all.size()).fluentPut("page_count", (all.size() + limit - 1) / limit));
    }

    private static List<JSONObject> pageOf(List<JSONObject> all, Map<String, Object> f) {
        int limit = Integer.parseInt((String) f.get("limit")), from = (Integer.parseInt((String) f.get("page")) - 1) * limit;
        return all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size()));
    }

    private String lastTime(JSONObject user, String sonp) {
        String time = "";
        for (Object stroke : data.getJSONArray("strokes")) {
            if (((JSONObject) stroke).getIntValue("user_id") == user.getIntValue("user_id") && ((JSONObject) stroke).getString("sonp").equals(sonp)) {
                time = ((JSONObject) stroke).getString("time");
            }
        }
        return time;
    }

    /** The page's key ("section_owner_book_page") of a page id. */
    private String sonpOfPage(String pageId) {
        for (Map.Entry<String, Object> form : data.getJSONObject("forms").entrySet()) {
            if (((JSONObject) form.getValue()).getJSONObject("form_page_info").getString("form_base_page_id").equals(pageId)) {
                return form.getKey();
            }
        }
        return null;
    }

    /** The form (with its key as "sonp"), the unit and the range of a range id. */
    private JSONObject[] findRange(int rangeId) {
        for (Map.Entry<String, Object> form : data.getJSONObject("forms").entrySet()) {
            for (Object unit : ((JSONObject) form.getValue()).getJSONArray("form_def_list")) {
                for (Object range : ((JSONObject) unit).getJSONArray("form_range_list")) {
                    if (((JSONObject) range).getIntValue("form_range_id") == rangeId) {
                        JSONObject found = ((JSONObject) form.getValue()).fluentPut("sonp", form.getKey());
                        return new JSONObject[]{found, (JSONObject) unit, (JSONObject) range};
                    }
                }
            }
        }
        return null;
    }

    private static boolean inside(JSONObject area, List<String> stroke) {
        String[] xy = stroke.get(0).split(",");
        float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
        return x >= area.getFloatValue("unit_x0") && x < area.getFloatValue("unit_x1") && y >= area.getFloatValue("unit_y0") && y < area.getFloatValue("unit_y1");
    }

    /** A user's strokes on a page that begin inside an area (a unit or a range). */
    private List<List<String>> rangeStrokes(JSONObject user, String sonp, JSONObject area) {
        List<List<String>> strokes = new ArrayList<>();
        for (List<String> stroke : strokes(user.getIntValue("user_id"), sonp)) {
            if (inside(area, stroke)) {
                strokes.add(stroke);
            }
        }
        return strokes;
    }

    private List<List<String>> unitStrokes(JSONObject user, String sonp, JSONObject unit) {
        List<List<String>> strokes = new ArrayList<>();
        for (Object range : unit.getJSONArray("form_range_list")) {
            if (((JSONObject) range).getIntValue("range_type") == 2) {
                strokes.addAll(rangeStrokes(user, sonp, (JSONObject) range));
            }
        }
        return strokes;
    }

    /**
     * Puts the user's strokes in a writing box and its score by the rule above; the box's own
     * "coordinate" (the model's) moves to "model_coordinate".
     */
    private void scoreRange(JSONObject user, String sonp, JSONObject range, int level) {
        List<List<String>> strokes = rangeStrokes(user, sonp, range);
        List<List<String>> model = JSON.parseObject(range.getString("coordinate"), new TypeReference<List<List<String>>>() {
        });
        range.put("model_coordinate", range.getString("coordinate"));
        range.put("coordinate", JSON.toJSONString(strokes));
        if (strokes.isEmpty()) {
            range.fluentPut("level", 0).fluentPut("count_fraction", -1).fluentPut("min_fraction", 0).fluentPut("min_fraction_number", 0);
            return;
        }
        float side = range.getFloatValue("unit_x1") - range.getFloatValue("unit_x0");
        int total = 0, min = 101, minNumber = 0;
        for (int i = 0; i < model.size(); i++) {
            int pair = 0;
            if (i < strokes.size()) {
                float distance = (distance(model.get(i).get(0), strokes.get(i).get(0))
                        + distance(model.get(i).get(model.get(i).size() - 1), strokes.get(i).get(strokes.get(i).size() - 1))) / 2;
                pair = Math.max(0, Math.round(100 - distance / side * 200 * level));
            }
            total += pair;
            if (pair < min) {
                min = pair;
                minNumber = i + 1;
            }
        }
        int score = Math.round((float) total / model.size()) - 10 * Math.max(0, strokes.size() - model.size());
        range.fluentPut("level", level).fluentPut("count_fraction", Math.max(0, Math.min(100, score)))
                .fluentPut("min_fraction", min).fluentPut("min_fraction_number", minNumber);
    }

    private static float distance(String a, String b) {
        String[] p = a.split(","), q = b.split(",");
        return (float) Math.hypot(Float.parseFloat(p[0]) - Float.parseFloat(q[0]), Float.parseFloat(p[1]) - Float.parseFloat(q[1]));
    }

    /** The comments on a scored box: stroke count, order, structure (centre) and length. */
    private static JSONObject review(JSONObject range) {
        List<List<String>> strokes = JSON.parseObject(range.getString("coordinate"), new TypeReference<List<List<String>>>() {
        });
        List<List<String>> model = JSON.parseObject(range.getString("model_coordinate"), new TypeReference<List<List<String>>>() {
        });
        boolean count = strokes.size() != model.size();
        boolean order = range.getIntValue("min_fraction") < 60;
        float side = range.getFloatValue("unit_x1") - range.getFloatValue("unit_x0");
        boolean structure = distance(centre(strokes), centre(model)) > side / 10;
        float ratio = length(strokes) / length(model);
        boolean length = ratio < 0.7f || ratio > 1.3f;
        return new JSONObject()
                .fluentPut("strokes", new JSONObject().fluentPut("status", count ? 1 : 0).fluentPut("rightText", "应写" + model.size() + "笔").fluentPut("writeText", "实写" + strokes.size() + "笔"))
                .fluentPut("strokesOrder", new JSONObject().fluentPut("status", order ? 1 : 0).fluentPut("text", order ? "第" + range.get("min_fraction_number") + "笔笔顺或位置有误" : "笔顺正确"))
                .fluentPut("strokeStructure", new JSONObject().fluentPut("status", structure ? 1 : 0).fluentPut("text", structure ? "字的重心偏了" : "结构匀称"))
                .fluentPut("strokeLength", new JSONObject().fluentPut("status", length ? 1 : 0).fluentPut("text", length ? (ratio < 1 ? "笔画偏短" : "笔画偏长") : "笔画长短合适"));
    }

    private static String centre(List<List<String>> strokes) {
        float x = 0, y = 0;
        int n = 0;
        for (List<String> stroke : strokes) {
            for (String point : stroke) {
                String[] p = point.split(",");
                x += Float.parseFloat(p[0]);
                y += Float.parseFloat(p[1]);
                n++;
            }
        }
        return (x / n) + "," + (y / n);
    }

    private static float length(List<List<String>> strokes) {
        float length = 0;
        for (List<String> stroke : strokes) {
            for (int i = 1; i < stroke.size(); i++) {
                length += distance(stroke.get(i - 1), stroke.get(i));
            }
        }
        return length;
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

    /** A small picture: a solid square as a PNG, its colour from the seed. */
    static byte[] picture(int seed) {
        try {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(seed & 0xFFFFFF));
            graphics.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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
