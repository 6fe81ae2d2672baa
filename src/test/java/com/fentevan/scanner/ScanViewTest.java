package com.fentevan.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScanView's own steps: the ZXing fallback on a frame's Y plane, saving a photo, the two-frame vote. */
@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {

    private static final String CODE = "YT8800000000301";
    private ScanView view;

    @Before
    public void setUp() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        view = new ScanView(RuntimeEnvironment.getApplication());
    }

    /** A white w x h luminance picture with a QR code whose centre is at row cy. */
    private static byte[] upright(int w, int h, int cy) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 0, 0);
        byte[] y = new byte[w * h];
        Arrays.fill(y, (byte) 255);
        int size = qr.getWidth() * 2, left = (w - size) / 2, top = cy - size / 2;
        for (int r = 0; r < size; r++)
            for (int c = 0; c < size; c++)
                if (qr.get(c / 2, r / 2)) y[(top + r) * w + left + c] = 0;
        return y;
    }

    private static ImageProxy frame(byte[] y, int w, int h) {
        ClassLoader loader = ImageProxy.class.getClassLoader();
        Object plane = Proxy.newProxyInstance(loader, new Class<?>[]{ImageProxy.PlaneProxy.class},
                (p, m, a) -> m.getName().equals("getBuffer") ? ByteBuffer.wrap(y)
                        : m.getName().equals("getRowStride") ? w : 1);
        return (ImageProxy) Proxy.newProxyInstance(loader, new Class<?>[]{ImageProxy.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getWidth" -> w;
                    case "getHeight" -> h;
                    case "getPlanes" -> new ImageProxy.PlaneProxy[]{(ImageProxy.PlaneProxy) plane};
                    default -> null;
                });
    }

    private String zxing(ImageProxy frame, int rotation) throws Exception {
        return (String) Host.step("zxingFallback", ImageProxy.class, int.class).invoke(view, frame, rotation);
    }

    @Test
    public void zxingDecodesOnlyInsideTheBand() throws Exception {
        // Default band: 24 % to 44 % of the height, 57.6 to 105.6 rows of 240.
        assertEquals(CODE, zxing(frame(upright(320, 240, 81), 320, 240), 0));
        ImageProxy low = frame(upright(320, 240, 190), 320, 240);
        assertNull(zxing(low, 0));
        view.setRoiBand(0.7f, 0.95f);
        assertEquals(CODE, zxing(low, 0));
        view.setRoiBand(0.5f, 0.3f); // ignored
        assertEquals(CODE, zxing(low, 0));
    }

    @Test
    public void rotatedFrameIsTurnedUprightBeforeTheBandCheck() throws Exception {
        // Upright 240 x 320 with the code inside the band (76.8 to 140.8 rows), delivered as the
        // sensor gives it: 320 x 240, to be turned 90 degrees clockwise.
        for (int cy : new int[]{110, 260}) {
            byte[] upright = upright(240, 320, cy), raw = new byte[320 * 240];
            for (int y = 0; y < 240; y++)
                for (int x = 0; x < 320; x++) raw[y * 320 + x] = upright[x * 240 + (239 - y)];
            assertEquals(cy == 110 ? CODE : null, zxing(frame(raw, 320, 240), 90));
        }
    }

    @Test
    public void photoIsSavedAsJpeg() throws Exception {
        // The host delivers no captured photo, so the saving step gets bytes of the test's own.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        String path = (String) Host.step("saveJpeg", byte[].class).invoke(view, (Object) jpeg);
        assertTrue(path, path.endsWith(".jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void valueIsHandedOnAfterTwoFramesInARow() throws Exception {
        List<String> codes = new ArrayList<>();
        view.setOnCodeListener(codes::add);
        Method vote = Host.step("vote", String.class);
        for (String value : new String[]{"A", "B", "A", "A", "A"}) vote.invoke(view, value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("A"), codes);
    }
}
