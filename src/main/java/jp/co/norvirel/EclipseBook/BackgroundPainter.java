package jp.co.norvirel.EclipseBook;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BackgroundPainter {
	public void applyColor(Paint paint, int color) { paint.setColor(color); }
	public void drawSun(Canvas canvas, Paint paint, int x, int y, int r) { }
	public void drawMoon(Canvas canvas, Paint paint, int x, int y, int r) { }
	public void drawBackground(Canvas canvas, Paint paint, int x, int y, int r) { }
	public void drawPlanet(Canvas canvas, Paint paint, LunarEphemeris.CelestialBody body, int x, int y, int r, float angle, float phase, int style, float scale) { }
}
