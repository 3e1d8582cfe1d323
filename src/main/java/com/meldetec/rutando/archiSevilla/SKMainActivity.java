package com.meldetec.rutando.archiSevilla;

import app.imageviewer.MainActivity;

/**
 * Subclass used only as the activity type for this app.
 */
public class SKMainActivity extends MainActivity {
}
