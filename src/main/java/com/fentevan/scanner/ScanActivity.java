/*
 * Runs a full-screen camera scanner that turns recognized barcode or QR text into a tracking
 * number, submits it for stocking and shows the outcome. Text from the ScanView listener passes
 * through parseCode and a debounce check. showWorking then updates the card while stock calls
 * Api.stockByCode on a new thread, and the JSON result comes back to the main thread for
 * showResult or showError. The volatile handling flag is shared by these steps: it keeps the
 * listener from submitting again until a delayed callback clears it. Each result is also pushed
 * onto a capped, newest-first history list and announced with a tone and a vibration.
 */
package com.fentevan.scanner;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页「扫码入库」：相机对准条形码 / 二维码，自动提交入库。 */
public class ScanActivity extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any callback
     * carrying a different code.
     */
    private static final int REQ_CAMERA = 120;

    /* 快递单上真正需要的是「物流单号」；二维码常把它包在一大串
     * URL/业务信息里。这里抽出物流单号：一段纯数字
     * （可带 JD 这类字母前缀），可带「10-3-1」这类后缀。 */
    private static final Pattern TOKEN = Pattern.compile(
            "((?:[A-Za-z]{1,6})?\\d{8,24}(?:-\\d{1,3}-\\d{1,3})?)");

    /**
     * Created in buildUi; the scan listener, torch, photo and lifecycle calls all go through this
     * field, and the lifecycle methods null-check it.
     */
    private ScanView barcodeView;

    private LinearLayout statusBox;
    /**
     * Title carries the result label plus code, detail carries product, quantities, order number
     * and parcel summary; resetStatus returns both to the idle prompt.
     */
    private TextView statusTitle, statusDetail;

    /* 「最近扫描」列表 —— 逐条记录每次识别入库的结果，
     * 方便扫一沓快递单时回头核对「哪些扫上了、哪些没扫到」。 */
    private LinearLayout historyBox;
    /**
     * Placeholder shown until the first result; addHistory detaches it once, so later child counts
     * of historyBox cover real rows only.
     */
    private TextView historyHint;
    private TextView countText;
    private ScrollView historyScroll;
    /**
     * Counts every rendered result and is never capped, so after 31 scans the counter reads 31
     * while only 30 rows remain.
     */
    private int scanCount = 0;

    /* 防抖：同一编码短时间（3.5 秒内）不重复提交；
     * 上一单处理中时整个识别暂停。 */
    private String lastCode = "";
    /**
     * Epoch milliseconds at which lastCode was accepted; the listener compares against it with a
     * 3500 ms window.
     */
    private long lastAt = 0;
    /**
     * Set on the scan path before submission and cleared only inside the delayed callbacks of
     * showResult and showError; volatile so the value written by one thread is seen by the
     * listener's check.
     */
    private volatile boolean handling = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        buildUi();
        // The UI must exist first because startScan attaches its listener to barcodeView, which
        // buildUi creates.
        if (hasCameraPermission()) {
            startScan();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing, scanning starts later from
            // onRequestPermissionsResult instead of here.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startScan();
        }
    }

    private boolean hasCameraPermission() {
        // Below Android M the camera permission is granted at install time, so only newer versions
        // need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /* —— 界面 —— */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        barcodeView = new ScanView(this);
        root.addView(barcodeView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        topBar.setBackgroundColor(Color.parseColor("#E60B0B0C"));

        TextView back = Ui.text(this, "←", 24, Ui.WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 14), 0);
        back.setOnClickListener(v -> finish());
        topBar.addView(back);

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text(this, "扫码入库", 17, Ui.WHITE, true));
        titles.addView(Ui.text(this, "条形码 / 二维码 · 连续扫描", 10.5f,
                Color.parseColor("#AEB3BC"), false));
        // Zero width with weight 1 lets the title column take the leftover space, pushing the
        // status label and buttons to the right edge.
        topBar.addView(titles, Ui.lp(0, WRAP_CONTENT, 1));

        TextView live = Ui.text(this, "● 扫描中", 11, Color.parseColor("#FF8A90"), true);
        topBar.addView(live);

        final TextView torch = topButton("灯");
        torch.setOnClickListener(v -> {
            // The background follows the state returned by toggleTorch rather than a locally
            // flipped flag, so the button matches what the view reports.
            boolean on = barcodeView.toggleTorch();
            torch.setBackground(Ui.bg(
                    on ? Ui.RED : Color.parseColor("#33FFFFFF"), Ui.dp(this, 12), 0, 0));
            Toast.makeText(this, on ? "已开灯" : "已关灯", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams lpTorch = Ui.margins(Ui.dp(this, 40), Ui.dp(this, 28),
                Ui.dp(this, 8), 0, 0, 0);
        topBar.addView(torch, lpTorch);

        /* 拍照：留存运单照片；失败时明确提示，不会闪退。 */
        TextView photo = topButton("拍");
        // The callback gets a path and a success flag; either way only a toast is shown and the
        // scanning state is left alone.
        photo.setOnClickListener(v -> barcodeView.takePhoto((path, ok) ->
                Toast.makeText(this,
                        ok ? "照片已保存到 " + path
                           : "拍照失败（这台机可能不支持边扫边拍）",
                        Toast.LENGTH_SHORT).show()));
        topBar.addView(photo, Ui.margins(Ui.dp(this, 40), Ui.dp(this, 28),
                Ui.dp(this, 6), 0, 0, 0));

        FrameLayout.LayoutParams lpTop = new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 62));
        lpTop.gravity = Gravity.TOP;
        root.addView(topBar, lpTop);

        /* 底部状态卡 —— 显示最近一次识别的结果和「最近扫描」列表。 */
        statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setPadding(Ui.dp(this, 18), Ui.dp(this, 15), Ui.dp(this, 18), Ui.dp(this, 14));
        statusBox.setBackground(Ui.bg(Color.WHITE, Ui.dp(this, 16), 0, 0));
        statusBox.setElevation(Ui.dp(this, 8));

        statusTitle = Ui.text(this, "对准快递单上的条形码 / 二维码", 16, Ui.TEXT, true);
        statusBox.addView(statusTitle);

        statusDetail = Ui.text(this, "扫到自动入库，成功后自动接着扫下一件", 11.5f, Ui.MUTED, false);
        // Detail can hold product, quantities, order number and one line per missing parcel, so it
        // is capped at eight lines.
        statusDetail.setMaxLines(8);
        LinearLayout.LayoutParams lpDetail = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        lpDetail.topMargin = Ui.dp(this, 5);
        statusBox.addView(statusDetail, lpDetail);

        /* 最近扫描列表：每识别入库一次就记一条，倒序堆在上方。 */
        LinearLayout countRow = Ui.row(this);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        countRow.addView(Ui.text(this, "最近扫描", 11, Ui.TEXT, true), Ui.lp(0, WRAP_CONTENT, 1));
        countText = Ui.text(this, "0 条", 10.5f, Ui.SOFT, false);
        countRow.addView(countText);
        statusBox.addView(countRow, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 10), 0, 0));

        /* 列表区：先用较小的高度放占位提示，有记录后再撑开，超出部分滚动查看。 */
        historyScroll = new ScrollView(this);
        historyScroll.setFillViewport(false);
        historyScroll.setVerticalScrollBarEnabled(true);
        historyBox = new LinearLayout(this);
        historyBox.setOrientation(LinearLayout.VERTICAL);
        historyHint = Ui.text(this, "扫到的单号会在这里逐条显示，可上下滚动查看", 11.5f, Ui.MUTED, false);
        historyHint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        historyBox.addView(historyHint);
        historyScroll.addView(historyBox, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Starts at 72 dp, enough for the placeholder; addHistory raises it to 196 dp when the
        // first row arrives.
        statusBox.addView(historyScroll, Ui.margins(MATCH_PARENT, Ui.dp(this, 72), 0, 0, 0, 0));

        FrameLayout.LayoutParams lpStatus = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpStatus.gravity = Gravity.BOTTOM;
        lpStatus.leftMargin = Ui.dp(this, 12);
        lpStatus.rightMargin = Ui.dp(this, 12);
        lpStatus.bottomMargin = Ui.dp(this, 22);
        root.addView(statusBox, lpStatus);

        setContentView(root);
    }

    /** 顶部操作按钮（灯 / 拍）：半透明白底圆角块。 */
    private TextView topButton(String label) {
        // Shared look for the torch and photo buttons; callers size them through layout params,
        // and the torch listener later swaps the background to show its state.
        TextView b = Ui.text(this, label, 10.5f, Ui.WHITE, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.bg(Color.parseColor("#33FFFFFF"), Ui.dp(this, 12), 0, 0));
        b.setClickable(true);
        return b;
    }

    /* —— 识别 —— */
    private void startScan() {
        // Checks run in order: null text or a pending submission, then text yielding no code, then
        // a repeat of the last code; only text passing all of them locks handling and submits.
        barcodeView.setOnCodeListener(rawText -> {
            if (rawText == null || handling) return;
            String code = parseCode(rawText);
            if (code.isEmpty()) return; // 没认出单号的片段不动屏幕
            long now = System.currentTimeMillis();
            /* 防抖：同一单号 3.5 秒内不重报。
             * 不同单号不计时，扫快递就要连续快扫。 */
            if (code.equals(lastCode) && now - lastAt < 3500) return;
            // Example: code A accepted at t=0 is dropped again at t=2000 and accepted at t=4000 if
            // handling is clear; a different code B passes the debounce at once but is still
            // dropped while handling is true.
            lastCode = code;
            lastAt = now;
            // Set before showWorking and stock so every further callback is rejected at the first
            // check until a delayed reset.
            handling = true;
            showWorking(code);
            stock(code); // 工作线程提交，回调切回主线程渲染
        });
        barcodeView.resume();
    }

    /** 从二维码文本里抽出物流单号：取最长的匹配串；
     *  抽不出（比如商家自家的码制）则回退用首行原文。 */
    private String parseCode(String raw) {
        // Null or blank input gives "", the only case the listener drops; any other input returns
        // something non-empty, since the first line of trimmed text starts with a non-space
        // character.
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) return "";
        // The pattern matches one to six optional letters, 8 to 24 digits and an optional suffix
        // of two hyphenated 1–3 digit groups, e.g. "JD12345678901-1-2" as one token.
        Matcher m = TOKEN.matcher(text.replace("\n", " "));
        String best = "";
        while (m.find()) {
            String token = m.group(1).trim();
            // Strict greater-than keeps the earliest of equally long tokens; in "12345678
            // JD1234567890" the 12-character second token beats the 8-character first one.
            if (token.length() > best.length()) best = token;
        }
        if (!best.isEmpty()) return best;
        // Fallback when nothing matches: "ABC-123\nxyz" has no run of eight digits and returns
        // "ABC-123".
        return text.split("\n")[0].trim();
    }

    /* 主线程：显示「正在入库」+ 扫到的编码（让扫码员知道机器认到了什么）。 */
    private void showWorking(final String code) {
        // runOnUiThread lets this be called from whichever thread delivers the scan; on the main
        // thread it runs immediately.
        runOnUiThread(() -> {
            statusTitle.setTextColor(Ui.TEXT);
            statusTitle.setText("正在入库…");
            statusDetail.setTextColor(Ui.MUTED);
            statusDetail.setText(code);
        });
    }

    /* 工作线程：提交入库，结果切回主线程渲染。 */
    private void stock(final String code) {
        new Thread(() -> {
            try {
                // Any exception from the call goes to showError with its message, or a default
                // text when the message is null.
                final JSONObject r = Api.stockByCode(code);
                runOnUiThread(() -> {
                    try {
                        // If rendering throws before its delayed unlock is posted, handling would
                        // stay true and scanning would stop; routing to showError still clears it
                        // after 1.8 s.
                        showResult(r, code);
                    } catch (Throwable ex) {
                        // 兜底：渲染结果异常绝不能让扫码页闪退。
                        showError("处理结果失败，请重新扫码");
                    }
                });
            } catch (final Exception e) {
                runOnUiThread(() ->
                        showError(e.getMessage() == null ? "入库失败" : e.getMessage()));
            }
        }).start();
    }

    /** 渲染入库返回。 */
    private void showResult(JSONObject r, String code) {
        // Success depends only on the top-level "ok" field, which counts as false when missing.
        boolean ok = r.optBoolean("ok", false);

        JSONArray results = r.optJSONArray("results"); // 取首条结果
        JSONObject hit = (results != null && results.length() > 0)
                ? results.optJSONObject(0) : null;
        // The first result's message wins; the top-level message is used only when there is no
        // first result object, and both default to "".
        String message = hit != null ? hit.optString("message", "")
                : r.optString("message", "");

        String label; int color;
        // Partial is inferred from message text, not a field, so it can also be true when ok is
        // true; the ok branch takes precedence then.
        boolean partial = message.contains("部分入库");
        if (ok)         { label = "✓ 入库成功"; color = Ui.GREEN; }
        else if (partial) { label = "部分入库"; color = Ui.ORANGE; }
        else              { label = "未匹配报单"; color = Ui.RED; }

        /* 已经入库过这一单 → 橙色提示「这单已经入库」。 */
        if (!ok && message.contains("已入库")) {
            // Runs after the three-way choice, so for a failed result it overrides both the
            // partial and the unmatched label, e.g. ok=false with a message containing both
            // phrases shows the already-stocked title in orange.
            color = Ui.ORANGE;
            label = "这单已经入库";
        }

        statusTitle.setTextColor(color);
        statusTitle.setText(label + "  " + code);

        statusDetail.setTextColor(Ui.MUTED);
        // The raw message stays the detail unless a product name exists; only then is it rebuilt
        // with quantities and order number.
        String detail = message;
        if (hit != null) {
            String product = hit.optString("product_name", "");
            int qty = hit.optInt("quantity", 0);
            // Reads "package_count", falls back to "parcel_count", then 0; zero hides the package
            // segment.
            int pkg = hit.optInt("package_count", hit.optInt("parcel_count", 0));
            if (!product.isEmpty()) {
                /* 商品名占一行，下一行是数量。 */
                StringBuilder sb = new StringBuilder(product);
                sb.append("\n商品数量 ×").append(qty);
                if (pkg > 0) sb.append("  ·  快递数量 ").append(pkg).append(" 件包裹");
                /* 这个快递单对应哪个订单编号，入库成功后直接看见。 */
                String orderNo = hit.optString("order_no", "").trim();
                if (!orderNo.isEmpty()) sb.append("\n订单编号 ").append(orderNo);
                /* message 保留一行：「已入库…/部分入库…」要看得见。 */
                if (!message.isEmpty()) sb.append("  ·  ").append(message);
                detail = sb.toString();
            }
        }
        /* 一单多个快递单：附上每个子单号的入库汇总，能看到哪件没扫进来。 */
        String parcelNote = parcelSummary(hit);
        // Appended whether or not a product name was found, e.g. "包裹 2/3 · 还差 1 件" followed by the
        // missing code.
        if (!parcelNote.isEmpty()) detail = detail + "\n" + parcelNote;
        statusDetail.setText(detail);

        /* —— 逐条记入「最近扫描」—— */
        addHistory(hit, code, ok, partial, label, message);

        // Feedback runs on its own thread, so tones and sleeps never delay the unlock scheduled
        // below.
        feedback(ok, partial);

        /* 未匹配 1 秒后就放行，成功或部分入库 1.5 秒。 */
        barcodeView.postDelayed(() -> {
            // A finishing activity leaves handling and the card untouched, since no further scans
            // will be shown.
            if (isFinishing()) return;
            handling = false;
            // Any non-ok result, partial included, wipes the debounce memory so the same code can
            // be rescanned right after the pause; a successful code stays blocked until 3.5 s
            // after it was accepted.
            if (!ok) lastCode = "";
            resetStatus();
        }, (ok || partial) ? 1500 : 1000);
    }

    /* —— 最近扫描：追加一条、刷新计数、滚到最上 —— */
    private void addHistory(JSONObject hit, String code,
                            boolean ok, boolean partial, String label, String message) {
        if (historyBox == null) return;
        if (historyHint != null && historyHint.getParent() != null)
            historyBox.removeView(historyHint); // 第一条数据到了，去掉占位

        // True only on the very first call, because scanCount only ever grows.
        boolean first = (scanCount == 0);
        scanCount++;
        countText.setText(scanCount + " 条");

        /* 第一条进列表时把列表框撑高，其余上下滚。 */
        if (first) {
            ViewGroup.LayoutParams p = historyScroll.getLayoutParams();
            p.height = Ui.dp(this, 196);
            historyScroll.setLayoutParams(p);
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));

        /* 第一行：结果徽标 + 扫到的单号。 */
        LinearLayout line1 = Ui.row(this);
        String badge; int badgeColor;
        // Unlike the title in showResult, partial is checked before the already-stocked text here,
        // so a failed result whose message says both gets the partial badge while the title says
        // already stocked.
        if (ok)             { badge = "已入库";   badgeColor = Ui.GREEN; }
        else if (partial)   { badge = "部分入库"; badgeColor = Ui.ORANGE; }
        else if (message.contains("已入库")) { badge = "已入库"; badgeColor = Ui.ORANGE; }
        else                { badge = "未匹配";   badgeColor = Ui.RED; }
        // The background uses the same grouping as the badge color: one for ok, one shared by
        // partial and already-stocked, one for the rest.
        String badgeBg = ok ? "#EAF6EE" : (partial || message.contains("已入库")) ? "#FFF1E8" : "#FDECEE";
        TextView tag = Ui.text(this, badge, 10, badgeColor, true);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(Ui.dp(this, 7), Ui.dp(this, 3), Ui.dp(this, 7), Ui.dp(this, 3));
        tag.setBackground(Ui.bg(Color.parseColor(badgeBg), Ui.dp(this, 3), 0, 0));
        line1.addView(tag);
        TextView codeTv = Ui.text(this, code, 11.5f, Ui.TEXT, false);
        codeTv.setTypeface(Typeface.MONOSPACE);
        codeTv.setSingleLine(true);
        // Middle ellipsis keeps both the start and the tail of a long code visible.
        codeTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams lpCode = Ui.lp(0, WRAP_CONTENT, 1);
        lpCode.leftMargin = Ui.dp(this, 8);
        line1.addView(codeTv, lpCode);
        row.addView(line1);

        /* 第二行：商品名 + 数量 ｜ 快递数量。 */
        String product = hit == null ? "" : hit.optString("product_name", "");
        if (!product.isEmpty()) {
            TextView p = Ui.text(this, product, 13, Ui.TEXT, true);
            p.setMaxLines(2); // 长商品名换行显示
            p.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(p, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 4), 0, 0));
            // Same quantity and package fallback as showResult, so the row and the card agree.
            int qty = hit.optInt("quantity", 0);
            int pkg = hit.optInt("package_count", hit.optInt("parcel_count", 0));
            String info = "商品数量 ×" + qty + (pkg > 0 ? "  ·  快递数量 " + pkg + " 件包裹" : "");
            row.addView(Ui.text(this, info, 11.5f, Ui.MUTED, false),
                    Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 3), 0, 0));
            /* 第三行：这个快递单对应的订单编号。 */
            String orderNo = hit.optString("order_no", "").trim();
            if (!orderNo.isEmpty()) {
                TextView order = Ui.text(this, "订单 " + orderNo, 11.5f, Ui.SOFT, false);
                order.setSingleLine(true);
                order.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                row.addView(order, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 2), 0, 0));
            }
        } else {
            /* 没有商品信息：把返回的原因写在第二行。 */
            row.addView(Ui.text(this, message, 11.5f, ok ? Ui.MUTED : Ui.RED, false),
                    Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 3), 0, 0));
        }

        /* 一单多快递单：逐条列每个子单号的结果，没扫到的标红，
         * 方便扫码员回头补扫。 */
        appendParcelRows(row, hit);

        /* 细分隔线。 */
        android.view.View sep = new android.view.View(this);
        sep.setBackgroundColor(Ui.LINE);
        row.addView(sep, Ui.margins(MATCH_PARENT, Ui.dp(this, 1), 0, Ui.dp(this, 6), 0, 0));

        /* 倒序堆：新记录永远在最上。 */
        historyBox.addView(row, 0);
        // New rows go in at index 0, so trimming from the end drops the oldest; the placeholder is
        // already gone, so every counted child is a row.
        while (historyBox.getChildCount() > 30) // 封顶 30 条
            historyBox.removeViewAt(historyBox.getChildCount() - 1);

        // Posted so the scroll runs after layout has measured the new row instead of using the old
        // heights.
        historyScroll.post(() -> historyScroll.fullScroll(android.view.View.FOCUS_UP));
    }

    /* 一单多快递单的汇总："包裹 2/3 · 还差 1 件" 加未入库的子单号。
     * 单张快递单（或没有逐条明细）返回空。 */
    private String parcelSummary(JSONObject hit) {
        JSONArray parcels = hit == null ? null : hit.optJSONArray("parcels");
        // Zero or one parcel, or no first result, gives "", and showResult appends nothing.
        if (parcels == null || parcels.length() <= 1) return "";
        int total = parcels.length();
        int stocked = 0;
        int missingCount = 0;
        StringBuilder missing = new StringBuilder();
        for (int i = 0; i < total; i++) {
            JSONObject parcel = parcels.optJSONObject(i);
            // Null entries are skipped but still counted in total, so stocked plus missing can be
            // less than total.
            if (parcel == null) continue;
            if (parcel.optBoolean("stocked", false)) {
                stocked++;
            } else {
                missingCount++;
                missing.append("\n✘ ").append(parcel.optString("code", ""));
            }
        }
        // Example: A and B stocked, C not gives "包裹 2/3 · 还差 1 件" then "\n✘ C"; all three stocked
        // gives "包裹 3/3 · 全部入库".
        StringBuilder summary = new StringBuilder("包裹 ").append(stocked)
                .append("/").append(total);
        if (missingCount == 0) {
            summary.append(" · 全部入库");
        } else {
            summary.append(" · 还差 ").append(missingCount)
                    .append(" 件").append(missing);
        }
        return summary.toString();
    }

    /* 每个子单号一行：✔ 已入库（灰）/ ✘ 没扫到（红、加粗）。 */
    private void appendParcelRows(LinearLayout row, JSONObject hit) {
        JSONArray parcels = hit == null ? null : hit.optJSONArray("parcels");
        // Same threshold as parcelSummary, so parcel rows appear exactly when the card shows a
        // summary.
        if (parcels == null || parcels.length() <= 1) return;
        for (int i = 0; i < parcels.length(); i++) {
            JSONObject parcel = parcels.optJSONObject(i);
            if (parcel == null) continue;
            boolean stocked = parcel.optBoolean("stocked", false);
            TextView line = Ui.text(this,
                    (stocked ? "✔ " : "✘ ") + parcel.optString("code", ""),
                    11.5f, stocked ? Ui.MUTED : Ui.RED, !stocked);
            line.setTypeface(Typeface.MONOSPACE);
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // The first index gets a larger gap to set the parcel block apart from the lines
            // above.
            row.addView(line, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, i == 0 ? 5 : 2), 0, 0));
        }
    }

    /** 把状态卡复位成默认待扫提示。 */
    private void resetStatus() {
        statusTitle.setTextColor(Ui.TEXT);
        statusTitle.setText("对准快递单上的条形码 / 二维码");
        statusDetail.setTextColor(Ui.MUTED);
        statusDetail.setText(scanCount > 0
                ? "继续扫描下一件 · 已扫 " + scanCount + " 件，单号可在下方滚动查看"
                : "扫到自动入库，成功后自动接着扫下一件");
    }

    /* 主线程：错误留久一点（1.8 秒），扫码员来得及看清原因再动。 */
    private void showError(String msg) {
        statusTitle.setTextColor(Ui.RED);
        statusTitle.setText("入库失败");
        statusDetail.setTextColor(Ui.MUTED);
        statusDetail.setText(msg);
        // The card holds for 1800 ms, but lastCode is kept, so the same code stays debounced until
        // 3.5 s after it was first accepted.
        barcodeView.postDelayed(() -> {
            if (isFinishing()) return;
            handling = false;
            resetStatus();
        }, 1800);
    }

    private String money(double n) {
        if (n == Math.floor(n)) return String.valueOf((long) n);
        return String.format(Locale.CHINA, "%.2f", n);
    }

    /** 扫码出结果的声响 + 震动：成功 / 未匹配各用不同的提示音，
     *  「部分入库」连响两声、短震两下。
     *  全程吞掉异常：没声道 / 没马达也不能影响入库。 */
    private void feedback(boolean ok, boolean partial) {
        // A separate thread, because the sleeps below would otherwise block the main thread.
        new Thread(() -> {
            try {
                // Created per call on the notification stream at volume 75 of ToneGenerator's
                // 0–100 range, and released below.
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75);
                if (partial) {
                    // Two 80 ms beeps; the second starts 110 ms after the first, leaving a 30 ms
                    // gap.
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
                    try { Thread.sleep(110); } catch (InterruptedException ignored) {}
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
                } else {
                    tone.startTone(ok ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, 120);
                }
                // release() stops a tone still playing, so the last one is let run its length first.
                try { Thread.sleep(partial ? 80 : 120); } catch (InterruptedException ignored) {}
                tone.release();
            } catch (Throwable ignored) {}
            // Vibration has its own try, so a tone failure does not skip it.
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    // Pattern: 0 ms wait, 40 ms on, 80 ms off, 40 ms on, and -1 means no repeat;
                    // otherwise 45 ms for success and 100 ms for anything else.
                    if (partial) v.vibrate(new long[]{0, 40, 80, 40}, -1);
                    else v.vibrate(ok ? 45 : 100);
                }
            } catch (Throwable ignored) {}
        }).start();
    }

    /**
     * Resumes only when permission is held, so an onResume before the dialog is answered does not
     * start the camera.
     */
    @Override protected void onResume()  { super.onResume();  if (barcodeView != null && hasCameraPermission()) barcodeView.resume(); }
    @Override protected void onPause()   { if (barcodeView != null) barcodeView.pause();   super.onPause(); }
    @Override protected void onDestroy() { if (barcodeView != null) barcodeView.release(); super.onDestroy(); }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_CAMERA) {
            // Only the first entry is checked because only CAMERA was requested; denial or an
            // empty result array shows a toast and finishes the activity.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startScan();
            else { Toast.makeText(this, "没有相机权限，无法扫码", Toast.LENGTH_LONG).show(); finish(); }
        }
    }
}
