package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class TutorialOverlay {
	public void setImages(int[] drawableIds) { }
	public void setup(int width, int height, ImageView image, TextView text) { }
	public void setItem(int index, float x, float y, String message) { }
	public void show(int index) { }
	public void hide() { }
}
