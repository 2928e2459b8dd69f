package jp.co.norvirel.EclipseBook;

import android.graphics.Bitmap;

import java.util.Calendar;

public class SkyBitmapRenderer {
	public void setup(Boolean english, boolean tablet, float density) { }
	public Bitmap createInfoBitmap(boolean night, String placeName, SphericalMath.Vector3 sun, Calendar[] eclipseTimes, boolean intervalMode, float zoneDifference) {
		return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	}
}
