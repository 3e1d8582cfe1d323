package app.texture;

import android.graphics.PointF;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Model-matrix steps for the AR labels (column-major 4x4 float matrices, as android.opengl.Matrix).
 */
public final class MatrixUtils {

	private MatrixUtils() {
	}

	public static FloatBuffer createBuffer(float[] values) {
		return GLUtil.floatBuffer(values);
	}

	public static void identity(float[] m) {
		Matrix.setIdentityM(m, 0);
	}

	public static void translate(float[] m, float x, float y, float z) {
		Matrix.translateM(m, 0, x, y, z);
	}

	public static void scale(float[] m, float x, float y, float z) {
		Matrix.scaleM(m, 0, x, y, z);
	}

	public static void multiply(float[] a, float[] b, float[] out) {
		Matrix.multiplyMM(out, 0, a, 0, b, 0);
	}

	/**
	 * m = m * Rz, with the rotation given by its cosine and sine.
	 */
	public static void rotateZ(float[] m, float cos, float sin) {
		// In column-major order, m[i] is column 0 and m[4 + i] is column 1 of row i. Both old
		// values are read before either is written.
		for (int i = 0; i < 4; ++i) {
			float c0 = m[i];
			float c1 = m[4 + i];
			m[i] = c0 * cos + c1 * sin;
			m[4 + i] = c1 * cos - c0 * sin;
		}
	}

	/**
	 * m = m * Rx, with the rotation given by its cosine and sine.
	 */
	public static void rotateX(float[] m, float cos, float sin) {
		// Rx mixes only columns 1 and 2, that is m[4 + i] and m[8 + i].
		for (int i = 0; i < 4; ++i) {
			float c1 = m[4 + i];
			float c2 = m[8 + i];
			m[4 + i] = c1 * cos + c2 * sin;
			m[8 + i] = c2 * cos - c1 * sin;
		}
	}

	/**
	 * Projects a point (x, y, z, w) through m and divides by w: normalised device coordinates.
	 */
	public static PointF transformPoint(float[] vector, float[] m) {
		float[] out = new float[4];
		Matrix.multiplyMV(out, 0, m, 0, vector, 0);
		// A w of 0 gives infinite or NaN coordinates.
		return new PointF(out[0] / out[3], out[1] / out[3]);
	}
}
