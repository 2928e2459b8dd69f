/*
 * Draws a fresh transparent bitmap the size of the screen on each render call, and the caller owns
 * it. setAngleFactor must run first, or the ring is drawn with radius zero, because render only
 * reads the stored radius.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

/**
 * Screen-sized overlay over the star chart: a cross-hair at the centre, a ring whose radius
 * follows the angle factor, and the view direction as true azimuth / elevation in degrees.
 */
public class SkyRenderer {
	private final int width, height;
	private float ringRadius;

	public SkyRenderer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setAngleFactor(float factor, boolean night) {
		// A tenth of the shorter side at factor 1, never past the screen.
		int side = Math.min(width, height);
		// Example: side 480 and factor 2 give 96 px; above factor 4.5 the 216 px cap applies.
		ringRadius = Math.min(side * 0.1f * factor, side * 0.45f);
	}

	/** azimuth is the chart's (90° − true azimuth), elevation in degrees. */
	public Bitmap render(float azimuth, float elevation, boolean night) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int side = Math.min(width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(night ? Color.argb(200, 120, 0, 0) : Color.argb(160, 255, 255, 255));
		paint.setStyle(Paint.Style.STROKE);
		// Scales the stroke with the screen: side 480 gives 1.5 px, and 1 px is the floor.
		paint.setStrokeWidth(Math.max(1, side / 320f));
		float cx = width / 2f, cy = height / 2f, arm = side / 30f;
		canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
		canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
		canvas.drawCircle(cx, cy, ringRadius, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(side / 30f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Inverts the chart convention (true = 90 − azimuth) and folds the result into 0..360; the
		// extra +360 is needed because Java's % keeps the sign. Example: azimuth 500 gives −50,
		// then 310.
		float trueAzimuth = ((450 - azimuth) % 360 + 360) % 360;
		String direction = String.format(Locale.ENGLISH, "%.1f° / %.1f°", trueAzimuth, elevation);
		canvas.drawText(direction, cx, cy + arm + paint.getTextSize() * 1.5f, paint);
		return bitmap;
	}
}
