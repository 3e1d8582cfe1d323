package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.bitmap.ToneHelper;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * start must return true before any surface callback runs, since the callbacks use the camera
 * source that start builds.
 */
public final class BarcodeScanner {
    private final ScanPresenter presenter;

    public final ScanPresenter getPresenter() {
        return presenter;
    }

    private BarcodeDetector detector;
    private CameraSource cameraSource;
    private final SurfaceHolder.Callback holderCallback;
    private final Detector.Processor<Barcode> detectionProcessor;

    public BarcodeScanner(ScanPresenter presenter) {
        this.presenter = presenter;
        this.holderCallback = new SurfaceHolder.Callback() {
            // Keeps the camera from starting twice when both surfaceCreated and surfaceChanged
            // fire.
            private boolean started;

            @SuppressLint(value = {"MissingPermission"})
            private final void startCamera(SurfaceHolder surfaceHolder) {
                // Set before trying, so a failed start is not retried on later callbacks for the
                // same surface; the failure goes to onError.
                started = true;
                try {
                    //noinspection ConstantConditions
                    cameraSource.start(surfaceHolder);
                    //noinspection ConstantConditions
                    Size previewSize = cameraSource.getPreviewSize();
                    getPresenter().onCameraSizeChanged(previewSize.getWidth(), previewSize.getHeight());
                } catch (Exception exception) {
                    getPresenter().onError();
                }
            }

            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                if (!started) {
                    startCamera(surfaceHolder);
                }
            }

            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (!started) {
                    startCamera(surfaceHolder);
                }
            }

            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (started) {
                    //noinspection ConstantConditions
                    cameraSource.stop();
                    started = false;
                }
            }

        };

        this.detectionProcessor = new Detector.Processor<Barcode>() {
            // Set by the first reported code: frames keep arriving on the detector thread until
            // the camera stops, and the code is reported once.
            private boolean reported;

            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first detected barcode carrying a url is reported, with a beep, on the
                // main thread; codes without one are ignored.
                if (!reported && detections != null && detections.getDetectedItems().size() != 0) {
                    SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                    if (qrCodes.size() > 0) {
                        int size = qrCodes.size();
                        for (int i = 0; i < size; i++) {
                            Barcode currentCode = qrCodes.valueAt(i);
                            if (currentCode.url != null) {
                                reported = true;
                                ToneHelper.beeper.beep();
                                String url = currentCode.url.url;
                                new Handler(Looper.getMainLooper()).post(() -> presenter.onBarcodeDetected(url));
                                return;
                            }
                        }
                    }
                }
            }
        };
    }

    public boolean start(Context context, SurfaceView surfaceView) {
        this.detector = new BarcodeDetector.Builder(context).setBarcodeFormats(256).build();
        // When the detector is not operational, no camera or surface callback is set up and false
        // is returned.
        boolean operational = detector.isOperational();
        if (operational) {
            this.cameraSource = new CameraSource.Builder(context, detector).setFacing(0).setAutoFocusEnabled(true).build();
            // The callback is added only after the camera source exists, because the callbacks
            // start it.
            surfaceView.getHolder().addCallback(holderCallback);
            detector.setProcessor(detectionProcessor);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Frees the camera and the detector that start built; the scanner is not used afterwards.
     */
    public void release() {
        // The camera source releases its detector with it.
        if (cameraSource != null) {
            cameraSource.release();
        } else if (detector != null) {
            detector.release();
        }
    }

}
