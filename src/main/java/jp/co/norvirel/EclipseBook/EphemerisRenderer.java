package jp.co.norvirel.EclipseBook;

public class EphemerisRenderer {
	public void init() { }
	public void draw(GlProgram.GlProgramHandles handles) { }
}
