/*
 * Positions one shared ImageView and TextView as a tutorial balloon. setImages and setup must run
 * before show, which reads the item stored by setItem and does nothing until setup has supplied
 * the views. Items live in fixed arrays of 32, so indices must be 0..31.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tutorial balloons: item i has a point and a message "N;text", where N picks the balloon image
 * from setImages. show(i) puts balloon N at the point, kept on screen, with the text inside it.
 */
public class TutorialOverlay {
	private int[] images = new int[0];
	private int width, height;
	private ImageView image;
	private TextView text;
	private final float[] xs = new float[32], ys = new float[32];
	private final String[] messages = new String[32];

	public void setImages(int[] drawableIds) {
		images = drawableIds;
	}

	public void setup(int width, int height, ImageView image, TextView text) {
		this.width = width;
		this.height = height;
		this.image = image;
		this.text = text;
	}

	public void setItem(int index, float x, float y, String message) {
		xs[index] = x;
		ys[index] = y;
		messages[index] = message;
	}

	public void show(int index) {
		if (image == null) {
			return;
		}
		String message = messages[index];
		int semicolon = message.indexOf(';');
		// "2;Tap here" picks images[2] and shows "Tap here". With no ';', or a ';' at index 0,
		// image 0 is used; substring(semicolon + 1) then keeps everything after the ';', or the
		// whole message when there is none.
		int n = semicolon > 0 ? Integer.parseInt(message.substring(0, semicolon).trim()) : 0;
		image.setImageResource(images[n]);
		Drawable d = image.getDrawable();
		int w = d != null ? d.getIntrinsicWidth() : 0, h = d != null ? d.getIntrinsicHeight() : 0;
		// Kept inside the screen: points next to a button may reach past its edge.
		float x = Math.max(0, Math.min(xs[index], width - w));
		float y = Math.max(0, Math.min(ys[index], height - h));
		image.setX(x);
		image.setY(y);
		// The balloon's tail takes about a tenth of its width and a seventh of its height at the
		// edges, so the text goes into the body.
		text.setText(message.substring(semicolon + 1));
		if (w > 0) {
			// The text spans the middle eight tenths: a 200 px balloon gives 160 px of text width.
			text.setWidth(w * 8 / 10);
		}
		text.setX(x + w / 10);
		text.setY(y + h / 7);
		image.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (image != null) {
			image.setVisibility(View.INVISIBLE);
			text.setVisibility(View.INVISIBLE);
		}
	}
}
