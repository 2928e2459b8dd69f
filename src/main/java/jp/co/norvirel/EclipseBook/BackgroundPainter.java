/*
 * Draws the Sun, Moon and planets as flat filled circles on an Android Canvas, taking each body's
 * colour from a fixed table indexed by the body's ordinal. Every fill goes through disc, which
 * saves the paint's colour and style, fills the circle and puts both back. Callers can therefore
 * share one Paint across draws without resetting it. drawBackground is drawSun, and drawPlanet
 * sizes its disc by r times scale.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Plain discs for the Sun, the Moon and the planets, one colour per body. Each draw leaves the
 * caller's paint colour and style as they were.
 */
public class BackgroundPainter {
	// Indexed by CelestialBody: Sun, Moon, Mercury, Venus, Mars, Jupiter, Saturn, Uranus,
	// Neptune, Pluto.
	private static final int[] COLORS = {
			Color.rgb(255, 250, 220), Color.rgb(200, 200, 200), Color.rgb(150, 150, 150),
			Color.rgb(240, 230, 170), Color.rgb(220, 90, 40), Color.rgb(210, 180, 140),
			Color.rgb(230, 190, 80), Color.rgb(120, 220, 230), Color.rgb(70, 110, 230),
			Color.rgb(150, 110, 80)};

	/** Sets the colour to draw with, as the caller gives it (red in night vision). */
	public void applyColor(Paint paint, int color) {
		paint.setColor(color);
	}

	public void drawSun(Canvas canvas, Paint paint, int x, int y, int r) {
		disc(canvas, paint, COLORS[0], x, y, r);
	}

	/**
	 * The Moon as seen over the Sun in an eclipse: its dark side, rimmed in the paint's own colour
	 * and stroke width so that it shows against the dark sky too.
	 */
	public void drawMoon(Canvas canvas, Paint paint, int x, int y, int r) {
		// The dark fill is drawn first and the rim after it, so the stroke lies on top of the
		// disc's edge.
		disc(canvas, paint, Color.rgb(25, 25, 25), x, y, r);
		// Only the style is saved and restored here; the colour stays as the caller set it, and
		// that colour is what the rim is stroked in.
		Paint.Style style = paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(x, y, r, paint);
		paint.setStyle(style);
	}

	/** PlanetPathRenderer's texture of the body it is built for, the Sun: the disc filling it. */
	public void drawBackground(Canvas canvas, Paint paint, int x, int y, int r) {
		drawSun(canvas, paint, x, y, r);
	}

	public void drawPlanet(Canvas canvas, Paint paint, LunarEphemeris.CelestialBody body, int x, int y, int r, float angle, float phase, int style, float scale) {
		// body.index() is the enum ordinal and must be below 10 to fall inside COLORS; r 10 with
		// scale 0.5 gives a 5-pixel disc.
		disc(canvas, paint, COLORS[body.index()], x, y, r * scale);
	}

	private static void disc(Canvas canvas, Paint paint, int color, float x, float y, float r) {
		// Colour and style are read before they are overwritten so that both can be put back after
		// the circle, whatever the caller had set.
		int saved = paint.getColor();
		Paint.Style style = paint.getStyle();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, r, paint);
		paint.setColor(saved);
		paint.setStyle(style);
	}
}
