package com.fentevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Api's public calls against the backend replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void loginStoresSessionAndLogoutEndsIt() throws Exception {
        try {
            Api.login("admin", "wrong");
            fail();
        } catch (Api.ApiException e) {
            assertEquals("账号或密码错误", e.getMessage());
        }
        Host.login();
        assertTrue(Api.loggedIn());
        assertEquals("admin", Api.me().getJSONObject("user").getString("username"));
        String asid = Api.asid();
        Api.logout();
        assertFalse(Api.loggedIn());
        assertEquals("admin", Api.adminUser());
        // The backend no longer knows the old session either.
        Api.saveLogin(asid, "admin");
        try {
            Api.me();
            fail();
        } catch (Api.ApiException e) {
            assertEquals("登录已过期，请重新登录", e.getMessage());
        }
    }

    @Test
    public void callWithoutSessionThrows() throws Exception {
        Api.forgetSession();
        try {
            Api.reports();
            fail();
        } catch (Api.ApiException expected) {
        }
    }

    @Test
    public void stockByCodeTellsEachState() throws Exception {
        Host.login();
        JSONObject r = Api.stockByCode("SF1400000000101");
        assertTrue(r.getBoolean("ok"));
        JSONObject hit = r.getJSONArray("results").getJSONObject(0);
        assertEquals("保温杯 500ml", hit.getString("product_name"));
        assertEquals("DD20261201001", hit.getString("order_no"));

        r = Api.stockByCode("SF1400000000101");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("message").contains("已入库"));

        r = Api.stockByCode("JD0010000000201");
        assertFalse(r.getBoolean("ok"));
        hit = r.getJSONArray("results").getJSONObject(0);
        assertTrue(hit.getString("message").contains("部分入库"));
        assertEquals(3, hit.getInt("package_count"));
        assertTrue(hit.getJSONArray("parcels").getJSONObject(0).getBoolean("stocked"));
        assertFalse(hit.getJSONArray("parcels").getJSONObject(1).getBoolean("stocked"));

        r = Api.stockByCode("SF9999999999999");
        assertFalse(r.getBoolean("ok"));
        assertFalse(r.getJSONArray("results").getJSONObject(0).has("product_name"));

        r = Api.stockByCodes(Arrays.asList("JD0010000000202", "JD0010000000203"));
        JSONArray results = r.getJSONArray("results");
        assertFalse(results.getJSONObject(0).getBoolean("ok"));
        assertTrue(results.getJSONObject(1).getBoolean("ok"));
    }

    @Test
    public void reportCallsChangeTheReport() throws Exception {
        Host.login();
        assertTrue(Api.uploadStockPhoto("ZTO7300000000401", "aGVsbG8=").getBoolean("ok"));
        assertFalse(Api.uploadStockPhoto("ZTO0000000000000", "aGVsbG8=").getBoolean("ok"));

        JSONObject hit = Api.lookupCodes(Arrays.asList("SF1400000000501")).getJSONArray("results").getJSONObject(0);
        assertEquals(105, hit.getInt("report_id"));
        assertFalse(hit.getJSONArray("parcels").getJSONObject(0).getBoolean("stocked"));

        JSONObject report = Api.manualStock(105).getJSONObject("report");
        assertEquals(2, report.getInt("stock"));
        assertTrue(report.getJSONArray("parcels").getJSONObject(0).getBoolean("stocked"));
        assertEquals(1, Api.sign(106).getJSONObject("report").getInt("signed"));
        assertEquals(0, Api.unSign(106).getJSONObject("report").getInt("signed"));

        JSONArray reports = Api.reports().getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            if (reports.getJSONObject(i).getInt("id") == 104)
                assertEquals(1, reports.getJSONObject(i).getJSONArray("photos").length());
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        JSONArray logs = Api.inboundLogs(today).getJSONArray("logs");
        boolean manual = false;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            manual |= log.getString("code").equals("SF1400000000501") && log.getString("method").equals("manual");
        }
        assertTrue(manual);
        assertEquals(0, Api.inboundLogs("2000-01-01").getJSONArray("logs").length());
    }
}
