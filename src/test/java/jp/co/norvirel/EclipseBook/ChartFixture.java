package jp.co.norvirel.EclipseBook;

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
}
