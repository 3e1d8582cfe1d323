package com.google.android.gms.vision.barcode;

import android.os.Binder;
import android.os.Parcel;

/**
 * Stand-in for the barcode module that Play services' vision library loads from the Play services
 * APK on a phone; these machines have neither Play services nor a camera. It speaks the module's
 * binder protocol (INativeBarcodeDetectorCreator, INativeBarcodeDetector) and finds in each camera
 * frame the codes that the test has put in front of the camera ({@link #inView}); it decodes no
 * image.
 */
public final class ChimeraNativeBarcodeDetectorCreator extends Binder {

    /** The codes in front of the camera. */
    public static volatile Barcode[] inView = new Barcode[0];

    /** How many detectors the library has released. */
    public static volatile int released;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // 1: newBarcodeDetector(context, options)
        data.enforceInterface("com.google.android.gms.vision.barcode.internal.client.INativeBarcodeDetectorCreator");
        reply.writeNoException();
        // The options are not read: every detector finds the codes in view, whatever formats were
        // asked for, unlike the real module.
        reply.writeStrongBinder(new Detector());
        return true;
    }

    private static final class Detector extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // 1: detect in a grey image, 2: detect in a bitmap, 3: release
            data.enforceInterface("com.google.android.gms.vision.barcode.internal.client.INativeBarcodeDetector");
            reply.writeNoException();
            if (code == 3) {
                released++;
            } else {
                reply.writeTypedArray(inView, 0);
            }
            return true;
        }
    }
}
