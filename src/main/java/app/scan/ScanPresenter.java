package app.scan;

/**
 * Receives camera start, detection and failure events from BarcodeScanner.
 */
public interface ScanPresenter {

    /**
     * Called whenever some error happened
     */
    void onError();

    /**
     * Called whenever a barcode was detected
     */
    void onBarcodeDetected(String barcode);

    /**
     * Called whenever the preview size of the camera is reported
     */
    void onCameraSizeChanged(int cameraWidth, int cameraHeight);
}
