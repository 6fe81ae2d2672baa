/*
 * Stand-in for the parcel station's backend (Api.BASE), which can't be had here: a small working
 * replacement that keeps its data in memory, seeded from stubs/backend/seed.json, and serves the
 * endpoints and fields that Api and ScanActivity use. Started alone (see the README) or by
 * startLocal(), which also points Api at it.
 */
package backend;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend extends NanoHTTPD {

    private static final String UNKNOWN_CODE = "未找到该快递单号对应的报单";
    private static Backend running;

    private final JSONObject admin;
    private final JSONArray reports;
    private final JSONArray logs = new JSONArray();
    private final Set<String> sessions = new HashSet<>();

    public Backend(int port) throws Exception {
        super("127.0.0.1", port);
        JSONObject seed = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        admin = seed.getJSONObject("admin");
        reports = seed.getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            JSONArray codes = report.getJSONArray("parcels"), parcels = new JSONArray();
            for (int j = 0; j < codes.length(); j++)
                parcels.put(new JSONObject().put("code", codes.getString(j)).put("stocked", false));
            report.put("parcels", parcels).put("stock", 0).put("signed", 0).put("photos", new JSONArray());
        }
    }

    /** Starts one replacement on a free loopback port for this JVM and points Api at it. */
    public static synchronized String startLocal() throws Exception {
        if (running == null) {
            running = new Backend(0);
            running.start(SOCKET_READ_TIMEOUT, true);
            System.setProperty("scanner.base", "http://127.0.0.1:" + running.getListeningPort());
        }
        return System.getProperty("scanner.base");
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        backend.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("backend on http://127.0.0.1:" + backend.getListeningPort());
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) session.parseBody(files);
            String raw = files.get("postData");
            JSONObject body = raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            String path = session.getUri();
            String asid = session.getCookies().read("asid");

            if (path.equals("/api/admin/login")) {
                if (!admin.getString("username").equals(body.optString("username"))
                        || !admin.getString("password").equals(body.optString("password")))
                    return json(Response.Status.OK, fail("账号或密码错误"));
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                Response r = json(Response.Status.OK, ok().put("user", user()));
                r.addHeader("Set-Cookie", "asid=" + id + "; Path=/; HttpOnly");
                return r;
            }
            if (path.equals("/api/admin/logout")) {
                sessions.remove(asid);
                Response r = json(Response.Status.OK, ok());
                r.addHeader("Set-Cookie", "asid=deleted; Path=/; Max-Age=0");
                return r;
            }
            if (asid == null || !sessions.contains(asid))
                return json(Response.Status.UNAUTHORIZED, fail("登录已过期，请重新登录"));

            switch (path) {
                case "/api/admin/me":
                    return json(Response.Status.OK, ok().put("user", user()));
                case "/api/admin/reports":
                    return json(Response.Status.OK, ok().put("reports", reports));
                case "/api/admin/inbound-logs": {
                    String date = session.getParms().getOrDefault("date", "");
                    int limit = Integer.parseInt(session.getParms().getOrDefault("limit", "100"));
                    JSONArray found = new JSONArray();
                    for (int i = 0; i < logs.length() && found.length() < limit; i++)
                        if (logs.getJSONObject(i).getString("time").startsWith(date)) found.put(logs.get(i));
                    return json(Response.Status.OK, ok().put("logs", found));
                }
                case "/api/admin/reports/stock-by-code":
                    return json(Response.Status.OK, stockByCode(body));
                case "/api/admin/report/photo": {
                    JSONObject report = reportOf(body.optString("code"));
                    if (report == null) return json(Response.Status.OK, fail(UNKNOWN_CODE));
                    report.getJSONArray("photos").put(body.optString("image"));
                    return json(Response.Status.OK, ok().put("report_id", report.getInt("id")));
                }
                case "/api/admin/report/lookup": {
                    JSONArray codes = body.optJSONArray("codes"), results = new JSONArray();
                    for (int i = 0; codes != null && i < codes.length(); i++) {
                        JSONObject report = reportOf(codes.getString(i));
                        results.put(report == null ? fail(UNKNOWN_CODE).put("code", codes.getString(i))
                                : result(report, codes.getString(i)).put("ok", true));
                    }
                    return json(Response.Status.OK, ok().put("results", results));
                }
                case "/api/admin/reports/status":
                    return json(Response.Status.OK, status(body));
                default:
                    return json(Response.Status.NOT_FOUND, fail("没有这个接口"));
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** {code} or {codes}: one result per code, as ScanActivity.showResult reads it. */
    private JSONObject stockByCode(JSONObject body) throws Exception {
        JSONArray codes = body.optJSONArray("codes");
        if (codes == null) codes = new JSONArray().put(body.optString("code"));
        String method = body.optString("method", "scan");
        JSONArray results = new JSONArray();
        int stocked = 0;
        for (int i = 0; i < codes.length(); i++) {
            JSONObject r = stockOne(codes.getString(i), method);
            if (r.getBoolean("ok")) stocked++;
            results.put(r);
        }
        String message = codes.length() == 1 ? results.getJSONObject(0).getString("message")
                : "入库成功 " + stocked + " / " + codes.length();
        return new JSONObject().put("ok", stocked == codes.length()).put("message", message)
                .put("results", results);
    }

    private JSONObject stockOne(String code, String method) throws Exception {
        JSONObject report = reportOf(code);
        if (report == null) return fail(UNKNOWN_CODE).put("code", code);
        JSONObject parcel = parcelOf(report, code);
        if (parcel.getBoolean("stocked"))
            return result(report, code).put("ok", false).put("message", "已入库，请勿重复扫码");
        parcel.put("stocked", true);
        record(report, code, method);
        int left = unstocked(report);
        if (left > 0)
            return result(report, code).put("ok", false).put("message", "部分入库，还差 " + left + " 件包裹");
        report.put("stock", 1);
        return result(report, code).put("ok", true).put("message", "入库成功");
    }

    /** field stock, value 2: manual stock of every parcel left; field signed, 1 or 0. */
    private JSONObject status(JSONObject body) throws Exception {
        JSONObject report = null;
        for (int i = 0; i < reports.length(); i++)
            if (reports.getJSONObject(i).getInt("id") == body.optInt("report_id")) report = reports.getJSONObject(i);
        if (report == null) return fail("报单不存在");
        String field = body.optString("field");
        int value = body.optInt("value");
        if (field.equals("stock") && value == 2) {
            JSONArray parcels = report.getJSONArray("parcels");
            for (int i = 0; i < parcels.length(); i++) {
                JSONObject parcel = parcels.getJSONObject(i);
                if (parcel.getBoolean("stocked")) continue;
                parcel.put("stocked", true);
                record(report, parcel.getString("code"), body.optString("method", "manual"));
            }
            report.put("stock", 2);
        } else if (field.equals("signed") && (value == 0 || value == 1)) {
            report.put("signed", value);
        } else {
            return fail("不支持的修改");
        }
        return ok().put("report", report);
    }

    private JSONObject result(JSONObject report, String code) throws Exception {
        return new JSONObject().put("code", code).put("report_id", report.getInt("id"))
                .put("order_no", report.getString("order_no"))
                .put("product_name", report.getString("product_name"))
                .put("quantity", report.getInt("quantity"))
                .put("package_count", report.getJSONArray("parcels").length())
                .put("parcels", report.getJSONArray("parcels"));
    }

    private void record(JSONObject report, String code, String method) throws Exception {
        logs.put(new JSONObject().put("report_id", report.getInt("id")).put("code", code)
                .put("order_no", report.getString("order_no")).put("method", method)
                .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())));
    }

    private JSONObject reportOf(String code) throws Exception {
        for (int i = 0; i < reports.length(); i++)
            if (parcelOf(reports.getJSONObject(i), code) != null) return reports.getJSONObject(i);
        return null;
    }

    private static JSONObject parcelOf(JSONObject report, String code) throws Exception {
        JSONArray parcels = report.getJSONArray("parcels");
        for (int i = 0; i < parcels.length(); i++)
            if (parcels.getJSONObject(i).getString("code").equals(code)) return parcels.getJSONObject(i);
        return null;
    }

    private static int unstocked(JSONObject report) throws Exception {
        JSONArray parcels = report.getJSONArray("parcels");
        int left = 0;
        for (int i = 0; i < parcels.length(); i++) if (!parcels.getJSONObject(i).getBoolean("stocked")) left++;
        return left;
    }

    private JSONObject user() throws Exception {
        return new JSONObject().put("username", admin.getString("username")).put("name", admin.getString("name"));
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static JSONObject fail(String message) throws Exception { return new JSONObject().put("ok", false).put("message", message); }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }
}
