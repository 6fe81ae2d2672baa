/*
 * Entry screen that either skips straight to MainActivity when a session token is already stored,
 * or builds a login form in code and signs the admin in. doLogin checks the fields, calls
 * Api.login on a worker thread, stores the returned asid and username through Api.saveLogin, then
 * opens MainActivity and closes itself. Api.init has to run first in onCreate, because every Api
 * preference read needs the context it stores.
 */
package com.fentevan.scanner;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LoginActivity extends Activity {

    private EditText userInput, passInput;
    private TextView error;
    private TextView loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before Api.loggedIn, which reads preferences through the context set here.
        Api.init(this);
        // Only a stored token is checked, with no server round trip. An expired session surfaces
        // later, when a request fails with an ApiException.
        if (Api.loggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // does not return here.
            finish();
            return;
        }
        buildUi();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        ScrollView scroll = new ScrollView(this);
        // Fill-viewport plus scrolling keeps the card reachable when the soft keyboard shrinks the
        // window on small screens.
        scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 黑色顶栏
        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setBackgroundColor(Ui.BLACK);
        brand.setPadding(Ui.dp(this, 24), Ui.dp(this, 34), Ui.dp(this, 24), 0);
        page.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView mark = Ui.text(this, "SCAN  /  INBOUND", 10.5f, Ui.RED, true);
        mark.setLetterSpacing(0.18f);
        brand.addView(mark, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        TextView hero = Ui.text(this, "示例驿站", 32, Ui.WHITE, true);
        LinearLayout.LayoutParams heroLp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT); heroLp.topMargin = Ui.dp(this, 10);
        brand.addView(hero, heroLp);
        TextView sub = Ui.text(this, "扫码即入库 · 与后台实时同步", 13, Color.parseColor("#B8BCC4"), false);
        LinearLayout.LayoutParams subLp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT); subLp.topMargin = Ui.dp(this, 10); subLp.bottomMargin = Ui.dp(this, 16);
        brand.addView(sub, subLp);
        View accent = new View(this); accent.setBackgroundColor(Ui.RED);
        brand.addView(accent, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 3)));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 28));
        page.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20));
        card.setElevation(Ui.dp(this, 2));
        content.addView(card, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 18));

        card.addView(Ui.text(this, "管理员登录", 21, Ui.TEXT, true));
        TextView tip = Ui.text(this, "用后台的管理员账号登录，数据不另存一份。", 12.5f, Ui.MUTED, false);
        LinearLayout.LayoutParams tipLp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT); tipLp.topMargin = Ui.dp(this, 6);
        card.addView(tip, tipLp);

        addLabel(card, "账号", 18);
        userInput = input("管理员账号", false);
        // Prefills the last saved username. logout removes only the asid, so the name survives a
        // logout.
        userInput.setText(Api.adminUser());
        card.addView(userInput, Ui.margins(MATCH_PARENT, Ui.dp(this, 50), 0, Ui.dp(this, 8), 0, 0));

        addLabel(card, "密码", 16);
        passInput = input("密码", true);
        // The Done key is routed to doLogin by the editor listener below, so the keyboard can
        // submit without tapping the button.
        passInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        card.addView(passInput, Ui.margins(MATCH_PARENT, Ui.dp(this, 50), 0, Ui.dp(this, 8), 0, 0));

        error = Ui.text(this, "", 12.5f, Ui.RED, false);
        error.setVisibility(View.GONE);
        card.addView(error, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 4), 0, 0));

        loginBtn = Ui.button(this, "登录并开始入库", Ui.RED, Ui.WHITE);
        loginBtn.setTextSize(16);
        card.addView(loginBtn, Ui.margins(MATCH_PARENT, Ui.dp(this, 52), 0, Ui.dp(this, 16), 0, 0));
        loginBtn.setOnClickListener(v -> doLogin());
        passInput.setOnEditorActionListener((v, actionId, ev) -> {
            // Returning true consumes the Done action. Other actions return false and keep their
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); return true; }
            return false;
        });

        TextView foot = Ui.text(this, "数据源：scan-backend.example  ·  与网页后台同一套报单", 11.5f, Ui.MUTED, false);
        foot.setGravity(Gravity.CENTER);
        content.addView(foot, Ui.margins(MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 0));

        root.addView(scroll);
        setContentView(root);
    }

    private void addLabel(LinearLayout parent, String text, int topDp) {
        parent.addView(Ui.text(this, text, 12.5f, Ui.MUTED, true),
                Ui.margins(WRAP_CONTENT, WRAP_CONTENT, 0, Ui.dp(this, topDp), 0, Ui.dp(this, 8)));
    }

    private EditText input(String hint, boolean password) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setHintTextColor(Color.parseColor("#A8ADB6"));
        edit.setTextColor(Ui.TEXT);
        edit.setTextSize(16);
        edit.setSingleLine(true);
        edit.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        edit.setBackground(Ui.bg(Ui.WHITE, Ui.dp(this, 3), Ui.dp(this, 1), Ui.LINE));
        if (password) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return edit;
    }

    private void doLogin() {
        // The disabled button shows a login running; neither it nor the Done key starts another.
        if (!loginBtn.isEnabled()) return;
        // The username is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String user = userInput.getText().toString().trim();
        String pass = passInput.getText().toString();
        error.setVisibility(View.GONE);
        // Validation happens before the button is disabled, so an empty field never locks the
        // form.
        if (user.isEmpty() || pass.isEmpty()) { showError("请输入管理员账号和密码"); return; }
        // Disabling here, on the UI thread before the worker starts, is what makes the guard at
        // the top of doLogin reject a second tap or Done press.
        loginBtn.setEnabled(false);
        loginBtn.setText("登录中…");
        // The network call runs off the main thread, because Android throws
        // NetworkOnMainThreadException for HTTP on the UI thread.
        new Thread(() -> {
            try {
                String asid = Api.login(user, pass);
                // The token is stored only after login succeeds, since Api.login itself saves
                // nothing. The trimmed username is saved with it.
                Api.saveLogin(asid, user);
                // Starting the activity and finishing are view-side actions, so they are posted
                // back to the UI thread.
                runOnUiThread(() -> {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                });
            } catch (Exception e) {
                // On any failure the button is re-enabled and relabelled. The message is the
                // ApiException text from the server or Api, or a fallback when an exception such
                // as an IOException has none.
                runOnUiThread(() -> {
                    loginBtn.setEnabled(true);
                    loginBtn.setText("登录并开始入库");
                    showError(e.getMessage() == null ? "登录失败" : e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Shows the text in the red error line that doLogin hides again at the start of each attempt.
     */
    private void showError(String message) { error.setText(message); error.setVisibility(View.VISIBLE); }
}
