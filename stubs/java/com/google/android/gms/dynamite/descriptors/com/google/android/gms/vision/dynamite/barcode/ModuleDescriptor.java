package com.google.android.gms.dynamite.descriptors.com.google.android.gms.vision.dynamite.barcode;

/**
 * Stand-in: names the barcode module of Play services' vision library as a module shipped with the
 * app, so that DynamiteModule loads ChimeraNativeBarcodeDetectorCreator from the test classpath.
 */
public final class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.vision.dynamite.barcode";
    public static final int MODULE_VERSION = 1;
}
