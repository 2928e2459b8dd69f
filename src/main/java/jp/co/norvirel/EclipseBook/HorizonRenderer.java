/*
 * The constructor builds a vertex fan and a small gradient texture, so it needs a current GL
 * context. draw binds that texture and draws the fan in one call.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The ground: a fan from the nadir to the horizon circle in the local frame (y up), textured
 * with a dark gradient that is lightest at the horizon. Built on the GL thread.
 */
public class HorizonRenderer {
	public final FloatBuffer vertices, coords;
	public final int textureId;

	public HorizonRenderer() {
		float[] v = new float[38*3], t = new float[38*2];
		// Vertex 0 is the nadir (0, -1, 0) with t 1, the darkest row of the gradient.
		v[1] = -1;
		t[1] = 1;
		// Vertices 1..37 go round the horizon every 10° from 0° to 360°, the last repeating the
		// first so that the fan closes; their t stays 0, the lightest row.
		for(int i = 1; i < 38; i++) {
			double a = Math.toRadians((i - 1)*10);
			v[i*3] = (float)Math.cos(a);
			v[i*3+2] = (float)Math.sin(a);
		}
		vertices = GlProgram.buffer(v);
		coords = GlProgram.buffer(t);
		Bitmap bitmap = Bitmap.createBitmap(1, 16, Bitmap.Config.ARGB_8888);
		// Each row is 2 darker per channel than the one above: row 0 is (40, 48, 32) and row 15 is
		// (10, 18, 2); fragments between nadir and horizon interpolate across the rows.
		for(int y = 0; y < 16; y++) bitmap.setPixel(0, y, Color.rgb(40 - 2*y, 48 - 2*y, 32 - 2*y));
		textureId = GlProgram.texture(bitmap);
		bitmap.recycle();
	}

	public void draw(GlProgram.GlProgramHandles handles) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(handles.textureHandle, 0);
		GLES20.glVertexAttribPointer(handles.coordLocation, 2, GLES20.GL_FLOAT, false, 0, coords);
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 38);
	}
}
