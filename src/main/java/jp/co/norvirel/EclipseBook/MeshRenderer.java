/*
 * Precesses every catalog polyline once, at construction, into a buffer of segment endpoints that
 * draw hands to a single GL_LINES call.
 */
package jp.co.norvirel.EclipseBook;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import unnamed.StarCatalog;

/** The constellation lines as GL_LINES in the chart frame; the caller sets the colour. */
public class MeshRenderer {
	public FloatBuffer vertices;
	public int vertexCount;

	public MeshRenderer(SphericalMath.RotationMatrix precession, StarCatalog catalog) {
		// A polyline of k points holds 2k floats and gives k-1 segments of two vertices each, so
		// it adds p.length - 2 vertices; e.g. 6 floats, 3 points, 2 segments, 4 vertices.
		for(float[] p : catalog.lines) vertexCount += p.length - 2;
		float[] v = new float[vertexCount*3];
		SphericalMath g = new SphericalMath();
		int at = 0;
		for(float[] p : catalog.lines) {
			for(int i = 2; i < p.length; i += 2) {
				StarFieldRenderer.vertex(g, precession, p[i-2], p[i-1], v, at);
				StarFieldRenderer.vertex(g, precession, p[i], p[i+1], v, at + 3);
				at += 6;
			}
		}
		vertices = GlProgram.buffer(v);
	}

	public void draw(GlProgram.GlProgramHandles handles) {
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
	}
}
