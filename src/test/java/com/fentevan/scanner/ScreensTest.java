package com.fentevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher, the login screen and the main screen, as a person goes through them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static TextView find(Activity activity, String text) {
        TextView view = Host.view(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensLoginWithTheAppsResources() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        assertNull(login.getActionBar());
        assertEquals(R.style.AppTheme_Scan, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, ScanActivity.class), 0).getThemeResource());

        Resources res = app.getResources();
        assertEquals(0xFFE60012, res.getColor(R.color.ic_launcher_background, null));
        for (int id : new int[]{R.drawable.ic_launcher, R.drawable.ic_launcher_foreground,
                R.drawable.parcel_empty, R.mipmap.ic_launcher}) {
            assertNotNull(res.getDrawable(id, null));
        }
        assertEquals("AppTheme.Scan", res.getResourceEntryName(R.style.AppTheme_Scan));
    }

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView button = find(login, "登录并开始入库");
        button.performClick();
        assertEquals(View.VISIBLE, find(login, "请输入管理员账号和密码").getVisibility());

        ((EditText) find(login, "管理员账号")).setText("admin");
        EditText password = (EditText) Host.field(login, "passInput"); // "密码" is its label too
        password.setText("nope");
        button.performClick();
        assertFalse(button.isEnabled());
        Host.await(() -> button.isEnabled());
        assertEquals(View.VISIBLE, find(login, "账号或密码错误").getVisibility());

        password.setText("station-2026");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(Api.loggedIn());
        assertEquals("admin", Api.adminUser());

        // With a stored session the launcher goes straight on to the main screen.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void mainScreenOpensScanAndLogsOut() throws Exception {
        Host.login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main, "管理员：admin");
        find(main, "扫码入库").performClick();
        assertEquals(ScanActivity.class.getName(), awaitStarted(main).getComponent().getClassName());

        find(main, "退出登录").performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(Api.loggedIn());
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("admin", ((EditText) find(login, "管理员账号")).getText().toString());
    }

    @Test
    public void expiredSessionLeadsBackToLogin() throws Exception {
        Api.saveLogin("expired", "admin");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(Api.loggedIn());
        assertTrue(main.isFinishing());
    }
}
