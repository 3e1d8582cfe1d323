package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.ChimeraNativeBarcodeDetectorCreator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The scan through app/scan: the camera's frames go to Play services' barcode detector, whose
 * module (a stand-in) finds the codes put in front of the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class BarcodeScannerTest {

    /** Puts a code in front of the camera and has the camera take frames until one is processed. */
    public static void showToCamera(Barcode... codes) throws InterruptedException {
        // Static: the codes stay in view for every later frame until the next call replaces them.
        ChimeraNativeBarcodeDetectorCreator.inView = codes;
        ShadowCamera camera = shadowOf(CameraShadow.opened);
        List<byte[]> buffers = camera.getAddedCallbackBuffers();
        // The frame thread gives a buffer back to the camera when it has processed its frame.
        int given = buffers.size();
        camera.invokePreviewCallback(buffers.get(0));
        for (int i = 0; i < 500 && buffers.size() == given; i++) {
            Thread.sleep(10);
        }
    }

    /** A QR code as the detector reports it. */
    public static Barcode code(String text, boolean url) {
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = text;
        code.displayValue = text;
        // Only a code with a UrlBookmark is treated as a url. The plain text code below is never
        // reported.
        code.url = url ? new Barcode.UrlBookmark("", text) : null;
        return code;
    }

    /** Makes the phone's back camera and shows the surface the preview goes to. */
    public static void showSurface(SurfaceView surface) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing before the surface callbacks run, so the presenter
        // has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // The callbacks the presenter put on the holder get surfaceCreated here, as they would
        // once a real surface is ready.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    @Test
    public void aUrlCodeBeepsAndIsReportedOnceOnTheMainThread() throws Exception {
        List<String> seen = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        QrScannerView view = new QrScannerView() {
            public void onError() { seen.add("error"); }
            public void onBarcodeDetected(String barcode) { seen.add(barcode); }
            public void onScannerUnavailable() { seen.add("unavailable"); }
            public void onCameraSizeChanged(int w, int h) { sizes.add(w); sizes.add(h); }
        };
        Context context = RuntimeEnvironment.getApplication();
        SurfaceView surface = new SurfaceView(context);
        CameraPresenter presenter = new CameraPresenter(view);
        presenter.attach(context, surface);
        showSurface(surface);
        // The preview size is reported once, as a width and height pair, both positive.
        assertEquals(2, sizes.size());
        assertTrue(sizes.get(0) > 0 && sizes.get(1) > 0);

        int tones = ShadowToneGenerator.getPlayedTones().size();
        // The url appears in two frames, with a plain code beside it in the first. It must still
        // give a single report and a single tone.
        showToCamera(code("plain text", false), code("https://example.org/g?poi=12", true));
        showToCamera(code("https://example.org/g?poi=12", true));
        // Nothing is reported from the detector thread; the main thread gets the code once.
        assertTrue(seen.isEmpty());
        // The report is posted to the main looper, so it only arrives once the looper is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("https://example.org/g?poi=12"), seen);
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());

        // Detach must release both the camera and the detector, the detector exactly once.
        int released = ChimeraNativeBarcodeDetectorCreator.released;
        presenter.detach();
        assertTrue(shadowOf(CameraShadow.opened).isReleased());
        assertEquals(released + 1, ChimeraNativeBarcodeDetectorCreator.released);
    }
}
