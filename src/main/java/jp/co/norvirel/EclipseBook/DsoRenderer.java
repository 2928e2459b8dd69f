package jp.co.norvirel.EclipseBook;

import android.content.res.Resources;

public class DsoRenderer {
	public DsoRenderer(SphericalMath.RotationMatrix precession) { }
	public void loadTextures(Resources resources, int[] drawableIds) { }
	public void draw(GlProgram.GlProgramHandles handles, int magLimit, float scale) { }
}
