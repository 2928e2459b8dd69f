/*
 * Uploads a single red pixel as a texture in init, which needs the GL thread, and in draw
 * stretches it over a clip-space quad that covers the viewport. draw overwrites the program's MVP
 * uniform with identity. The caller must set its own matrix again before it draws anything else
 * with that program.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Night vision's last pass: a red quad over the whole screen (clip coordinates, so the MVP is set
 * to identity here), which the caller's multiply blend turns into a red filter.
 */
public class EphemerisRenderer {
	public final FloatBuffer vertices = GlProgram.buffer(new float[]{-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0});
	/**
	 * All eight coordinates are zero, so every fragment samples the same corner texel, which in a
	 * 1×1 texture is the red pixel.
	 */
	public final FloatBuffer coords = GlProgram.buffer(new float[8]);
	/**
	 * Column-major identity: with it, the vertices' -1..1 values land on the viewport's edges.
	 */
	public final float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	public int textureId;

	public void init() {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		textureId = GlProgram.texture(bitmap);
		bitmap.recycle();
	}

	public void draw(GlProgram.GlProgramHandles handles) {
		GLES20.glUniformMatrix4fv(handles.mvpLocation, 1, false, identity, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(handles.textureHandle, 0);
		GLES20.glVertexAttribPointer(handles.coordLocation, 2, GLES20.GL_FLOAT, false, 0, coords);
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		// Four vertices in strip order make two triangles covering the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
