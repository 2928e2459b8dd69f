/*
 * Drives one scripted session through Robolectric. The splash hands over to EclipseBook, the
 * chart's GL callbacks are invoked by hand, and show() captures each stage, numbering the PNG
 * files in call order and printing what was seen. tick() stands in for the frame loop and the main
 * looper together, so every user action is followed by some ticks before it is photographed. The
 * steps depend on one another: the list row, picker and sensor stages expect the state the earlier
 * ones left.
 */
package jp.co.norvirel.EclipseBook;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.TimeZone;

/**
 * Not a test: starts the app as a user would and walks the main screen, saving a PNG of each
 * step under target/screens. Run it with: mvn -B test -Dtest=AppRun
 * The GL thread is the host's part: the run calls the chart renderer itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port")
public class AppRun {
	private EclipseBook app;
	private int step;

	@Test
	public void walk() throws Exception {
		// Fixes the zone to Tokyo so the listed eclipse times and date texts come out the same on
		// any host.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Lets the splash's queued main-thread work run, so its intent for the next activity
		// exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent next = shadowOf(splash).getNextStartedActivity();
		app = Robolectric.buildActivity(EclipseBook.class, next).setup().get();
		StarChartGLSurfaceView chart = app.starChart;
		// No GL thread exists here, so surface setup is called with null GL at the activity's
		// display size.
		chart.renderer.onSurfaceCreated(null, null);
		chart.renderer.onSurfaceChanged(null, app.displayWidth, app.displayHeight);
		tick(20);
		chart.renderer.onDrawFrame(null);
		show("loaded", "progress " + chart.loadProgress + ", place " + app.locationNames[app.selectedLocation]);

		app.dateButton.performClick();
		tick(1);
		ListAdapter rows = app.dateList.getAdapter();
		StringBuilder list = new StringBuilder();
		int chosen = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			list.append("\n    ").append(i).append(": ").append(rows.getItem(i));
			// Labels come in either of two date formats depending on locale; chosen stays −1 when
			// no row matches.
			if (String.valueOf(rows.getItem(i)).startsWith("2035/09/02") || String.valueOf(rows.getItem(i)).startsWith("Sep.02.2035")) chosen = i;
		}
		show("list", "rows" + list);

		row(chosen);
		show("eclipse", "date text " + app.dateTimeText.getText());
		// MainScreenTest shows that one progress step is one minute, with 240 at greatest eclipse,
		// so 300 is an hour after it.
		app.timeSeekBar.setProgress(300);
		tick(2);
		show("slider", "slider 300 -> " + app.dateTimeText.getText());
		app.playButton.performClick();
		chart.renderer.onDrawFrame(null);
		show("timelapse", "time-lapse " + chart.eventsReady + ", frames " + chart.solarSystem.count);
		app.playButton.performClick();
		show("marker", "time-lapse " + chart.eventsReady);

		app.dateButton.performClick();
		// The last row opens the date picker; months are zero-based, so 5 is June.
		row(app.dateList.getAdapter().getCount() - 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2030, 5, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick(2);
		show("picked", "picked 2030/06/01 -> " + app.dateTimeText.getText() + ", toast " + ShadowToast.getTextOfLatestToast());
		app.dateButton.performClick();
		row(app.dateList.getAdapter().getCount() - 1);
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2031, 0, 10);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick(2);
		show("no-eclipse", "picked 2031/01/10 -> toast " + ShadowToast.getTextOfLatestToast());

		app.dateButton.performClick();
		// Row 1 ends eclipse mode; MainScreenTest checks the header rows.
		row(1);
		show("ended", "eclipse mode " + app.intervalMode + ", date text visible " + (app.dateTimeText.getVisibility() == View.VISIBLE));

		// This press comes before any magnetic sample, so steering stays off; the second press,
		// after the samples, turns it on.
		app.playButton.performClick();
		String before = "sensor steering without magnetic data: " + app.starChart.autoDirAngle;
		sensor(Sensor.TYPE_ACCELEROMETER, 0f, 9.8f, 0.5f);
		sensor(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
		app.playButton.performClick();
		sensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
		// Thirty frames let the view azimuth settle toward targetAzimuth after the new field
		// reading.
		tick(30);
		show("sensors", before + "; with it: " + app.starChart.autoDirAngle + ", toast " + ShadowToast.getTextOfLatestToast()
				+ ", view azimuth " + app.starChart.azimuth + " (target " + app.targetAzimuth + ")");
	}

	private void sensor(int type, float... values) {
		app.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
				.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	private void row(int i) {
		app.dateList.getAdapter().getView(i, null, app.dateList).performClick();
		tick(2);
	}

	private void tick(int n) {
		for (int i = 0; i < n; i++) {
			// Runs one frame, then 600 ms of main-looper time so delayed posts and toasts run.
			app.updateFrame();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
	}

	private void show(String name, String what) throws Exception {
		View root = app.getWindow().getDecorView();
		// createBitmap rejects a zero size, which the decor view can have before layout.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++step, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[run] " + name + ": " + what + "  (" + file + ")");
	}
}
