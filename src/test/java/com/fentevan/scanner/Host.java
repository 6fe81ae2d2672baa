package com.fentevan.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the backend replacement, and a fresh Api for each test's application. */
final class Host {
    private Host() {}

    interface Check { boolean check() throws Exception; }

    /** Starts the backend in stubs/ (once), points Api at it, and gives Api this test's application. */
    static void reset() throws Exception {
        backend.Backend.startLocal();
        Field app = Api.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        Api.init(RuntimeEnvironment.getApplication());
    }

    /** Logs in to the backend replacement and stores the session, as LoginActivity does. */
    static void login() throws Exception {
        Api.saveLogin(Api.login("admin", "station-2026"), "admin");
    }

    /** A private step of ScanView, for what this host can't drive through the camera. */
    static Method step(String name, Class<?>... params) throws Exception {
        Method m = ScanView.class.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The TextView (or EditText) that shows this text or hint, as a person finds it. */
    static TextView view(View root, String text) {
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return t;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the app's background threads have posted what makes it true. */
    static void await(Check done) throws Exception {
        // Counted in sleeps: the host's clock stands still while the looper idles.
        for (int tries = 0; !done.check(); tries++) {
            assertTrue("timed out", tries < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
