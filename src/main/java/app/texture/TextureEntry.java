package app.texture;

import android.opengl.GLES20;

/**
 * One image of a texture atlas: its place on an atlas page (pixels), the anchor offset and
 * rotation of the icon, and the pixel density it was packed at.
 */
public class TextureEntry {

	final String id;
	final float offsetX;
	final float offsetY;
	final int rotate;
	final float density;

	int page;
	int left, top, right, bottom;
	/**
	 * These start at 1 so that applyUniforms never divides by zero before the entry is packed or
	 * loaded.
	 */
	int atlasWidth = 1, atlasHeight = 1;
	/**
	 * A value of 0 means not uploaded, or cancelled.
	 */
	int textureId;

	public TextureEntry(String id, float offsetX, float offsetY, int rotate, float density) {
		this.id = id;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.rotate = rotate;
		this.density = density;
	}

	/**
	 * Moves each edge of the rectangle by the given number of pixels.
	 */
	public void offsetBounds(int dLeft, int dTop, int dRight, int dBottom) {
		left += dLeft;
		top += dTop;
		right += dRight;
		bottom += dBottom;
	}

	/**
	 * GL name of the atlas page holding this entry; 0 until the atlas is uploaded.
	 */
	public int getTextureId() {
		return textureId;
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	/**
	 * Sets the atlas offset and size uniforms (in texture coordinates) of this entry.
	 */
	public void applyUniforms(int offsetLocation, int sizeLocation) {
		// Pixels are converted to texture coordinates. Example: left 64 on a 256-pixel page gives
		// 0.25.
		GLES20.glUniform2f(offsetLocation, left / (float) atlasWidth, top / (float) atlasHeight);
		GLES20.glUniform2f(sizeLocation, getWidth() / (float) atlasWidth, getHeight() / (float) atlasHeight);
	}

	/**
	 * One line of the atlas index file.
	 */
	String toIndexLine() {
		// The field order must match the indices in fromIndexLine. A tab inside the id would shift
		// every later field.
		return id + "\t" + page + "\t" + left + "\t" + top + "\t" + right + "\t" + bottom + "\t"
				+ offsetX + "\t" + offsetY + "\t" + rotate + "\t" + density;
	}

	static TextureEntry fromIndexLine(String line, int atlasWidth, int atlasHeight) {
		// A line with fewer than 10 fields, or a non-numeric field, throws; loadInfo catches this.
		String[] f = line.split("\t");
		TextureEntry entry = new TextureEntry(f[0], Float.parseFloat(f[6]), Float.parseFloat(f[7]),
				Integer.parseInt(f[8]), Float.parseFloat(f[9]));
		entry.page = Integer.parseInt(f[1]);
		entry.left = Integer.parseInt(f[2]);
		entry.top = Integer.parseInt(f[3]);
		entry.right = Integer.parseInt(f[4]);
		entry.bottom = Integer.parseInt(f[5]);
		entry.atlasWidth = atlasWidth;
		entry.atlasHeight = atlasHeight;
		return entry;
	}
}
