/*
 * App-specific gallery activity that inherits all behavior unchanged.
 */
package com.meldetec.rutando.archiSevilla;

import app.imageviewer.GalleryActivity;

public class SKGalleryActivity extends GalleryActivity {
}
