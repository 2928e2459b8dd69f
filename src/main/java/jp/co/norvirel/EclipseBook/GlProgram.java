package jp.co.norvirel.EclipseBook;

public class GlProgram {
	public static class GlProgramHandles {
		public int programId, positionHandle, coordLocation, mvpLocation, colorLocation, textureHandle, pointSizeHandle;
	}
	public GlProgramHandles lineHandles = new GlProgramHandles(), pointHandles = new GlProgramHandles(),
			texHandles = new GlProgramHandles(), texAlphaHandles = new GlProgramHandles();
	public void init() { }
}
