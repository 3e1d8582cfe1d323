/*
 * Draws a list of AR items as textured quads with OpenGL ES 2.0 and tests screen points against
 * the same per-item transform. updateViewSize builds the shape vertex array from the view's aspect
 * ratio and marks it dirty. drawArrows uploads that array to the GL buffer on the next frame,
 * caches the frame's rotation and tilt, and draws every item. Labels are painted with a Canvas
 * into one reusable power-of-two bitmap, then uploaded per item by the renderer. initBuffers must
 * run on the GL thread before drawing so that buffer ids exist, and loadTextures fills the texture
 * slots and sizes the extra quads.
 */
package com.meldetec.library.extensions.arrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;

import app.bitmap.BitmapLoaderListener;
import app.geometry.LogConstants;
import app.texture.GLTextureCache;
import app.texture.MatrixUtils;
import app.texture.TextureEntry;

import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.List;

public class ArrowRuler {
    private Canvas canvas;
    private float centerX;
    private float centerY;
    /**
     * Fractions of the power-of-two texture covered by the painted label area, passed as the atlas
     * rectangle so sampling stops at the painted area.
     */
    private float textureScaleU;
    private float textureScaleV;
    private float density;
    private float displayScale;
    /**
     * Height of texture slot 0 in view-width units, or 1 when that slot is empty; it sets the
     * height of the second text quad.
     */
    private float labelOffset;
    private float labelOffsetFactor;
    private BitmapLoaderListener bitmapCache;
    /**
     * Holds eight x,y,z vertices: the first four use slot 1's half-width and the last four use
     * slot 0's half-width.
     */
    private FloatBuffer textVertexBuffer;
    private float viewHeight;
    private float viewWidth;
    /**
     * Kept apart from modelMatrix and mvpMatrix so that isHit never overwrites the matrices
     * drawArrow writes.
     */
    private float[] hitMvpMatrix;
    private float[] hitModelMatrix;
    private float[] mvpMatrix;
    private float[] modelMatrix;
    /**
     * Set once per frame in drawArrows and read by both drawArrow and isHit, so a hit test uses
     * the angles of the last drawn frame.
     */
    private float rotationCos;
    private float rotationSin;
    private float tiltCos;
    private float tiltSin;
    private Bitmap textBitmap;
    private TextureEntry[] arrowTextures;
    private Paint fillPaint;
    private float[] textVertexArray;
    private float positionZ;
    private RectF hitBox;
    private Rect textureBounds;
    private Paint textPaint;
    private Rect textBounds;
    private int shapeBufferId;
    private int textBufferId;
    /**
     * buffersReady is set by initBuffers. buffersDirty is set by updateViewSize so that the GL
     * upload happens later, inside drawArrows.
     */
    private boolean buffersReady;
    private boolean buffersDirty;
    /**
     * Static, so it is shared by every instance: the latest updateViewSize call from any instance
     * replaces it.
     */
    private static FloatBuffer sharedVertexBuffer;

    /**
     * Text size is left unset here, so canvas stays null and no label is painted until
     * updateTextSize sees a positive width.
     */
    public ArrowRuler(float density) {
        this.mvpMatrix = new float[16];
        this.modelMatrix = new float[16];
        this.hitMvpMatrix = new float[16];
        this.hitModelMatrix = new float[16];
        float[] vertices = new float[24];
        vertices[0] = 0.0f;
        vertices[1] = 0.0f;
        vertices[2] = 0.0f;
        vertices[3] = 0.0f;
        vertices[4] = 0.0f;
        vertices[5] = 0.0f;
        vertices[6] = 0.0f;
        vertices[7] = 0.0f;
        vertices[8] = 0.0f;
        vertices[9] = 0.0f;
        vertices[10] = 0.0f;
        vertices[11] = 0.0f;
        vertices[12] = 0.0f;
        vertices[13] = 0.0f;
        vertices[14] = 0.0f;
        vertices[15] = 0.0f;
        vertices[16] = 0.0f;
        vertices[17] = 0.0f;
        vertices[18] = 0.0f;
        vertices[19] = 0.0f;
        vertices[20] = 0.0f;
        vertices[21] = 0.0f;
        vertices[22] = 0.0f;
        vertices[23] = 0.0f;
        this.textVertexArray = vertices;
        this.textVertexBuffer = MatrixUtils.createBuffer(vertices);
        this.arrowTextures = new TextureEntry[6];
        int i = 0;
        while (i < this.arrowTextures.length) {
            this.arrowTextures[i] = null;
            ++i;
        }
        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(0);
        // The CLEAR mode makes drawRect erase pixels to transparent instead of painting colour 0
        // over them.
        this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.textureBounds = new Rect(0, 0, 0, 0);
        this.textBounds = new Rect();
        this.hitBox = new RectF();
        this.textPaint = new Paint();
        this.textPaint.setColor(-1);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.buffersReady = false;
        this.viewWidth = 0.0f;
        this.viewHeight = 0.0f;
        this.textBitmap = null;
        this.density = density;
        // Default reference text size, for example 24 for density 2.
        this.displayScale = density * 12.0f;
        this.labelOffsetFactor = 0.6666667f;
        this.buffersDirty = false;
    }

    /**
     * Canvas is nulled first so drawText stops painting; the bitmap goes back to the cache when
     * one is set.
     */
    private void releaseBitmap() {
        this.canvas = null;
        if (this.textBitmap != null) {
            if (this.bitmapCache != null) {
                this.bitmapCache.recycle(this.textBitmap);
            }
            this.textBitmap = null;
        }
    }

    /**
     * Because updateTextSize sets the text size to displayScale*viewWidth/50, this reduces to
     * density*viewWidth by 0.48 of that. For example, density 2 and width 300 give 600x288, a
     * 1024x512 texture, scaleU 0.586 and scaleV 0.5625.
     */
    private void rebuildTextBitmap() {
        float bitmapWidth = (this.density * this.textPaint.getTextSize() / this.displayScale) * 50.0f;
        float bitmapHeight = (this.density * this.textPaint.getTextSize() / this.displayScale) * 24.0f;
        // Texture dimensions are rounded up to the next power of two
        this.textureBounds.set(0, 0, 1 << ((int) Math.ceil(Math.log(bitmapWidth) * LogConstants.LOG2_FACTOR)), 1 << ((int) Math.ceil(Math.log(bitmapHeight) * LogConstants.LOG2_FACTOR)));
        // Fraction of the texture actually covered by the label
        this.textureScaleU = bitmapWidth / this.textureBounds.width();
        this.textureScaleV = bitmapHeight / this.textureBounds.height();
        // The text anchor is the centre of the painted area, not of the whole texture, matching an
        // atlas rectangle that starts at 0,0.
        this.centerX = bitmapWidth * 0.5f;
        this.centerY = bitmapHeight * 0.5f;
        if (this.bitmapCache != null) {
            this.textBitmap = this.bitmapCache.createBitmap(this.textureBounds.width(), this.textureBounds.height());
        } else {
            // ARGB_8888 keeps an alpha channel, so cleared pixels stay transparent around the
            // text.
            this.textBitmap = Bitmap.createBitmap(this.textureBounds.width(), this.textureBounds.height(), Bitmap.Config.ARGB_8888);
        }
        this.canvas = new Canvas(this.textBitmap);
    }

    /**
     * Translates to the item (x horizontal, offsetZ-positionZ vertical, -y depth), rotates there,
     * then lifts by baseScale*(scaleLimit-0.5) and scales. For example, scaleLimit 1 and baseScale
     * 2 lift the quad by 1 unit; scaleLimit 0.5 gives no lift.
     */
    private void drawArrow(ARItem item, MarkerGLRenderer renderer) {
        float alignment = item.scaleLimit - 0.5f;
        MatrixUtils.identity(this.modelMatrix);
        MatrixUtils.translate(this.modelMatrix, item.screenPoint.x, item.offsetZ - this.positionZ, -item.screenPoint.y);
        MatrixUtils.rotateZ(this.modelMatrix, this.rotationCos, this.rotationSin);
        MatrixUtils.rotateX(this.modelMatrix, this.tiltCos, this.tiltSin);
        MatrixUtils.translate(this.modelMatrix, 0.0f, item.baseScale * alignment, 0.0f);
        MatrixUtils.scale(this.modelMatrix, item.baseScale, item.baseScale, 1.0f);
        MatrixUtils.multiply(renderer.getMatrix(0), this.modelMatrix, this.mvpMatrix);
        renderer.uploadMatrix(this.mvpMatrix);
        // Totem items first get two quads from the text buffer, then the shape and label are drawn
        // after them.
        if (item.totem) {
            // With alignment 0.5, labelOffset 0.2 and factor 2/3, positionY is about 0.367.
            uploadTextVertices(alignment - this.labelOffset * this.labelOffsetFactor);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.textBufferId);
            if (renderer.bindDrawable(item.isSelected() ? this.arrowTextures[5] : this.arrowTextures[1])) {
                // Byte offset 0 selects vertices 0 to 3, which span from y 0 down to -positionY.
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
            if (renderer.bindDrawable(item.isSelected() ? this.arrowTextures[4] : this.arrowTextures[0])) {
                // Byte offset 48 selects vertices 4 to 7, which span labelOffset further down from
                // -positionY.
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 12 * 4);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
            // Rebinds the shape buffer so the following attribute pointers address the shared
            // shape array again.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.shapeBufferId);
        }
        // Offset 0 in the shape buffer is vertices 0 to 3, which span from topEdge to bottomEdge.
        if (renderer.bindDrawable(item.isSelected() ? item.fichaImage : item.totemImage)) {
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }
        if (item.text) {
            // When updateLabel returns false, the texture uploaded earlier is reused.
            if (item.updateLabel()) {
                drawText(item, renderer);
            } else {
                renderer.bindTexture(item.labelTextureId);
            }
            renderer.setAtlasRect(0.0f, 0.0f, this.textureScaleU, this.textureScaleV);
            // Float offset 42 is vertex 14; vertices 14 to 17 span from bottomEdge to 0.26 times
            // the aspect ratio.
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 42 * 4);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }
    }

    /**
     * For example, displayScale 24 and width 100 give size 48. The bitmap is rebuilt only when the
     * size moves by more than 0.1, and widths of zero or less are ignored.
     */
    private synchronized void updateTextSize(float viewWidth) {
        if (viewWidth > 0.0f) {
            float newSize = this.displayScale * (viewWidth / 50.0f);
            if (Math.abs(this.textPaint.getTextSize() - newSize) > 0.1) {
                this.textPaint.setTextSize(newSize);
                releaseBitmap();
                rebuildTextBitmap();
            }
        }
    }

    /**
     * Each label is painted into the same shared bitmap and uploaded at once, so items must be
     * drawn one after another.
     */
    private synchronized void drawText(ARItem item, MarkerGLRenderer renderer) {
        // Canvas is null until a positive view width has triggered rebuildTextBitmap. Until then
        // no label is drawn and labelTextureId is left unchanged.
        if (this.canvas != null) {
            // Erases the whole texture, including the area outside the label, so no earlier label
            // shows through.
            this.canvas.drawRect(this.textureBounds, this.fillPaint);
            this.textPaint.getTextBounds(item.label, 0, item.label.length(), this.textBounds);
            // The baseline is moved down by half the text height to centre it; for example,
            // centerY 24 and a height of 20 give a baseline of 34.
            this.canvas.drawText(item.label, this.centerX, this.centerY + this.textBounds.height() * 0.5f, this.textPaint);
            // Returns the texture id to use next time. Passing the old id may let the renderer
            // reuse that texture.
            item.labelTextureId = renderer.bindBitmap(this.textBitmap, item.labelTextureId);
        }
    }

    /**
     * Only the y values change; indices 1 and 4 stay 0, so the first quad starts at the arrow
     * origin. With positionY 0.367 and labelOffset 0.2, the second quad spans -0.367 to -0.567.
     */
    private void uploadTextVertices(float positionY) {
        this.textVertexArray[7] = -positionY;
        this.textVertexArray[10] = -positionY;
        this.textVertexArray[13] = -positionY;
        this.textVertexArray[16] = -positionY;
        this.textVertexArray[19] = -this.labelOffset - positionY;
        this.textVertexArray[22] = -this.labelOffset - positionY;
        // put advances the position, so it is reset to 0 before GL reads the buffer.
        this.textVertexBuffer.put(this.textVertexArray).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.textBufferId);
        // DYNAMIC_DRAW because this buffer is rewritten for each totem item on every frame.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.textVertexBuffer.capacity() * 4, this.textVertexBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Does nothing until initBuffers has made the ids and updateViewSize has built the shape
     * array; whichever of the two runs last can upload it.
     */
    private void uploadBuffers() {
        if (this.buffersReady && sharedVertexBuffer != null) {
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.shapeBufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sharedVertexBuffer.capacity() * 4, sharedVertexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * An id of 0 means no texture. Resetting it prevents a second delete and makes the next label
     * upload start fresh.
     */
    public void releaseTexture(ARItem item, MarkerGLRenderer renderer) {
        if (item.labelTextureId != 0) {
            renderer.deleteTexture(item.labelTextureId);
            item.labelTextureId = 0;
        }
    }

    public float getReferenceTextSize() {
        return this.displayScale;
    }

    public Typeface getTypeface() {
        return this.textPaint.getTypeface();
    }

    /**
     * Rebuilds drawArrow's transform, then projects two opposite corners of hitBox, which is 10
     * percent larger than the body quad. The test uses the screen box that these two corners span.
     */
    public boolean isHit(ARItem item, float screenX, float screenY, MarkerGLRenderer renderer) {
        float alignment = item.scaleLimit - 0.5f;
        MatrixUtils.identity(this.hitModelMatrix);
        MatrixUtils.translate(this.hitModelMatrix, item.screenPoint.x, item.offsetZ - this.positionZ, -item.screenPoint.y);
        MatrixUtils.rotateZ(this.hitModelMatrix, this.rotationCos, this.rotationSin);
        MatrixUtils.rotateX(this.hitModelMatrix, this.tiltCos, this.tiltSin);
        MatrixUtils.translate(this.hitModelMatrix, 0.0f, alignment * item.baseScale, 0.0f);
        MatrixUtils.scale(this.hitModelMatrix, item.baseScale, item.baseScale, 1.0f);
        MatrixUtils.multiply(renderer.getMatrix(0), this.hitModelMatrix, this.hitMvpMatrix);
        // The w component of 1 makes transformPoint treat this as a point; z and w stay set for
        // the second corner.
        float[] vector = new float[0x4];
        vector[0] = this.hitBox.right;
        vector[1] = this.hitBox.bottom;
        vector[2] = 0.0f;
        vector[3] = 1.0f;
        PointF screenPoint = MatrixUtils.transformPoint(vector, this.hitMvpMatrix);
        vector[0] = this.hitBox.left;
        vector[1] = this.hitBox.top;
        PointF corner = MatrixUtils.transformPoint(vector, this.hitMvpMatrix);
        // The projected corners may be in either order on each axis
        if (corner.x < screenPoint.x) {
            // For example, with corners at x 0.2 and 0.6, screenX must lie in [0.2, 0.6]. The else
            // branch takes the swapped case, with corner.x 0.6 and screenPoint.x 0.2.
            if (corner.x <= screenX && screenPoint.x >= screenX && (corner.y < screenPoint.y ? corner.y <= screenY && screenPoint.y >= screenY : corner.y >= screenY && screenPoint.y <= screenY)) {
                return true;
            }
        } else if (corner.x >= screenX && screenPoint.x <= screenX && (corner.y < screenPoint.y ? corner.y <= screenY && screenPoint.y >= screenY : corner.y >= screenY && screenPoint.y <= screenY)) {
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Returns the label bitmap to the cache if the object is collected without release being
        // called.
        this.release();
        super.finalize();
    }

    public void loadTextures(GLTextureCache textureCache) {
        this.arrowTextures[0] = textureCache.getEntry("ra_final");
        this.arrowTextures[1] = textureCache.getEntry("ra_base_textos");
        this.arrowTextures[3] = textureCache.getEntry("ra_flecha_abj");
        this.arrowTextures[2] = textureCache.getEntry("ra_flecha_arr");
        this.arrowTextures[4] = textureCache.getEntry("ra_final_selec");
        this.arrowTextures[5] = textureCache.getEntry("ra_base_textos_selec");
        // Uses the current viewWidth; updateViewSize does not call this again, so the quad sizes
        // follow the width known at load time.
        updateLabelOffsets(this.viewWidth);
    }

    /**
     * Needs a current GL context; the shape array is uploaded at once if updateViewSize has
     * already built it.
     */
    public void initBuffers() {
        this.buffersReady = true;
        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        this.shapeBufferId = buffers[0];
        this.textBufferId = buffers[1];
        this.uploadBuffers();
    }

    public void release() {
        this.releaseBitmap();
    }

    public void drawArrows(List<ARItem> arrows, MarkerGLRenderer renderer) {
        // The flag is read without the lock and cleared under it together with the upload, pairing
        // with the synchronized write in updateViewSize.
        if (this.buffersDirty) {
            synchronized (this) {
                this.uploadBuffers();
                this.buffersDirty = false;
            }
        }
        // Rotation is negated before taking cos and sin. The cached values are used by drawArrow
        // for every item and by later isHit calls.
        double angle = (-(double) renderer.getRotation());
        this.rotationCos = (float) Math.cos(angle);
        this.rotationSin = (float) Math.sin(angle);
        double tiltAngle = renderer.getTilt();
        this.tiltCos = (float) Math.cos(tiltAngle);
        this.tiltSin = (float) Math.sin(tiltAngle);
        renderer.useProgram(1);
        // Attribute 0 carries positions with a stride of 3 floats; drawArrow moves only the offset
        // or the bound buffer.
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.shapeBufferId);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        // Blending is enabled only for the arrow pass.
        GLES20.glEnable(GLES20.GL_BLEND);
        Iterator<ARItem> iterator = arrows.iterator();
        while (iterator.hasNext()) {
            ARItem item = iterator.next();
            this.drawArrow(item, renderer);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void setBaseOffset(float offset) {
        // Subtracted from each item's offsetZ on the vertical axis in both drawing and hit
        // testing.
        this.positionZ = offset;
    }

    public void setBitmapCache(BitmapLoaderListener bitmapLoaderListener) {
        this.bitmapCache = bitmapLoaderListener;
    }

    /**
     * Changes the reference size and rescales the text at once; the label bitmap size depends only
     * on density and width, so a rebuild only resizes the font.
     */
    public void setReferenceTextSize(float textSize) {
        this.displayScale = textSize;
        this.updateTextSize(this.viewWidth);
    }

    /**
     * Recomputes only when the size changes. For example, a 400x600 view gives aspect 1.5, edges
     * at ±0.75, a hitBox of ±0.55 by ±0.825 and a label top of 0.39. Pixel sizes 44 and 128 are
     * turned into view-width units.
     */
    protected void updateViewSize(float width, float height) {
        if (this.viewHeight != height || this.viewWidth != width) {
            this.viewHeight = height;
            this.viewWidth = width;
            float aspectRatio = this.viewHeight / this.viewWidth;
            float topEdge = -0.5f * aspectRatio;
            float bottomEdge = 0.5f * aspectRatio;
            this.hitBox.set(-0.55f, topEdge * 1.1f, 0.55f, 1.1f * bottomEdge);
            float measureHeight = 44.0f / this.viewWidth;
            float measureWidth = 128.0f / this.viewWidth;
            this.updateTextSize(this.viewWidth);
            float height180 = 0.26f * aspectRatio;
            // Quads: body, arrow head, label area
            float[] combined = new float[54];
            combined[0] = 0.5f;
            combined[1] = bottomEdge;
            combined[2] = 0.0f;
            combined[3] = -0.5f;
            combined[4] = bottomEdge;
            combined[5] = 0.0f;
            combined[6] = 0.5f;
            combined[7] = topEdge;
            combined[8] = 0.0f;
            combined[9] = -0.5f;
            combined[10] = topEdge;
            combined[11] = 0.0f;
            combined[12] = 0.5f;
            combined[13] = measureHeight;
            combined[14] = 0.0f;
            combined[15] = -0.5f;
            combined[16] = measureHeight;
            combined[17] = 0.0f;
            combined[18] = 0.5f;
            combined[19] = 0.0f;
            combined[20] = 0.0f;
            combined[21] = -0.5f;
            combined[22] = 0.0f;
            combined[23] = 0.0f;
            combined[24] = 0.5f;
            combined[25] = -measureHeight;
            combined[26] = 0.0f;
            combined[27] = -0.5f;
            combined[28] = -measureHeight;
            combined[29] = 0.0f;
            combined[30] = 0.0f;
            combined[31] = -0.5f;
            combined[32] = 0.0f;
            combined[33] = -0.5f;
            combined[34] = -0.5f;
            combined[35] = 0.0f;
            combined[36] = 0.0f;
            combined[37] = -0.5f - measureWidth;
            combined[38] = 0.0f;
            combined[39] = -0.5f;
            combined[40] = -0.5f - measureWidth;
            combined[41] = 0.0f;
            combined[42] = 0.5f;
            combined[43] = bottomEdge;
            combined[44] = 0.0f;
            combined[45] = -0.5f;
            combined[46] = bottomEdge;
            combined[47] = 0.0f;
            combined[48] = 0.5f;
            combined[49] = height180;
            combined[50] = 0.0f;
            combined[51] = -0.5f;
            combined[52] = height180;
            combined[53] = 0.0f;
            // The array is assigned before the dirty flag is set, so drawArrows never sees the
            // flag without the new data.
            sharedVertexBuffer = MatrixUtils.createBuffer(combined);
            synchronized (this) {
                this.buffersDirty = true;
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        // A new typeface takes effect at the next drawText; the bitmap is not rebuilt.
        this.textPaint.setTypeface(typeface);
        this.textPaint.setSubpixelText(true);
        this.textPaint.setAntiAlias(true);
    }

    /**
     * Converts texture sizes into view-width units: offsetX is half of slot 1's width and offsetY
     * is half of slot 0's width, with ±0.5 as the default. For example, a 64x32 slot 0 and width
     * 320 give offsetY 0.1 and labelOffset 0.1.
     */
    protected void updateLabelOffsets(float viewWidth) {
        float offsetX = 0.5f;
        float offsetY = 0.5f;
        if (this.arrowTextures[0] != null) {
            this.labelOffset = this.arrowTextures[0].getHeight() / viewWidth;
            offsetY = this.arrowTextures[0].getWidth() / (2.0f * viewWidth);
        } else {
            this.labelOffset = 1.0f;
        }
        if (this.arrowTextures[1] != null) {
            offsetX = this.arrowTextures[1].getWidth() / (2.0f * viewWidth);
        }
        this.textVertexArray[0] = offsetX;
        this.textVertexArray[3] = -offsetX;
        this.textVertexArray[6] = offsetX;
        this.textVertexArray[9] = -offsetX;
        this.textVertexArray[12] = offsetY;
        this.textVertexArray[15] = -offsetY;
        this.textVertexArray[18] = offsetY;
        this.textVertexArray[21] = -offsetY;
        // Only the client-side buffer is updated here; uploadTextVertices sends the whole array to
        // GL on the next totem draw.
        this.textVertexBuffer.put(this.textVertexArray).position(0);
    }
}
