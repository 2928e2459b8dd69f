/*
 * Builds a text bitmap sized to its widest line, holding the place name, optional eclipse and
 * sunrise or sunset times shifted into the place's zone, and the Sun's azimuth and altitude, drawn
 * in red on black at night.
 */
package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The info panel: the place, and in eclipse mode the eclipse's begin, greatest and end; sunrise
 * and sunset; the Sun's azimuth and altitude. Times are shown in the place's zone.
 */
public class SkyBitmapRenderer {
	private boolean english;
	private float textSize = 13, density = 1;

	public void setup(Boolean english, boolean tablet, float density) {
		this.english = Boolean.TRUE.equals(english);
		this.density = density;
		textSize = (tablet ? 19 : 13) * density;
	}

	/**
	 * eclipseTimes holds sunrise, sunset, greatest, begin and end (MoonRenderer's order);
	 * zoneDifference is the place's zone minus the device's, in hours; sun is the Sun's
	 * azimuth (longitude, from north through east) and altitude (latitude) in radians.
	 */
	public Bitmap createInfoBitmap(boolean night, String placeName, SphericalMath.Vector3 sun, Calendar[] eclipseTimes, boolean intervalMode, float zoneDifference) {
		String[] l = english ? new String[]{"Begin", "Greatest", "End", "Sunrise", "Sunset", "Az", "Alt"}
				: new String[]{"開始", "最大", "終了", "日の出", "日の入り", "方位", "高度"};
		List<String> lines = new ArrayList<String>();
		lines.add(placeName == null ? "" : placeName);
		if (eclipseTimes != null) {
			// Converts the zone difference to whole minutes, then to ms; e.g. 1.5 hours becomes 90
			// minutes, or 5,400,000 ms, and fractions of a minute are dropped.
			long shift = (int) (zoneDifference * 60) * 60000L;
			if (intervalMode) {
				lines.add(l[0] + " " + hhmm(eclipseTimes[3], shift) + "  " + l[2] + " " + hhmm(eclipseTimes[4], shift));
				lines.add(l[1] + " " + hhmm(eclipseTimes[2], shift));
			}
			lines.add(l[3] + " " + hhmm(eclipseTimes[0], shift) + "  " + l[4] + " " + hhmm(eclipseTimes[1], shift));
		}
		if (sun != null) {
			// Folds any angle into [0, 360); e.g. -90° becomes 270°.
			double azimuth = (Math.toDegrees(sun.longitude) % 360 + 360) % 360;
			lines.add(String.format(Locale.ENGLISH, "%s %.1f°  %s %.1f°", l[5], azimuth, l[6], Math.toDegrees(sun.latitude)));
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(night ? Color.rgb(150, 0, 0) : Color.rgb(235, 235, 235));
		float pad = 6 * density, lineHeight = textSize * 1.25f, w = 0;
		for (String s : lines) {
			w = Math.max(w, paint.measureText(s));
		}
		// The +1 covers the fraction that the int cast truncates.
		Bitmap bitmap = Bitmap.createBitmap((int) (w + 2 * pad) + 1, (int) (lines.size() * lineHeight + 2 * pad) + 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(night ? Color.BLACK : Color.argb(150, 0, 0, 0));
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < lines.size(); i++) {
			// The baseline of line i sits a quarter of the text size above the bottom of its
			// lineHeight band.
			canvas.drawText(lines.get(i), pad, pad + (i + 1) * lineHeight - textSize * 0.25f, paint);
		}
		return bitmap;
	}

	private static String hhmm(Calendar c, long shift) {
		// SimpleDateFormat prints in the device's zone, so adding shift yields the place's clock
		// time; a null time shows as --:--.
		return c == null ? "--:--" : new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(c.getTimeInMillis() + shift));
	}
}
