package com.fentevan.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the backend replacement, and a fresh Api for each test's application. */
final class Host {
    private Host() {}

    /** Starts the backend in stubs/ (once), points Api at it, and gives Api this test's application. */
    static void reset() throws Exception {
        backend.Backend.startLocal();
        Field app = Api.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        Api.init(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the app's background threads have posted what makes it true. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
