/*
 * Keeps one GL point per constellation name, at the catalogued position precessed by the caller's
 * matrix, and one 128-pixel label texture per name. The constructor fills the vertex buffer and
 * load renders the bitmaps for one language. init then runs on the GL thread after load: it
 * deletes the previous textures, uploads the new ones and recycles the bitmaps. draw binds texture
 * i and draws vertex i, so names, vertices and textures must share one order.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import unnamed.StarCatalog;

/**
 * The constellation names as textured GL points at their label positions. load draws the names
 * of one language (0 Japanese, 1 Latin) into bitmaps; init turns them into textures.
 */
public class ConstellationRenderer {
	public final StarCatalog catalog;
	public FloatBuffer vertices;
	public Bitmap[] labels;
	public int[] textureIds = new int[0];

	/** A 128×128 label: the text centred across, on the given baseline, shrunk to fit. */
	public static Bitmap label(String text, int color, float baseline) {
		Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(16);
		float width = paint.measureText(text);
		// Text wider than 124 pixels (a 2-pixel margin each side) is scaled down proportionally:
		// at size 16 a 186-pixel-wide name becomes size 16*124/186 ≈ 10.7, whose width is then
		// taken as 124.
		if(width > 124) {
			paint.setTextSize(16*124/width);
			width = 124;
		}
		// The x value centres the text; the baseline is the caller's, so constellation names (70)
		// sit near the sprite's middle while star names (84) fall below it.
		new Canvas(bitmap).drawText(text, (128 - width)/2, baseline, paint);
		return bitmap;
	}

	public ConstellationRenderer(SphericalMath.RotationMatrix precession, StarCatalog catalog) {
		this.catalog = catalog;
		// Name rows give the position in fields 1 and 2, passed to StarFieldRenderer.vertex, and
		// the label text in field 3 + language.
		float[] v = new float[catalog.names.size()*3];
		SphericalMath g = new SphericalMath();
		for(int i = 0; i < catalog.names.size(); i++) {
			String[] f = catalog.names.get(i);
			StarFieldRenderer.vertex(g, precession, Double.parseDouble(f[1]), Double.parseDouble(f[2]), v, i*3);
		}
		vertices = GlProgram.buffer(v);
	}

	public void load(int language) {
		labels = new Bitmap[catalog.names.size()];
		// Language 0 picks field 3 and language 1 picks field 4; the colour and the baseline are
		// the same for every constellation label.
		for(int i = 0; i < labels.length; i++) labels[i] = label(catalog.names.get(i)[3 + language], Color.rgb(110, 130, 200), 70);
	}

	public void init() {
		// Deleting the old ids first keeps repeated init calls from leaving textures behind; on
		// the first call the array is empty and nothing is deleted.
		GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
		textureIds = new int[labels.length];
		for(int i = 0; i < labels.length; i++) {
			textureIds[i] = GlProgram.texture(labels[i]);
			// The bitmap is recycled once uploaded, so another init needs a new load before it.
			labels[i].recycle();
		}
	}

	public void draw(GlProgram.GlProgramHandles handles, float scale) {
		drawLabels(handles, scale, vertices, textureIds);
	}

	/** One textured point per label: label i is drawn at vertex i. */
	public static void drawLabels(GlProgram.GlProgramHandles handles, float scale, FloatBuffer vertices, int[] textureIds) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(handles.textureHandle, 0);
		// The point size is in pixels: scale 1 draws each label at its full 128-pixel bitmap size.
		GLES20.glUniform1f(handles.pointSizeHandle, scale*128);
		GLES20.glVertexAttribPointer(handles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		for(int i = 0; i < textureIds.length; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
			// One draw call per label, because each label needs its own texture bound; the
			// first-vertex argument i picks vertex i from the shared buffer.
			GLES20.glDrawArrays(GLES20.GL_POINTS, i, 1);
		}
	}
}
