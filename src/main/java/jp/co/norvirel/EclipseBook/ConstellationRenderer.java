package jp.co.norvirel.EclipseBook;

import unnamed.StarCatalog;

public class ConstellationRenderer {
	public ConstellationRenderer(SphericalMath.RotationMatrix precession, StarCatalog catalog) { }
	public void load(int language) { }
	public void init() { }
	public void draw(GlProgram.GlProgramHandles handles, float scale) { }
}
