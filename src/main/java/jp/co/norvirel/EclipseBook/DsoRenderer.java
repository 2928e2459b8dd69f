/*
 * Reads the Messier list once and turns each object's precessed position into a vertex, keeping
 * its magnitude and kind alongside, all in file order. loadTextures must run on the GL thread and
 * upload the five kind textures before draw. draw binds each object's kind texture and draws only
 * the objects bright enough for the limit.
 */
package jp.co.norvirel.EclipseBook;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import unnamed.StarCatalog;

/**
 * The Messier objects (unnamed/messier.txt) as textured GL points, one texture per kind:
 * 0 galaxy, 1 nebula, 2 planetary nebula, 3 open cluster, 4 globular cluster.
 */
public class DsoRenderer {
	public FloatBuffer vertices;
	public float[] magnitudes;
	public int[] kinds;
	public int[] textureIds = new int[5];

	public DsoRenderer(SphericalMath.RotationMatrix precession) {
		ArrayList<String[]> objects = new ArrayList<>();
		BufferedReader in = StarCatalog.open("messier.txt");
		// Fields are split on spaces: 1 and 2 give the position, 3 the magnitude and 4 the kind
		// (0..4).
		for(String[] f; (f = StarCatalog.next(in, " ")) != null; ) objects.add(f);
		float[] v = new float[objects.size()*3];
		magnitudes = new float[objects.size()];
		kinds = new int[objects.size()];
		SphericalMath g = new SphericalMath();
		for(int i = 0; i < kinds.length; i++) {
			String[] f = objects.get(i);
			StarFieldRenderer.vertex(g, precession, Double.parseDouble(f[1]), Double.parseDouble(f[2]), v, i*3);
			magnitudes[i] = Float.parseFloat(f[3]);
			kinds[i] = Integer.parseInt(f[4]);
		}
		vertices = GlProgram.buffer(v);
	}

	public void loadTextures(Resources resources, int[] drawableIds) {
		// drawableIds needs at least five entries, in kind order, because textureIds[kind] picks
		// the texture.
		for(int k = 0; k < textureIds.length; k++) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableIds[k]);
			textureIds[k] = GlProgram.texture(bitmap);
			bitmap.recycle();
		}
	}

	/** Draws the objects of magnitude <= magLimit. */
	public void draw(GlProgram.GlProgramHandles handles, int magLimit, float scale) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(handles.textureHandle, 0);
		// Sprites are 32 pixels at scale 1, a quarter of the label size.
		GLES20.glUniform1f(handles.pointSizeHandle, scale*32);
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		for(int i = 0; i < kinds.length; i++) {
			// Fainter objects have larger magnitudes, so with magLimit 8 an object of 8.4 is
			// skipped and one of 7.9 is drawn.
			if(magnitudes[i] > magLimit) continue;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[kinds[i]]);
			GLES20.glDrawArrays(GLES20.GL_POINTS, i, 1);
		}
	}
}
