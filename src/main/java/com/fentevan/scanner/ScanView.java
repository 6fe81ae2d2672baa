/*
 * Shows a live back-camera preview under a dimmed mask and decodes barcodes frame by frame. A code
 * reaches the listener on the main thread only after it is read in consecutive analyzed frames.
 * resume() moves a private lifecycle owner to RESUMED and binds preview, analysis and, where the
 * device allows, still capture. pause() drops the owner to CREATED, and release() destroys it.
 * Each frame goes to ML Kit first and, if that yields nothing inside the horizontal scan band, to
 * ZXing on the same luminance plane; hits then pass through vote(). The band fractions are shared
 * by the frame filters and the mask drawing, and takePhoto() reuses the same single-thread
 * executor.
 */
package com.fentevan.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码视图：CameraX Preview + ImageAnalysis，逐帧送 ML Kit / ZXing 解码。
 * 不依赖 androidx.activity/fragment，用 LifecycleRegistry 自管生命周期，
 * resume() 启用相机、pause()/release() 停用，务必配对调用避免耗电。
 */
public class ScanView extends FrameLayout {

    public interface Listener {
        /** 已解出条码文本（已做连续命中去重） */
        void onCode(String code);
    }

    /**
     * The listener is read in vote() and invoked through the main handler; with no listener set,
     * codes that pass the vote are dropped.
     */
    public void setOnCodeListener(Listener l) { this.listener = l; }

    private final PreviewView preview;
    private final MaskView mask;
    private final Host host = new Host();
    /**
     * Every listener and photo callback is posted through this handler, so it runs on the UI
     * thread whichever thread produced the result.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ProcessCameraProvider provider;
    private Camera camera;
    /**
     * Created lazily in bindCamera and reused across resume calls. It runs the analyzer, the ML
     * Kit listeners and the capture callbacks.
     */
    private ExecutorService exec;
    private Listener listener;

    // Read by the analysis thread too.
    private volatile boolean running;
    /**
     * Holds the user's torch intent so bindCamera can switch the torch back on after a rebind.
     */
    private boolean torchOn;

    private final BarcodeScanner scanner = BarcodeScanning.getClient();

    // ZXing 兜底：仅当 ML Kit 本帧未解出时才解一次
    private final MultiFormatReader zxReader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> zxHints = new EnumMap<>(DecodeHintType.class);

    // 连续命中：仅当同一串连扫 2 帧才回调，过滤误识
    private static final int VOTE_FRAMES = 2;
    /**
     * Guarded by this object's monitor; vote() runs on the analysis thread and pause() runs on the
     * caller's thread.
     */
    private String pendingCode = "";
    private int pendingHits = 0;

    // 与相框对齐的取景带（画面比例）：默认上沿 24%、下沿 44%
    private static final float ROI_TOP = 0.24F;
    private static final float ROI_BOTTOM = 0.44F;
    /**
     * These are fractions of the upright frame height, kept by setRoiBand within 0 <= top < bottom
     * <= 1.
     */
    private float roiTop = ROI_TOP;
    private float roiBottom = ROI_BOTTOM;

    public ScanView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        preview = new PreviewView(context);
        // COMPATIBLE renders the preview through a TextureView.
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // FILL_CENTER：等比缩放填满整个预览区（居中裁剪），不留黑边
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the preview, so it draws on top of it.
        mask = new MaskView(context);
        addView(mask, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // TRY_HARDER trades decode speed for accuracy, and POSSIBLE_FORMATS lets every ZXing
        // format be tried.
        zxHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        zxHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
    }

    public void setOverlayMask(boolean on) {
        // This only hides the drawing; both decoders still filter hits by the band.
        mask.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** 设定中央取景带占画面的高度比例，同步相框标线。 */
    public void setRoiBand(float topFrac, float bottomFrac) {
        // For example, (0.3, 0.5) is accepted, while (0.5, 0.5) or (-0.1, 0.4) is ignored silently
        // and the previous band stays.
        if (topFrac < 0F || bottomFrac > 1F || bottomFrac <= topFrac) return;
        roiTop = topFrac;
        roiBottom = bottomFrac;
        mask.setBand(topFrac, bottomFrac);
    }

    /** 页面可见时调用：绑定相机，开始扫码。 */
    public void resume() {
        // The guard makes a repeated resume a no-op. running is set before binding so the first
        // frames are not discarded by analyze().
        if (running) return;
        running = true;
        host.setState(Lifecycle.State.RESUMED);
        bindCamera();
    }

    /** 页面不可见或系统暂停时调用：停用相机、停扫（不销毁生命周期，可再 resume）。 */
    public void pause() {
        if (!running) return;
        running = false;
        synchronized (this) { pendingCode = ""; pendingHits = 0; }
        // At CREATED, CameraX stops the use cases bound to this owner. resume() unbinds and
        // rebinds them anyway.
        host.setState(Lifecycle.State.CREATED);   // 留在 CREATED，相机随 resume 再开
    }

    /** 彻底释放（DESTROYED）：关掉执行器与扫描器，不可再 resume。 */
    public void release() {
        running = false;
        // Exceptions are swallowed here and below so each later cleanup step still runs.
        try { host.setState(Lifecycle.State.DESTROYED); } catch (Throwable ignored) {}
        if (provider != null) {
            try { provider.unbindAll(); } catch (Throwable ignored) {}
        }
        // Nulling the executor also makes a later takePhoto report failure at once.
        if (exec != null) { exec.shutdownNow(); exec = null; }
        try { scanner.close(); } catch (Throwable ignored) {}
    }

    private void bindCamera() {
        if (exec == null) exec = Executors.newSingleThreadExecutor();
        // The listener runs on the main executor once the provider is ready, so all binding
        // happens on the main thread.
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getContext());
        future.addListener(() -> {
            try {
                provider = future.get();
                Preview prev = new Preview.Builder().build();
                prev.setSurfaceProvider(preview.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops new frames while one is still open. analyze() keeps each
                // proxy open until ZXing finishes, so at most one frame is in flight. 1280x720 is
                // only a target, which is why sizes are read from each proxy.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setTargetResolution(new android.util.Size(1280, 720))
                        .build();
                analysis.setAnalyzer(exec, this::analyze);

                // 先尝试同时绑定「连扫 + 可拍照」；机器不支持则退回仅连扫，保证能识别
                ImageCapture cap = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                // This clears bindings left by an earlier resume. Nulling the fields means a
                // failed bind leaves toggleTorch and takePhoto seeing no camera.
                provider.unbindAll();
                camera = null;
                imageCapture = null;
                try {
                    camera = provider.bindToLifecycle(host, CameraSelector.DEFAULT_BACK_CAMERA, prev, analysis, cap);
                    // imageCapture is set only when the three-use-case bind succeeded.
                    imageCapture = cap;
                } catch (Throwable useFallback) {
                    // In the fallback, imageCapture stays null, so takePhoto answers ("", false).
                    camera = provider.bindToLifecycle(host, CameraSelector.DEFAULT_BACK_CAMERA, prev, analysis);
                }
                // 相机重新绑定后手电被清除，按当前用户意图恢复
                if (torchOn && camera != null) camera.getCameraControl().enableTorch(true);
            } catch (Throwable ignored) {
                // 无相机 / 绑定失败：静默，不影响屏幕其余部分
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    // === 手电（连扫 / 拍照共用） ===
    public boolean toggleTorch() {
        boolean want = !torchOn;
        // With no camera bound, the torch intent is cleared and false is returned. For example,
        // torchOn false with a camera bound calls enableTorch(true) and returns true.
        if (camera == null) { torchOn = false; return false; }
        try { camera.getCameraControl().enableTorch(want); torchOn = want; }
        catch (Throwable t) { torchOn = false; }
        return torchOn;
    }
    public boolean isTorchOn() { return torchOn; }

    // === 拍照：把当前相机画面存成 JPEG，回调路径。不支持则回调空串 ===
    private ImageCapture imageCapture;
    /** @param savedPath 保存成功的内容 URI 字符串或文件路径（空=失败或不支持） */
    public interface PhotoListener { void onPhoto(String savedPath, boolean success); }

    public void takePhoto(final PhotoListener cb) {
        // Fields are copied to locals so a concurrent rebind or release cannot change them
        // mid-call.
        final ImageCapture ic = imageCapture;
        final ExecutorService ex = exec;
        if (ic == null || ex == null) { main.post(() -> cb.onPhoto("", false)); return; }
        try {
            ic.takePicture(ex, new ImageCapture.OnImageCapturedCallback() {
                @Override public void onCaptureSuccess(ImageProxy image) {
                    try {
                        // With OnImageCapturedCallback the image is JPEG, and plane 0 holds the
                        // whole compressed file.
                        java.nio.ByteBuffer buf = image.getPlanes()[0].getBuffer();
                        byte[] data = new byte[buf.remaining()];
                        buf.get(data);
                        final String path = saveJpeg(data);
                        main.post(() -> cb.onPhoto(path, !path.isEmpty()));
                    } catch (Throwable t) {
                        main.post(() -> cb.onPhoto("", false));
                    } finally {
                        // Always closed so the buffer goes back to CameraX, even if saving failed.
                        image.close();
                    }
                }
                @Override public void onError(ImageCaptureException exception) {
                    main.post(() -> cb.onPhoto("", false));
                }
            });
        } catch (Throwable t) {
            main.post(() -> cb.onPhoto("", false));
        }
    }

    /** 写入 JPEG：Android 10+ 用 MediaStore；更低版本或失败时存到应用图片目录。 */
    private String saveJpeg(byte[] data) {
        // Names have second precision, so two photos taken in the same second share a name; the
        // file path then adds a number, as MediaStore does.
        String name = "TT_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.CHINA)
                .format(new java.util.Date()) + ".jpg";
        Context ctx = getContext();
        // On Android 10 and later, the MediaStore is tried first; any exception falls through to
        // the file path below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.net.Uri uri = null;
            try {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // The entry is placed in a subfolder of the shared Pictures collection.
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/\u9752\u79be\u901f\u8fd0");
                uri = ctx.getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A null insert returns "" at once, without trying the file fallback.
                if (uri == null) return "";
                try (java.io.OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                    if (os == null) return "";
                    os.write(data); os.flush();
                }
                // On this branch the result is a content URI string, not a file path.
                return uri.toString();
            } catch (Throwable t) { /* 退到文件存储 */
                // The half-written entry is removed first.
                if (uri != null) try { ctx.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
            }
        }
        try {
            // This is the app-specific external directory; it is null when that storage is
            // unavailable.
            java.io.File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) return "";
            if (!dir.exists() && !dir.mkdirs()) return "";
            java.io.File f = new java.io.File(dir, name);
            // If name.jpg exists, name_1.jpg, name_2.jpg and so on are tried until a free name is
            // found.
            for (int i = 1; f.exists(); i++) f = new java.io.File(dir, name.replace(".jpg", "_" + i + ".jpg"));
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                fos.write(data); fos.flush();
            }
            return f.getAbsolutePath();
        } catch (Throwable t) { return ""; }
    }

    // === 逐帧分析：ML Kit 为主，同一帧纯 Java ZXing 兜底（ML Kit 漏识时补） ===
    private void analyze(ImageProxy imageProxy) {
        // After pause or release, frames are closed unread so CameraX can deliver newer ones.
        if (!running) { imageProxy.close(); return; }
        try {
            int rotation = imageProxy.getImageInfo().getRotationDegrees();
            InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), rotation);
            // The one-element array lets the success lambda record a hit that the completion
            // lambda reads.
            final boolean[] mlHit = new boolean[]{false};
            // The proxy stays open past this call because ZXing may read the same buffers; it is
            // closed in the completion listener.
            scanner.process(image)
                    .addOnSuccessListener(exec, codes -> {
                        String text = pickFromMlKit(codes, imageProxy, rotation);
                        if (text != null) { mlHit[0] = true; vote(text); }
                    })
                    .addOnCompleteListener(exec, task -> {
                        try {
                            // ML Kit 本帧没出结果时，用 ZXing 补一次
                            if (running && !mlHit[0]) {
                                String text = zxingFallback(imageProxy, rotation);
                                if (text != null) vote(text);
                            }
                        } finally { imageProxy.close(); }
                    });
        } catch (Throwable t) {
            // If process() throws synchronously, no listener will close the proxy, so it is closed
            // here.
            imageProxy.close();
        }
    }

    /** ML Kit 结果筛：取景带内、取最长文本。 */
    private String pickFromMlKit(List<Barcode> codes, ImageProxy proxy, int rotation) {
        // ML Kit reports boxes in upright-image coordinates. For example, an upright height of 720
        // with the default band gives 172.8 to 316.8: a box centered at y 250 passes, and one at
        // 400 is skipped.
        if (codes == null || codes.isEmpty()) return null;
        float[] band = bandOf(proxy, rotation);
        String best = null;
        for (Barcode c : codes) {
            Rect box = c.getBoundingBox();
            String v = c.getRawValue();
            if (box == null || v == null || v.trim().isEmpty()) continue;
            float cy = box.centerY();
            if (cy < band[0] || cy > band[1]) continue;
            // Among several codes in the band, the longest untrimmed value wins; on a tie, the
            // earlier one stays.
            if (best == null || v.length() > best.length()) best = v.trim();
        }
        return best;
    }

    // === ZXing 兜底：从同一帧的 Y 平面取亮度，按旋转角摆正后解码 ===
    /** 解码成功时返回文本（并已做取景带校验），否则 null；由调用方决定走 vote。 */
    private String zxingFallback(ImageProxy proxy, int rotation) {
        try {
            int w = proxy.getWidth(), h = proxy.getHeight();
            ImageProxy.PlaneProxy plane = proxy.getPlanes()[0];
            java.nio.ByteBuffer yBuf = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixStride = plane.getPixelStride();
            // Rewinding makes the read start at the plane's first byte regardless of earlier
            // reads.
            yBuf.rewind();
            byte[] luma = new byte[w * h];
            // This is the fast path when rows are tightly packed. Otherwise bytes are gathered
            // using the strides, and indices past the limit are skipped and left at zero.
            if (pixStride == 1 && rowStride == w) {
                yBuf.get(luma, 0, Math.min(yBuf.remaining(), luma.length));
            } else {
                int limit = yBuf.limit();
                for (int y = 0; y < h; y++) {
                    int row = y * rowStride;
                    for (int x = 0; x < w; x++) {
                        int idx = row + x * pixStride;
                        if (idx < 0 || idx >= limit) continue;
                        luma[y * w + x] = yBuf.get(idx);
                    }
                }
            }
            // 把亮度图按旋转角摆正（保持与 ML Kit 同一朝向），再解码
            byte[] aligned = rotateY(luma, w, h, rotation);
            // Dimensions swap for 90 and 270; a 1280x720 frame at 90 becomes 720 wide and 1280
            // tall.
            int dw = (rotation % 180 == 0) ? w : h;
            int dh = (rotation % 180 == 0) ? h : w;
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    aligned, dw, dh, 0, 0, dw, dh, false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            // The reader is shared across frames, so its state is reset before each decode.
            zxReader.reset();
            Result res = zxReader.decode(bmp, zxHints);
            if (res == null || res.getText() == null) return null;
            // 取景带校验：结果点未落在带内则忽略
            float top = dh * roiTop, bot = dh * roiBottom;
            ResultPoint[] pts = res.getResultPoints();
            // The average y of the non-null result points stands for the code's center. A result
            // with no points skips the band check.
            if (pts != null && pts.length > 0) {
                float sum = 0; int n = 0;
                for (ResultPoint p : pts) { if (p != null) { sum += p.getY(); n++; } }
                if (n > 0) {
                    float cy = sum / n;
                    if (cy < top || cy > bot) return null;
                }
            }
            String text = res.getText().trim();
            return text.isEmpty() ? null : text;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 取景带像素范围：按旋转角取摆正后图像的高度 */
    private float[] bandOf(ImageProxy proxy, int rotation) {
        // For 90 and 270, the upright image's height is the raw frame width. For example, a
        // 1280x720 proxy at 90 gives a span of 1280.
        float span = (rotation == 90 || rotation == 270) ? proxy.getWidth() : proxy.getHeight();
        return new float[]{span * roiTop, span * roiBottom};
    }

    /** 按 rotation 把 Y 平面顺时针旋转，使图像朝向与 ML Kit(setRotationDegrees) 一致。 */
    private static byte[] rotateY(byte[] src, int w, int h, int rotation) {
        // This normalizes negative angles, so -90 becomes 270.
        int r = ((rotation % 360) + 360) % 360;
        if (r == 0) return src;
        int dw = (r % 180 == 0) ? w : h, dh = (r % 180 == 0) ? h : w;
        byte[] out = new byte[dw * dh];
        if (r == 90) {
            // Source (x, y) goes to row x, column h-1-y of an h-wide output. With w=2 and h=3, the
            // top-left byte lands at index 2, the top-right corner.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out[x * h + (h - 1 - y)] = src[y * w + x];
        } else if (r == 180) {
            // A 180-degree turn is the whole array read backwards.
            for (int i = 0; i < out.length; i++) out[i] = src[w * h - 1 - i];
        } else { // 270
            // Source (x, y) goes to row w-1-x, column y.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out[(w - 1 - x) * h + y] = src[y * w + x];
        }
        return out;
    }

    /**
     * Synchronized because pause() clears the same fields from another thread. "A","A" fires A;
     * "A","B","B" fires B once.
     */
    private synchronized void vote(String value) {
        if (value.equals(pendingCode)) pendingHits++;
        else { pendingCode = value; pendingHits = 1; }
        if (pendingHits < VOTE_FRAMES) return;
        // 达标后清零，避免同一码被连扫重复回调
        pendingCode = ""; pendingHits = 0;
        // The listener is copied once so the posted call uses the listener seen at vote time.
        final Listener l = listener;
        if (l == null) return;
        main.post(() -> l.onCode(value));
    }

    /** 自管生命周期：CREATED↔RESUMED 切换相机启停。 */
    private static final class Host implements LifecycleOwner {
        private final LifecycleRegistry reg = new LifecycleRegistry(this);
        /**
         * It starts at CREATED, so the camera stays stopped until resume sets RESUMED.
         */
        Host() { reg.setCurrentState(Lifecycle.State.CREATED); }
        @Override public Lifecycle getLifecycle() { return reg; }
        void setState(Lifecycle.State s) { reg.setCurrentState(s); }
    }

    /** 遮罩：上下半透明暗带 + 中央取景框，与相框对齐。 */
    private static final class MaskView extends View {
        private final Paint dark = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float inset;
        /**
         * These default to ScanView's band constants, so the mask matches the filters before any
         * setRoiBand.
         */
        private float bandTop = ROI_TOP, bandBottom = ROI_BOTTOM;

        MaskView(Context c) {
            super(c);
            // This is translucent black, dimming the preview above and below the band.
            dark.setColor(0x66000000);
            line.setColor(Ui.RED);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dp(c, 2));
            inset = Ui.dp(c, 20);
        }

        void setBand(float t, float b) {
            bandTop = t; bandBottom = b; invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // The band fractions are applied to this view's own height in pixels.
            float top = h * bandTop, bottom = h * bandBottom;
            canvas.drawRect(0, 0, w, top, dark);
            canvas.drawRect(0, bottom, w, h, dark);
            // Only the outline is stroked, inset horizontally, between the two dark bands.
            canvas.drawRect(inset, top, w - inset, bottom, line);
        }
    }
}
