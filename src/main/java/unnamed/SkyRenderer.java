package unnamed;

import android.graphics.Bitmap;

public class SkyRenderer {
	private final int width, height;
	public SkyRenderer(int width, int height) { this.width = width; this.height = height; }
	public void setAngleFactor(float factor, boolean night) { }
	public Bitmap render(float azimuth, float elevation, boolean night) { return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); }
}
