package app.scan;

/**
 * View of a QR scanner that will receive updates from a presenter
 */
public interface QrScannerView {


    /**
     * Called when some error happens
     */
    void onError();

    /**
     * Called whenever a barcode was detected
     */
    void onBarcodeDetected(String barcode);

    /**
     * Called when no scanner is available
     */
    void onScannerUnavailable();


    /**
     * Called whenever the camera preview size is reported
     */
    void onCameraSizeChanged(int cameraWidth, int cameraHeight);
}
