package com.meldetec.library.extensions.arrows;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import ar.ArSensor;

/**
 * STAND-IN for the panorama's cube-face (skybox) drawing. It keeps the six faces (front, right,
 * back, left, top, bottom), uploads each as a GL texture and binds them with the renderer's program
 * 0, but draws no cube geometry: the hosts this project runs on (Robolectric) have no GL to show
 * it. The face textures are real, and so is the camera
 * state it is handed.
 */
class OverlayRenderer {
    private final int[] faceTextures = new int[6];
    private boolean ready;

    /**
     * Uploads a decoded face at once, since the caller hands the same bitmap on to the next
     * decode. A null bitmap empties the face.
     */
    void putBitmap(Bitmap bitmap, int face) {
        if (face < 0 || face >= faceTextures.length) {
            return;
        }
        if (bitmap == null) {
            if (faceTextures[face] != 0) {
                // Only an id other than 0 is deleted, since 0 names no texture.
                GLES20.glDeleteTextures(1, new int[]{faceTextures[face]}, 0);
            }
            faceTextures[face] = 0;
            return;
        }
        // One texture per face, generated once and refilled by later puts.
        if (faceTextures[face] == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            faceTextures[face] = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceTextures[face]);
        // Uploads now: texImage2D copies the pixels into the texture, so the caller may reuse the
        // bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * A new GL context drops every texture, so the faces must be put again.
     */
    void init() {
        for (int i = 0; i < faceTextures.length; i++) {
            // The old ids belong to the lost context. They are zeroed without deleting, so
            // putBitmap generates new ones.
            faceTextures[i] = 0;
        }
        ready = true;
    }

    /**
     * Binds each loaded face for the camera of the frame; the cube itself is not drawn.
     */
    void draw(ArSensor sensor, MarkerGLRenderer renderer) {
        // Nothing is bound until init has run on a GL context.
        if (!ready) {
            return;
        }
        renderer.useProgram(0);
        renderer.uploadMatrix(renderer.getMatrix(0));
        for (int face = 0; face < faceTextures.length; face++) {
            if (faceTextures[face] != 0) {
                renderer.bindTexture(faceTextures[face]);
            }
        }
    }
}
