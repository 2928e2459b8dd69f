/*
 * Shared setup for tests. loaded(int) builds the activity, calls the renderer's surface callbacks
 * with null GL at 480×800, then runs the given number of frames; loaded() uses 12. tick() only
 * calls updateFrame and does not idle the looper.
 */
package jp.co.norvirel.EclipseBook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;

/** Starts EclipseBook as a user would; the GL thread's part is run here, then the frame loop shows the first view. */
final class ChartFixture {
	static EclipseBook loaded() {
		return tick(loaded(0), 12);
	}

	static EclipseBook loaded(int ticks) {
		EclipseBook eb = Robolectric.buildActivity(EclipseBook.class).setup().get();
		eb.starChart.renderer.onSurfaceCreated(null, null);
		eb.starChart.renderer.onSurfaceChanged(null, 480, 800);
		return tick(eb, ticks);
	}

	static EclipseBook tick(EclipseBook eb, int ticks) {
		for (int i = 0; i < ticks; i++) eb.updateFrame();
		return eb;
	}

	/** Loaded, then the eclipse whose list row starts with label chosen from the date button's list. */
	static EclipseBook eclipse(String label) {
		EclipseBook eb = loaded();
		eb.dateButton.performClick();
		ListAdapter rows = eb.dateList.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (String.valueOf(rows.getItem(i)).startsWith(label)) rows.getView(i, null, eb.dateList).performClick();
		// Runs the work the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return eb;
	}
}
