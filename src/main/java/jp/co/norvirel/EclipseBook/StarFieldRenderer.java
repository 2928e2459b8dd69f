package jp.co.norvirel.EclipseBook;

import unnamed.StarCatalog;

public class StarFieldRenderer {
	public void init() { }
	public void setup(SphericalMath.RotationMatrix precession, StarCatalog catalog) { }
	public void draw(GlProgram.GlProgramHandles handles, int magLimit, float scale) { }
}
