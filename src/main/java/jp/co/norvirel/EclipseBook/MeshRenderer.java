package jp.co.norvirel.EclipseBook;

import unnamed.StarCatalog;

public class MeshRenderer {
	public MeshRenderer(SphericalMath.RotationMatrix precession, StarCatalog catalog) { }
	public void draw(GlProgram.GlProgramHandles handles) { }
}
