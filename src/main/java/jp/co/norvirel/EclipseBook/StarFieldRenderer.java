/*
 * Precesses every catalog star once into a float buffer and counts how many stars fall in each
 * magnitude step. draw then binds one soft round sprite texture and issues one GL_POINTS call per
 * step, shrinking the point size as magnitude grows.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import unnamed.StarCatalog;

/**
 * The catalog's stars as textured GL points, one vertex per star in catalog order (brightest
 * first), drawn in whole-magnitude groups that each get their own point size.
 */
public class StarFieldRenderer {
	public FloatBuffer vertices;
	public int[] groupEnd = new int[8]; // groupEnd[m]: the number of stars of magnitude <= m
	public int textureId;

	/** The chart-frame GL vertex (unit sphere) of a J2000 position, precessed as the planets are. */
	public static void vertex(SphericalMath g, SphericalMath.RotationMatrix precession, double raHours, double decDeg, float[] out, int at) {
		// RA in hours becomes degrees by multiplying by 15 and is negated for the -RA longitude
		// convention; e.g. 6 h gives longitude -π/2.
		SphericalMath.Point3 p = g.toPoint3(g.sphericalToVector3(g.toSpherical(g.apply(precession,
				g.toCartesian(g.spherical(1, -Math.toRadians(raHours*15), Math.toRadians(decDeg)))))));
		out[at] = -p.x;
		out[at+1] = p.z;
		out[at+2] = p.y;
	}

	public void init() {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// Opaque white out to a quarter of the radius, 25% alpha at half, transparent at the edge.
		paint.setShader(new RadialGradient(16, 16, 16, new int[]{Color.WHITE, Color.WHITE, 0x40FFFFFF, 0},
				new float[]{0, 0.25f, 0.5f, 1}, Shader.TileMode.CLAMP));
		new Canvas(bitmap).drawCircle(16, 16, 16, paint);
		textureId = GlProgram.texture(bitmap);
		bitmap.recycle();
	}

	public void setup(SphericalMath.RotationMatrix precession, StarCatalog catalog) {
		SphericalMath g = new SphericalMath();
		float[] v = new float[catalog.starCount*3];
		// stars holds (RA hours, Dec degrees, magnitude) triples.
		for(int i = 0; i < catalog.starCount; i++) vertex(g, precession, catalog.stars[i*3], catalog.stars[i*3+1], v, i*3);
		vertices = GlProgram.buffer(v);
		int n = 0;
		// The counting relies on ascending magnitude order; stars fainter than 7 fall in no group
		// and are never drawn.
		for(int m = 0; m < groupEnd.length; m++) {
			while(n < catalog.starCount && catalog.stars[n*3+2] <= m) n++;
			groupEnd[m] = n;
		}
	}

	/** Draws the stars of magnitude <= magLimit, from 16 px (magnitude 0 and brighter) down to 4 px. */
	public void draw(GlProgram.GlProgramHandles handles, int magLimit, float scale) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(handles.textureHandle, 0);
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		int start = 0;
		for(int m = 0; m <= magLimit && m < groupEnd.length; m++) {
			// Example: step 0 gives 16 px and step 2 gives 11, while step 5 would give 3.5 and is
			// raised to the 4 px floor; all are multiplied by scale.
			GLES20.glUniform1f(handles.pointSizeHandle, scale*Math.max(4, 16 - 2.5f*m));
			if(groupEnd[m] > start) GLES20.glDrawArrays(GLES20.GL_POINTS, start, groupEnd[m] - start);
			start = groupEnd[m];
		}
	}
}
