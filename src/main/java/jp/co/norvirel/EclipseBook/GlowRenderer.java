package jp.co.norvirel.EclipseBook;

public class GlowRenderer {
	public void draw(GlProgram.GlProgramHandles handles) { }
}
