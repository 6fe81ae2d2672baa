/*
 * Wraps the backend's JSON admin API over HttpURLConnection and keeps the login session in private
 * SharedPreferences. Each public call builds a JSON body or query string and goes through request,
 * which sends the stored asid as a cookie, parses the reply into a JSONObject and fills in its ok
 * flag. The session token arrives in a Set-Cookie header: request copies it into the reply as
 * _asid, login returns it, and the caller stores it with saveLogin. init must run before any other
 * method, because every preference read uses the context it stores.
 */
package com.fentevan.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络层：登录走 asid 会话 cookie。
 */
public final class Api {

    /** The system property scanner.base points the app at another backend, e.g. the one in stubs/. */
    public static final String BASE = System.getProperty("scanner.base", "https://scan-backend.example");
    /**
     * Preference file name and keys. An empty or missing asid value means logged out, which is
     * exactly what loggedIn tests.
     */
    private static final String PREFS = "kuaidi_scan";
    private static final String KEY_ASID = "asid";
    private static final String KEY_USER = "admin_user";

    public static final class ApiException extends Exception {
        public ApiException(String message) { super(message); }
    }

    /**
     * Application context, set once by init. prefs() dereferences it, and request reads asid()
     * through it, so any call before init throws a NullPointerException.
     */
    private static Context app;
    private Api() {}

    public static synchronized void init(Context context) {
        // The application context is kept rather than the activity, so a finished screen is not
        // held. Later calls do nothing once it is set.
        if (app == null) app = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String asid() { return prefs().getString(KEY_ASID, ""); }
    public static String adminUser() { return prefs().getString(KEY_USER, ""); }
    /**
     * Only checks that a token is stored. Whether the server still accepts it shows up later as an
     * ApiException from request.
     */
    public static boolean loggedIn() { return !asid().isEmpty(); }

    public static void saveLogin(String asid, String username) {
        // Null arguments are stored as empty strings, so saving a null asid leaves the app logged
        // out.
        prefs().edit().putString(KEY_ASID, asid == null ? "" : asid)
                .putString(KEY_USER, username == null ? "" : username).apply();
    }

    public static void logout() {
        // Server logout is best effort: any failure, including no network, is swallowed and the
        // local token is still removed. The username is kept, so the login screen can prefill it.
        try { request("POST", "/api/admin/logout", new JSONObject()); } catch (Throwable ignored) {}
        prefs().edit().remove(KEY_ASID).apply();
    }

    public static void forgetSession() {
        try { prefs().edit().remove(KEY_ASID).apply(); } catch (Throwable ignored) {}
    }

    /** 用 username/password 登录，返回 asid（写入由调用方决定） */
    public static String login(String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        JSONObject response = request("POST", "/api/admin/login", body);
        if (!response.optBoolean("ok", false)) {
            throw new ApiException(response.optString("message", "登录失败"));
        }
        // request puts _asid here from the Set-Cookie header. An empty value means the reply set
        // no usable asid cookie, even if ok was true.
        String asid = response.optString("_asid", "");
        if (asid.isEmpty()) throw new ApiException("登录成功但没有拿到会话，请重试");
        return asid;
    }

    public static JSONObject reports() throws Exception {
        return request("GET", "/api/admin/reports?scope=all", null);
    }

    /** 按日期查询入库流水，最多 2000 条 */
    public static JSONObject inboundLogs(String date) throws Exception {
        // The date goes into the query string as given, with no URL encoding.
        return request("GET", "/api/admin/inbound-logs?date=" + date + "&limit=2000", null);
    }

    public static JSONObject me() throws Exception {
        return request("GET", "/api/admin/me", null);
    }

    public static JSONObject stockByCode(String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("method", "scan");
        // A single-code lookup gets an 8 s read timeout. The batch and photo calls below allow 30
        // s.
        return request("POST", "/api/admin/reports/stock-by-code", body, 5000, 8000);
    }

    public static JSONObject stockByCodes(List<String> codes) throws Exception {
        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();
        for (String code : codes) array.put(code);
        body.put("codes", array);
        body.put("method", "scan");
        // Same endpoint as stockByCode, but sends a codes array instead of a single code.
        return request("POST", "/api/admin/reports/stock-by-code", body, 5000, 30000);
    }

    public static JSONObject uploadStockPhoto(String code, String image) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("image", image);
        return request("POST", "/api/admin/report/photo", body, 5000, 30000);
    }

    public static JSONObject lookupCodes(List<String> codes) throws Exception {
        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();
        for (String code : codes) array.put(code);
        body.put("codes", array);
        return request("POST", "/api/admin/report/lookup", body, 5000, 12000);
    }

    /**
     * manualStock, sign and unSign all post report_id, field and value to one status endpoint.
     * Only field, value and the optional method differ.
     */
    public static JSONObject manualStock(int reportId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("report_id", reportId);
        body.put("field", "stock");
        body.put("value", 2); // 手动入库
        body.put("method", "manual");
        return request("POST", "/api/admin/reports/status", body);
    }

    /** 签收：把这单标记为已签收 */
    public static JSONObject sign(int reportId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("report_id", reportId);
        body.put("field", "signed");
        body.put("value", 1);
        return request("POST", "/api/admin/reports/status", body);
    }

    /** 撤销签收：把「已签收」退回「未签收」 */
    public static JSONObject unSign(int reportId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("report_id", reportId);
        body.put("field", "signed");
        body.put("value", 0);
        return request("POST", "/api/admin/reports/status", body);
    }

    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Default timeouts are 8 s to connect and 20 s to read.
        return request(method, path, body, 8000, 20000);
    }

    private static JSONObject request(String method, String path, JSONObject body, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BASE + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // With redirects off, a 3xx reply is parsed like any other code below 400. It gets ok
            // true unless its body says otherwise.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            String asid = asid();
            // The stored token is sent as the asid cookie on every call, login included. With no
            // token, no Cookie header is set.
            if (!asid.isEmpty()) connection.setRequestProperty("Cookie", "asid=" + asid);

            if (body != null) {
                // The length is counted in UTF-8 bytes, not characters. For example, the two
                // characters 登录 add 6 bytes, and setFixedLengthStreamingMode must match the bytes
                // written exactly.
                byte[] payload = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(payload); out.flush(); out.close();
            }

            int code = connection.getResponseCode(); // 不自动跟随重定向
            String loginAsid = cookieAsid(connection);
            // For codes 400 and above the body comes from the error stream, which can be null. In
            // that case raw is empty.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = stream == null ? "" : new String(readAll(stream), "UTF-8");
            // A body that does not start with a brace, such as an HTML page or an empty reply, is
            // replaced by an empty object. A body that starts with a brace but is malformed makes
            // the JSONObject constructor throw.
            JSONObject json = raw.trim().startsWith("{") ? new JSONObject(raw) : new JSONObject();
            // A server-supplied ok is kept. Otherwise ok follows the HTTP status: a bare 500
            // yields {"ok":false} and an empty 200 yields {"ok":true}.
            if (!json.has("ok")) json.put("ok", code < 400);
            if (!loginAsid.isEmpty()) json.put("_asid", loginAsid);

            // 401，或 403 且提示与登录有关，视为会话失效
            if (code == 401 || (code == 403 && !json.optBoolean("ok", false)
                    && json.optString("message", "").contains("登录"))) {
                // The stored asid is not cleared here. The exception only carries the server's
                // message or the default text.
                throw new ApiException(json.optString("message", "登录已过期，请重新登录"));
            }
            return json;
        } finally {
            // Runs even when parsing or the session check throws, so the connection is released on
            // every path.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Scans every Set-Cookie header and each semicolon-separated part for asid=. An empty value or
     * "deleted" counts as a cleared cookie and is skipped. Any error returns an empty string
     * instead of failing the request.
     */
    private static String cookieAsid(HttpURLConnection connection) {
        try {
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies == null) return "";
            for (String cookie : cookies) {
                for (String part : cookie.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("asid=")) {
                        String value = p.substring(5);
                        if (!value.isEmpty() && !"deleted".equals(value)) return value;
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    private static byte[] readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = stream.read(buffer)) > 0) out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
