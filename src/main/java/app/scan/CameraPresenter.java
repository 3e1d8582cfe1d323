/*
 * Relays events from a BarcodeScanner to a QrScannerView until detach clears the view.
 */
package app.scan;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Forwards scanner events to the view; detach frees the camera and detector and drops later
 * events.
 */
public final class CameraPresenter implements ScanPresenter {

    private final BarcodeScanner scanner;
    private QrScannerView view;

    public CameraPresenter(QrScannerView view) {
        this.view = view;
        // The scanner reports errors, detections and preview sizes back through this presenter.
        this.scanner = new BarcodeScanner(this);
    }

    public void onError() {
        if (view != null) {
            view.onError();
        }
    }

    public void onBarcodeDetected(String qrCode) {
        if (view != null) {
            view.onBarcodeDetected(qrCode);
        }
    }

    public void onCameraSizeChanged(int cameraWidth, int cameraHeight) {
        if (view != null) {
            view.onCameraSizeChanged(cameraWidth,
                    cameraHeight);
        }
    }

    public void detach() {
        // Clearing the view before release makes events that arrive during or after release be
        // ignored.
        view = null;
        scanner.release();
    }

    public void attach(Context context, SurfaceView surfaceView) {
        // start returns false when the barcode detector is not operational, and the view is then
        // told the scanner is unavailable.
        if (!scanner.start(context, surfaceView)) {
            if (view != null) {
                view.onScannerUnavailable();
            }
        }
    }
}
