package jp.co.norvirel.EclipseBook;

public class LineRenderer {
	public void load(int language) { }
	public void draw(GlProgram.GlProgramHandles handles, float scale) { }
}
