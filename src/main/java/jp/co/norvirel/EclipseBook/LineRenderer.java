/*
 * load reads the star-name list, builds one vertex per star precessed to the current date and
 * makes one label texture per star in the chosen language. draw uses the same per-label point
 * drawing as the constellation names. load calls GL, so it runs on the GL thread, and it replaces
 * the previous textures each time.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.StarCatalog;

/**
 * The names of the brightest stars (unnamed/starnames.txt) as textured GL points, the text just
 * below each star. They are drawn in the chart (equatorial) frame whatever grid is shown, as
 * star labels are. It gets no precession matrix, so load makes today's the way onSurfaceCreated does.
 */
public class LineRenderer {
	public FloatBuffer vertices;
	public int[] textureIds = new int[0];

	public void load(int language) {
		Calendar now = Calendar.getInstance();
		SphericalMath g = new SphericalMath();
		SphericalMath.RotationMatrix precession = g.precession(2000.0,
				now.get(Calendar.YEAR) + now.get(Calendar.MONTH)/12.0 + now.get(Calendar.DAY_OF_MONTH)/365.0);
		ArrayList<String[]> stars = new ArrayList<>();
		BufferedReader in = StarCatalog.open("starnames.txt");
		// Tab-separated rows: fields 0 and 1 give the position and field 2 + language the name.
		for(String[] f; (f = StarCatalog.next(in, "\t")) != null; ) stars.add(f);
		float[] v = new float[stars.size()*3];
		// Textures from an earlier load are deleted before the ids are replaced; on the first call
		// the array is empty.
		GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		textureIds = new int[stars.size()];
		for(int i = 0; i < textureIds.length; i++) {
			String[] f = stars.get(i);
			StarFieldRenderer.vertex(g, precession, Double.parseDouble(f[0]), Double.parseDouble(f[1]), v, i*3);
			// Baseline 84 puts the text below the sprite's centre at 64, so the name sits just
			// beneath its star.
			Bitmap label = ConstellationRenderer.label(f[2 + language], Color.rgb(200, 190, 140), 84);
			textureIds[i] = GlProgram.texture(label);
			label.recycle();
		}
		vertices = GlProgram.buffer(v);
	}

	public void draw(GlProgram.GlProgramHandles handles, float scale) {
		ConstellationRenderer.drawLabels(handles, scale, vertices, textureIds);
	}
}
