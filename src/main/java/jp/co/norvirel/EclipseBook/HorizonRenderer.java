package jp.co.norvirel.EclipseBook;

public class HorizonRenderer {
	public void draw(GlProgram.GlProgramHandles handles) { }
}
