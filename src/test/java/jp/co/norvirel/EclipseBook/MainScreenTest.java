/*
 * Covers the main screen through its own controls: loading, touch and pinch, sensor steering, the
 * eclipse list, the date picker, the time slider, the time-lapse, zones, the tutorial and saved
 * preferences. Most tests start from ChartFixture. row, tap and pick find and click list rows by
 * label and idle the looper afterwards, and sensor feeds synthetic readings straight into
 * onSensorChanged. The default locale is restored after each test because the tutorial test
 * switches to Japanese, which also changes the list's date format.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** The row of the eclipse list whose label starts with the given date. */
	private static int row(EclipseBook eb, String date) {
		ListAdapter rows = eb.dateList.getAdapter();
		// Returns −1 when no label starts with the date.
		for (int i = 0; i < rows.getCount(); i++) if (String.valueOf(rows.getItem(i)).startsWith(date)) return i;
		return -1;
	}

	private static void tap(EclipseBook eb, int row) {
		eb.dateList.getAdapter().getView(row, null, eb.dateList).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(EclipseBook eb, int y, int m, int d) {
		eb.dateButton.performClick();
		// The last row opens the date picker; months are zero-based.
		tap(eb, eb.dateList.getAdapter().getCount() - 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(y, m, d);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sensor(EclipseBook eb, int type, float... values) {
		// Timestamped with the current elapsed time and handed to the activity directly, bypassing
		// SensorManager.
		eb.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
				.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	@Test
	public void loadingEndsInTheSkyNowWithItsPanels() {
		// Both the splash and the chart are started; the progress bar is visible before any frame,
		// and 12 frames finish loading.
		Robolectric.buildActivity(SplashActivity.class).setup();
		EclipseBook eb = ChartFixture.loaded(0);
		assertEquals(View.VISIBLE, eb.progressBar.getVisibility());
		ChartFixture.tick(eb, 12);
		assertEquals(100, eb.starChart.loadProgress);
		assertEquals(View.INVISIBLE, eb.progressBar.getVisibility());
		assertEquals(View.VISIBLE, eb.settingsButton.getVisibility());
		assertFalse(eb.intervalMode);
		assertNotNull(eb.infoImage.getDrawable());
		assertEquals(View.VISIBLE, eb.skyImage.getVisibility());
	}

	@Test
	public void dragPansWithInertiaAndPinchZoomStaysInItsRange() {
		EclipseBook eb = ChartFixture.loaded();
		float before = eb.starChart.azimuth;
		long t = SystemClock.uptimeMillis();
		eb.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		// Two 20 px moves to the left turn the view.
		eb.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 280, 300, 0));
		eb.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 260, 300, 0));
		float dragged = eb.starChart.azimuth;
		assertNotEquals(before, dragged, 0.01f);
		eb.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 260, 300, 0));
		assertTrue(eb.starChart.inertiaActive);
		// Allows at most 200 frames for the inertia to die out; it must stop, having moved the
		// view further.
		for (int i = 0; i < 200 && eb.starChart.inertiaActive; i++) eb.updateFrame();
		assertFalse(eb.starChart.inertiaActive);
		assertNotEquals(dragged, eb.starChart.azimuth, 0.01f);

		ScaleGestureDetector pinch = mock(ScaleGestureDetector.class);
		// Mockito repeats the last value, so the first onScale sees 100 and later calls see 0.001;
		// zoom is clamped to 40 and 1.
		when(pinch.getScaleFactor()).thenReturn(100f, 0.001f);
		eb.scaleListener.onScaleBegin(pinch);
		eb.scaleListener.onScale(pinch);
		assertEquals(40f, eb.zoom, 0f);
		eb.scaleListener.onScale(pinch);
		assertEquals(1f, eb.zoom, 0f);
	}

	@Test
	public void playButtonSteersBySensorsOnlyWithMagneticData() {
		EclipseBook eb = ChartFixture.loaded();
		eb.playButton.performClick();
		// With no magnetic reading yet, the press leaves steering off and shows no toast.
		assertFalse(eb.starChart.autoDirAngle);
		assertNull(ShadowToast.getTextOfLatestToast());

		sensor(eb, Sensor.TYPE_ACCELEROMETER, 0f, 9.8f, 0.5f);
		sensor(eb, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
		eb.playButton.performClick();
		assertTrue(eb.starChart.autoDirAngle);
		assertEquals(eb.getString(R.string.auto_dir_angle), ShadowToast.getTextOfLatestToast());
		sensor(eb, Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
		// A new magnetic reading marks an update pending; the 30 frames then bring the azimuth
		// within 2° of targetAzimuth.
		assertTrue(eb.pendingUpdate);
		for (int i = 0; i < 30; i++) eb.updateFrame();
		assertEquals(eb.targetAzimuth, eb.starChart.azimuth, 2f);
		eb.playButton.performClick();
		assertFalse(eb.starChart.autoDirAngle);
		assertEquals(eb.getString(R.string.manual_dir_angle), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eclipseListEntersAndEndsEclipseMode() {
		EclipseBook eb = ChartFixture.loaded();
		eb.dateButton.performClick();
		ListAdapter rows = eb.dateList.getAdapter();
		assertEquals(eb.getString(R.string.select_eclipse_date), rows.getItem(0));
		assertEquals(eb.getString(R.string.select_eclipse_end), rows.getItem(1));
		assertEquals(eb.getString(R.string.set_the_date), rows.getItem(rows.getCount() - 1));
		int row = row(eb, "Sep.02.2035");
		tap(eb, row);
		// Two header rows precede the eclipses, so the eclipse index is the row minus 2.
		assertEquals(row - 2, eb.solarEclipseIndex);
		assertTrue(eb.intervalMode);
		assertEquals(View.VISIBLE, eb.timeSeekBar.getVisibility());
		// Greatest eclipse is near 10:08, so the minute may be 07, 08 or 09.
		assertTrue(eb.dateTimeText.getText().toString().matches("2035/09/02 10:0[789]"));

		eb.dateButton.performClick();
		// Reopening the list marks the chosen row; row 1 then ends eclipse mode and hides the date
		// text.
		assertEquals(row, eb.dateListAdapter.selectedIndex);
		tap(eb, 1);
		assertFalse(eb.intervalMode);
		assertEquals(View.INVISIBLE, eb.dateTimeText.getVisibility());
	}

	@Test
	public void datePickerRowTakesAnyDateAndToastsWithoutAnEclipse() {
		EclipseBook eb = ChartFixture.loaded();
		// Month 0 is January; a date without an eclipse raises a toast.
		pick(eb, 2031, 0, 10);
		assertEquals(eb.getString(R.string.no_eclipse_of_the_sun), ShadowToast.getTextOfLatestToast());
		pick(eb, 2030, 5, 1);
		assertTrue(eb.intervalMode);
		// The picked eclipse day is accepted, with greatest eclipse shown at 17:06 to 17:09.
		assertTrue(eb.dateTimeText.getText().toString().matches("2030/06/01 17:0[6-9]"));
	}

	@Test
	public void sliderMovesMinuteByMinuteAroundGreatestEclipse() throws Exception {
		EclipseBook eb = ChartFixture.eclipse("Sep.02.2035");
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		long greatest = format.parse(eb.dateTimeText.getText().toString()).getTime();
		eb.timeSeekBar.setProgress(241);
		// One slider step is one minute: 241 is a minute past greatest, so 240 is greatest and 0
		// is four hours earlier, about 06:08.
		assertEquals(greatest + 60000, format.parse(eb.dateTimeText.getText().toString()).getTime());
		eb.timeSeekBar.setProgress(0);
		assertTrue(eb.dateTimeText.getText().toString().startsWith("2035/09/02 06:0"));
	}

	@Test
	public void playButtonSwitchesTheTimelapseInEclipseMode() {
		EclipseBook eb = ChartFixture.eclipse("Sep.02.2035");
		eb.playButton.performClick();
		assertTrue(eb.starChart.eventsReady);
		// The time-lapse fills more than ten frames of bodies with HH:MM labels and hides the
		// slider; a second press undoes both.
		assertTrue(eb.starChart.solarSystem.count > 10);
		assertTrue(eb.starChart.solarSystem.labels[1].matches("\\d\\d:\\d\\d"));
		assertEquals(View.INVISIBLE, eb.timeSeekBar.getVisibility());
		eb.playButton.performClick();
		assertFalse(eb.starChart.eventsReady);
		assertEquals(View.VISIBLE, eb.timeSeekBar.getVisibility());
	}

	@Test
	public void labelsAndDateTextAreInTheSelectedPlacesZone() {
		EclipseBook eb = ChartFixture.eclipse("Sep.02.2035");
		eb.selectedLocation = 1;
		eb.timeZones[1] = -3;
		// Zone −3 is 12 hours behind zone 9, so greatest eclipse near 10:08 shows as about 22:08
		// the day before.
		eb.applySliderTime(240);
		assertTrue(eb.dateTimeText.getText().toString().startsWith("2035/09/01 22:0"));
		// 100 is no valid zone, so it differs from the place's zone and the labels are rebuilt in
		// zone −3, moving the date back a day.
		eb.cachedTimeZone = 100;
		String[] labels = eb.buildEclipseList();
		assertTrue(String.join(";", labels).contains("Sep.01.2035"));
	}

	@Test
	public void japaneseTutorialStepsWithTheUser() {
		Locale.setDefault(Locale.JAPAN);
		EclipseBook eb = ChartFixture.loaded();
		// The Japanese locale starts the tutorial, and each step waits for the user's matching
		// action.
		assertEquals(EclipseBook.ViewState.Info1, eb.viewState);
		assertEquals(View.VISIBLE, eb.tutorialText.getVisibility());
		eb.tutorialText.performClick();
		assertEquals(EclipseBook.ViewState.ShowList, eb.viewState);
		eb.dateButton.performClick();
		assertEquals(EclipseBook.ViewState.ListTap, eb.viewState);
		// Japanese labels use the numeric date form instead of the English one.
		tap(eb, row(eb, "2035/09/02"));
		assertEquals(EclipseBook.ViewState.Slider, eb.viewState);
		// Help closes a running tutorial, and a second press starts it over.
		eb.helpButton.performClick();
		assertEquals(EclipseBook.ViewState.NON, eb.viewState);
		assertEquals(View.INVISIBLE, eb.tutorialText.getVisibility());
		eb.helpButton.performClick();
		assertEquals(EclipseBook.ViewState.Info1, eb.viewState);
	}

	@Test
	public void preferencesComeBackAfterRecreation() {
		ActivityController<EclipseBook> first = Robolectric.buildActivity(EclipseBook.class).setup();
		EclipseBook eb = first.get();
		eb.starChart.nightVision = true;
		eb.starChart.raDecLine = 1;
		eb.starChart.azimuth = 33f;
		eb.latitudes[1] = 26.21f;
		eb.longitudes[1] = 127.68f;
		eb.locationNames[1] = "Naha";
		eb.nowLocation = false;
		eb.zoom = 3f;
		// The new activity reads everything back, so the values must be stored while the first one
		// pauses, stops or is destroyed; with place 1 filled and nowLocation false, the selection
		// comes back as 1.
		first.pause().stop().destroy();
		EclipseBook again = Robolectric.buildActivity(EclipseBook.class).setup().get();
		assertTrue(again.starChart.nightVision);
		assertEquals(1, again.starChart.raDecLine);
		assertEquals(33f, again.starChart.azimuth, 0f);
		assertEquals(1, again.selectedLocation);
		assertEquals(26.21f, again.latitudes[1], 0f);
		assertEquals("Naha", again.locationNames[1]);
		assertEquals(3f, again.zoom, 0f);
	}
}
