package com.fentevan.scanner;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main screen after login. Back leaves the app, since the login screen has finished.
 */
public class MainActivity extends Activity {

    private TextView logoutBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any other Api call, as in LoginActivity.
        Api.init(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Ui.BG);

        // 黑色顶栏：当前管理员
        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setBackgroundColor(Ui.BLACK);
        brand.setPadding(Ui.dp(this, 24), Ui.dp(this, 34), Ui.dp(this, 24), Ui.dp(this, 16));
        page.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        brand.addView(Ui.text(this, "示例驿站", 26, Ui.WHITE, true));
        TextView user = Ui.text(this, "管理员：" + Api.adminUser(), 13, Color.parseColor("#B8BCC4"), false);
        brand.addView(user, Ui.margins(WRAP_CONTENT, WRAP_CONTENT, 0, Ui.dp(this, 8), 0, 0));

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20));
        card.setElevation(Ui.dp(this, 2));
        page.addView(card, Ui.margins(MATCH_PARENT, WRAP_CONTENT, Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), 0));

        card.addView(Ui.text(this, "扫码即入库，结果与后台实时同步。", 12.5f, Ui.MUTED, false));
        TextView scanBtn = Ui.button(this, "扫码入库", Ui.RED, Ui.WHITE);
        scanBtn.setTextSize(16);
        scanBtn.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
        card.addView(scanBtn, Ui.margins(MATCH_PARENT, Ui.dp(this, 52), 0, Ui.dp(this, 14), 0, 0));

        logoutBtn = Ui.button(this, "退出登录", Ui.BLACK, Ui.WHITE);
        logoutBtn.setOnClickListener(v -> logout());
        card.addView(logoutBtn, Ui.margins(MATCH_PARENT, Ui.dp(this, 46), 0, Ui.dp(this, 12), 0, 0));

        setContentView(page);
    }

    /** 每次回到本页都向后台确认会话；过期则清掉会话回登录页，没网则留在本页。 */
    @Override
    protected void onResume() {
        super.onResume();
        new Thread(() -> {
            try {
                Api.me();
            } catch (Api.ApiException e) {
                Api.forgetSession();
                runOnUiThread(() -> {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    toLogin();
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void logout() {
        logoutBtn.setEnabled(false);
        logoutBtn.setText("退出中…");
        // logout() makes a network call, so it runs off the main thread.
        new Thread(() -> {
            Api.logout();
            runOnUiThread(this::toLogin);
        }).start();
    }

    /** The login screen prefills the account, which logout() and forgetSession() keep. */
    private void toLogin() {
        if (isFinishing()) return;
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
