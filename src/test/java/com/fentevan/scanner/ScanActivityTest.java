package com.fentevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The scan screen: permission, torch, photo, and a slip stocked at the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ScanActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.login();
        // The host creates no content provider, so ML Kit's init provider is run here.
        MlKitContext.initializeIfNeeded(app);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        ProcessCameraProvider.shutdown().get();
    }

    private ScanActivity open(boolean withCamera) throws Exception {
        if (withCamera) camera.BackCamera.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        return controller.get();
    }

    private static String text(ScanActivity activity, String field) throws Exception {
        return ((TextView) Host.field(activity, field)).getText().toString();
    }

    /** Hands a slip's text on as ScanView's decoder does: the same value in two frames in a row. */
    private static void decode(ScanActivity activity, String raw) throws Exception {
        ScanView view = (ScanView) Host.field(activity, "barcodeView");
        Method vote = Host.step("vote", String.class);
        vote.invoke(view, raw);
        vote.invoke(view, raw);
    }

    @Test
    public void permissionDeniedClosesTheScreen() throws Exception {
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(120, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有相机权限，无法扫码", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionGrantedStartsScanning() throws Exception {
        camera.BackCamera.install(app);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanView view = (ScanView) Host.field(controller.get(), "barcodeView");
        assertFalse((Boolean) Host.field(view, "running"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.get().onRequestPermissionsResult(120, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue((Boolean) Host.field(view, "running"));
        Host.await(() -> Host.field(view, "camera") != null);
        assertNotNull(Host.field(view, "imageCapture"));
    }

    @Test
    public void torchTurnsOnAndOffThroughTheCamera() throws Exception {
        ScanActivity activity = open(true);
        ScanView view = (ScanView) Host.field(activity, "barcodeView");
        Host.await(() -> Host.field(view, "camera") != null);
        TextView torch = Host.view(activity.getWindow().getDecorView(), "灯");
        torch.performClick();
        assertEquals("已开灯", ShadowToast.getTextOfLatestToast());
        assertTrue(view.isTorchOn());
        torch.performClick();
        assertEquals("已关灯", ShadowToast.getTextOfLatestToast());
        assertFalse(view.isTorchOn());
    }

    @Test
    public void withoutCameraTorchStaysOffAndPhotoFails() throws Exception {
        ScanActivity activity = open(false);
        Host.view(activity.getWindow().getDecorView(), "灯").performClick();
        assertEquals("已关灯", ShadowToast.getTextOfLatestToast());
        Host.view(activity.getWindow().getDecorView(), "拍").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("拍照失败（这台机可能不支持边扫边拍）", ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's tone generator, noting when the last tone started and when it was released. */
    @Implements(ToneGenerator.class)
    public static class TimedTone extends ShadowToneGenerator {
        static volatile long startedAt, releasedAt;
        @Implementation protected boolean startTone(int type, int durationMs) {
            startedAt = System.nanoTime();
            return super.startTone(type, durationMs);
        }
        @Implementation protected void release() { releasedAt = System.nanoTime(); }
    }

    @Test
    @Config(shadows = TimedTone.class)
    public void scannedSlipIsStocked() throws Exception {
        TimedTone.releasedAt = 0;
        ScanActivity activity = open(true);
        decode(activity, "https://t.example/track?no=YT8800000000301&from=qr");
        Host.await(() -> text(activity, "statusTitle").startsWith("✓"));
        assertEquals("✓ 入库成功  YT8800000000301", text(activity, "statusTitle"));
        String detail = text(activity, "statusDetail");
        assertTrue(detail, detail.startsWith("蓝牙耳机\n商品数量 ×1  ·  快递数量 1 件包裹\n订单编号 DD20261201003"));
        assertEquals("1 条", text(activity, "countText"));
        LinearLayout history = (LinearLayout) Host.field(activity, "historyBox");
        assertNotNull(Host.view(history.getChildAt(0), "YT8800000000301"));
        // The success tone sounds its whole length before the generator is released.
        Host.await(() -> TimedTone.releasedAt != 0);
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_ACK, tone.type());
        assertTrue((TimedTone.releasedAt - TimedTone.startedAt) / 1_000_000 >= tone.duration().toMillis());

        // The card resets after 1.5 s; the same number within 3.5 s isn't sent again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("对准快递单上的条形码 / 二维码", text(activity, "statusTitle"));
        decode(activity, "YT8800000000301");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("对准快递单上的条形码 / 二维码", text(activity, "statusTitle"));
        assertEquals("1 条", text(activity, "countText"));
    }

    @Test
    public void eachResultShowsItsOwnState() throws Exception {
        ScanActivity activity = open(false);
        decode(activity, "YT8800000000701");
        Host.await(() -> text(activity, "statusTitle").startsWith("部分入库"));
        assertTrue(text(activity, "statusDetail").endsWith("包裹 1/2 · 还差 1 件\n✘ YT8800000000702"));

        // A result that isn't ok lets the same number through again once the card resets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        decode(activity, "YT8800000000701");
        Host.await(() -> text(activity, "statusTitle").startsWith("这单已经入库"));
        assertEquals(Ui.ORANGE, ((TextView) Host.field(activity, "statusTitle")).getCurrentTextColor());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        decode(activity, "YT9900000000999");
        Host.await(() -> text(activity, "statusTitle").equals("未匹配报单  YT9900000000999"));
        assertEquals("3 条", text(activity, "countText"));
        LinearLayout history = (LinearLayout) Host.field(activity, "historyBox");
        assertNotNull(Host.view(history.getChildAt(0), "未匹配"));
        assertNotNull(Host.view(history.getChildAt(2), "部分入库"));
    }
}
