package app.texture;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Buffers, shaders and matrices for the GL renderers (thin wrappers over android.opengl).
 */
public final class GLUtil {

	private GLUtil() {
	}

	public static FloatBuffer floatBuffer(float[] values) {
		// GL needs a direct buffer in native byte order, 4 bytes per float. Position is reset to 0
		// so GL reads from the start.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public static ShortBuffer shortBuffer(short[] values) {
		ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Compiles a shader; returns 0 when it does not compile.
	 */
	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e("GLUtil", "shader does not compile: " + GLES20.glGetShaderInfoLog(shader));
			// The failed shader is deleted so that a 0 return leaves nothing to free.
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Links a program; returns false (and logs why) when it does not link.
	 */
	public static boolean linkProgram(int program) {
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// The program is not deleted on failure; the caller still owns it.
		if (status[0] == 0) {
			Log.e("GLUtil", "program does not link: " + GLES20.glGetProgramInfoLog(program));
			return false;
		}
		return true;
	}

	public static void frustum(float left, float right, float bottom, float top, float near, float far, float[] out) {
		Matrix.frustumM(out, 0, left, right, bottom, top, near, far);
	}

	public static void ortho(float left, float right, float bottom, float top, float near, float far, float[] out) {
		Matrix.orthoM(out, 0, left, right, bottom, top, near, far);
	}

	public static void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
			float upX, float upY, float upZ, float[] out) {
		Matrix.setLookAtM(out, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	}

	public static void multiply(float[] a, float[] b, float[] out) {
		Matrix.multiplyMM(out, 0, a, 0, b, 0);
	}

	/**
	 * Rolls the view about the look direction (x, y, z) by the screen rotation given by its
	 * cosine and sine; cos 1, sin 0 leaves m unchanged.
	 */
	public static void applyRotation(float[] m, float cos, float sin, float x, float y, float z) {
		// The rotation is skipped only for the identity, sin 0 with cos not negative. Example: cos
		// -1, sin 0 still rotates by 180 degrees; cos 0, sin 1 rotates by 90.
		if (sin != 0.0f || cos < 0.0f) {
			Matrix.rotateM(m, 0, (float) Math.toDegrees(Math.atan2(sin, cos)), x, y, z);
		}
	}

	/**
	 * Deletes a texture handle; a negative handle means none.
	 */
	public static void releaseHandle(int handle) {
		// 0 is also skipped; it is never a generated texture name.
		if (handle > 0) {
			GLES20.glDeleteTextures(1, new int[] { handle }, 0);
		}
	}
}
