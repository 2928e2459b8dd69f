package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;

import java.util.Calendar;

public class EclipseRenderer {
	public Bitmap[] frames = new Bitmap[50];
	public EclipseRenderer(MoonRenderer moonRenderer) { }
	public void reset() { }
	public void rebuild(boolean all) { }
	public void drawEclipse(GlProgram.GlProgramHandles handles, boolean all, Calendar time) { }
	public void setup(SphericalMath.RotationMatrix view, LunarEphemeris ephemeris, long millis, double sidereal, double latitude, float scale) { }
	public boolean refresh(boolean showGround, float fovLimit, float effectiveFov) { return false; }
}
