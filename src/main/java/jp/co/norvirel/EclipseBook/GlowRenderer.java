/*
 * Builds the grid once in the constructor as separate two-vertex segments on the unit sphere and
 * draws them all in one GL_LINES call. The caller's MVP decides which frame the grid lines up
 * with.
 */
package jp.co.norvirel.EclipseBook;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The coordinate grid: circles of latitude every 15° and meridians every 15° about the GL y axis
 * on the unit sphere, as GL_LINES. The local (sky) frame has y at the zenith, so there it reads
 * as altitude and azimuth; the chart frame has y at the celestial pole, so there it reads as
 * declination and right ascension (one hour a meridian).
 */
public class GlowRenderer {
	public final FloatBuffer vertices;
	public final int vertexCount;

	public GlowRenderer() {
		// 11 circles of 72 segments plus 24 meridians of 36 segments, each segment two vertices of
		// three floats: (792 + 864)*6 = 9936 floats.
		float[] v = new float[(11*72 + 24*36)*6];
		int n = 0;
		for(int k = 0; k < 2; k++) {
			// k 0: circles at latitude -75..75 in 5° steps of longitude; k 1: meridians in 5° steps of latitude
			for(int a = 0; a < (k == 0 ? 11 : 24); a++) {
				for(int b = 0; b < (k == 0 ? 72 : 36); b++) {
					for(int e = 0; e < 2; e++) {
						// e picks the segment's start (0) or end (1): for a circle with a 0 and b
						// 3 the segment runs from longitude 15° to 20° at latitude -75°.
						double lat = Math.toRadians(k == 0 ? a*15 - 75 : (b + e)*5 - 90);
						// Meridians run from latitude -90 (b 0, e 0) to 90 (b 35, e 1); the
						// circles stop at ±75°, so none sits on a pole.
						double lon = Math.toRadians(k == 0 ? (b + e)*5 : a*15);
						v[n++] = (float)(Math.cos(lat)*Math.cos(lon));
						v[n++] = (float)Math.sin(lat);
						v[n++] = (float)(Math.cos(lat)*Math.sin(lon));
					}
				}
			}
		}
		// Three floats per vertex, so vertexCount is 3312.
		vertexCount = n/3;
		vertices = GlProgram.buffer(v);
	}

	public void draw(GlProgram.GlProgramHandles handles) {
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
	}
}
