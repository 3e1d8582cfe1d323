/*
 * App-specific help activity that inherits all behavior unchanged.
 */
package com.meldetec.rutando.archiSevilla;

import app.imageviewer.HelpActivity;

public class SKHelpActivity extends HelpActivity {
}
