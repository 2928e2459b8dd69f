/*
 * Tests the eclipse thumbnail sheet (EclipseSolarView) and the city map (EachPlacesView) by
 * counting pixels of exact colours in the bitmaps they show. The views are opened either from
 * EclipseBook, by a long press on the date or the each-place button, or built directly from date
 * extras. Times come from the sheet's log lines or the city titles. The interval is read from and
 * kept in the "StarBookEclipse" preferences. The class-level qualifiers fix a portrait screen,
 * which sets the map width, and one test switches to landscape.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port")
public class ThumbnailsTest {
	/**
	 * Exact colours as drawn; DIM_SUN is the colour of a Sun shown after sunset.
	 */
	private static final int SUN = Color.rgb(255, 250, 220), MOON = Color.rgb(25, 25, 25), DIM_SUN = Color.rgb(95, 93, 82);
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Pixels of the colour in the box: BackgroundPainter's Sun or Moon, or the titles' white. */
	private static int count(Bitmap b, int x0, int y0, int w, int h, int rgb) {
		int n = 0;
		for (int y = y0; y < y0 + h; y++)
			for (int x = x0; x < x0 + w; x++) if ((b.getPixel(x, y) & 0xffffff) == (rgb & 0xffffff)) n++;
		return n;
	}

	/** Pixels of the colour in thumbnail k of a sheet of five a row (the label row below each is left out). */
	private static int tile(Bitmap sheet, int k, int rgb) {
		// Width of one column after a 10-pixel margin on each side; a 1000-pixel sheet gives 196.
		int w = (sheet.getWidth() - 20) / 5;
		// Each box is 10 pixels narrower than its column, and rows are w+30 apart to skip the
		// labels; with w=196, thumbnail 7 starts at (402, 236).
		return count(sheet, 10 + k % 5 * w, 10 + k / 5 * (w + 30), w - 10, w, rgb);
	}

	private static int minutes(String hhmm) {
		// "HH:mm" becomes minutes after midnight, so "10:08" gives 608.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	/** The thumbnails of Tokyo's eclipse on that date, started with the extras' defaults (Tokyo, zone +9). */
	private static ActivityController<EclipseSolarView> sheet(int y, int m, int d) {
		// timeZoneHours is static and carries into later tests, so it is set before every build.
		StarChartGLSurfaceView.timeZoneHours = 9;
		return Robolectric.buildActivity(EclipseSolarView.class, new Intent(RuntimeEnvironment.getApplication(),
				EclipseSolarView.class).putExtra("EclipseYear", y).putExtra("EclipseMonth", m).putExtra("EclipseDate", d)).setup();
	}

	@Test
	public void longPressOnTheDateOpensTheThumbnailsOfTheEclipse() {
		EclipseBook eb = ChartFixture.eclipse("Sep.02.2035");
		// performLongClick returns true only when a handler consumed it.
		assertTrue(eb.dateButton.performLongClick());
		EclipseSolarView v = Robolectric.buildActivity(EclipseSolarView.class, shadowOf(eb).getNextStartedActivity()).setup().get();
		assertEquals("Sep.02.2035", v.dateText.getText().toString());
		// The time of each thumbnail, as the sheet logs it while drawing.
		List<Integer> times = ShadowLog.getLogsForTag("Moon").stream().filter(l -> l.msg.endsWith("tmSunEcli"))
				.map(l -> minutes(l.msg.substring(11, 16))).collect(Collectors.toList());
		int n = times.size();
		// Consecutive thumbnails are exactly 10 minutes apart.
		for (int k = 1; k < n; k++) assertEquals(10, times.get(k) - times.get(k - 1), 0);
		// The first and last thumbnails must span first contact (08:45) to last contact (11:37).
		assertTrue(times.get(0) <= minutes("08:45") && times.get(n - 1) >= minutes("11:37"));
		// The middle thumbnail must fall within 2 minutes of 10:08:30.
		assertEquals(minutes("10:08") + 0.5, times.get(n / 2), 2);
		Bitmap sheet = shown(v.thumbnailView);
		// Thumbnail 0 is at or before first contact, so its Sun count is the full-disc baseline;
		// thumbnail 2 keeps over 90%, and the middle one keeps under 5% with the Moon covering
		// over half.
		int full = tile(sheet, 0, SUN);
		assertTrue(full > 1000);
		assertTrue(tile(sheet, 2, SUN) > full * 9 / 10);
		assertTrue(tile(sheet, n / 2, SUN) < full / 20);
		assertTrue(tile(sheet, n / 2, MOON) > full / 2);
	}

	@Test
	public void eachPlaceButtonShowsTheGreatestEclipseInEightCities() {
		// The Japanese locale makes EclipseBook use the "2030/06/01" date form.
		Locale.setDefault(Locale.JAPAN);
		EclipseBook eb = ChartFixture.eclipse("2030/06/01");
		assertEquals(View.VISIBLE, eb.eachPlaceButton.getVisibility());
		eb.eachPlaceButton.performClick();
		EachPlacesView v = Robolectric.buildActivity(EachPlacesView.class, shadowOf(eb).getNextStartedActivity()).setup().get();
		Bitmap map = shown(v.imageView);
		assertEquals(1000, map.getWidth());
		String[] greatest = {"16:57", "17:04", "17:08", "17:06", "17:08", "17:08", "17:11", "17:17"};
		for (int i = 0; i < 8; i++) {
			// City tiles are 500 pixels square, two per row in portrait, which gives a
			// 1000-pixel-wide map with four rows.
			int x = 500 * (i % 2), y = 500 * (i / 2);
			// The white title band must hold over 1000 pixels, and the disc box must show both Sun
			// and Moon.
			assertTrue(count(map, x + 100, y + 10, 300, 50, Color.WHITE) > 1000);
			assertTrue(count(map, x + 100, y + 100, 300, 300, SUN) > 2000);
			assertTrue(count(map, x + 100, y + 100, 300, 300, MOON) > 20000);
			// The tile's title, drawn above: the city and its time of greatest eclipse.
			v.renderCityMoon(i, 500);
			String[] title = v.chartRenderer.title.split(" ");
			assertEquals(v.cityNames[i], title[0]);
			// Each city's time of greatest eclipse must be within 2 minutes of the reference.
			assertEquals(minutes(greatest[i]), minutes(title[1]), 2);
		}
	}

	@Test
	public void intervalStaysFrom3To20MinutesAndIsKept() {
		// Starting at a stored 19, the first plus reaches 20 and the second is refused with a
		// toast.
		RuntimeEnvironment.getApplication().getSharedPreferences("StarBookEclipse", 0).edit().putInt("IntvlTime", 19).commit();
		ActivityController<EclipseSolarView> c = sheet(2019, 12, 26);
		c.get().plusButton.performClick();
		c.get().plusButton.performClick();
		assertEquals(c.get().getString(R.string.err_interval2_of_thumbnail), ShadowToast.getTextOfLatestToast());
		// recreate reads the interval back from preferences, so 20 must have been saved.
		c.recreate();
		assertEquals("Interval: 20min.", c.get().intervalText.getText().toString());
		RuntimeEnvironment.getApplication().getSharedPreferences("StarBookEclipse", 0).edit().putInt("IntvlTime", 4).commit();
		c.recreate();
		// From 4, the first minus reaches 3 and the second is refused.
		c.get().minusButton.performClick();
		c.get().minusButton.performClick();
		assertEquals(c.get().getString(R.string.err_interval_of_thumbnail), ShadowToast.getTextOfLatestToast());
		c.recreate();
		assertEquals("Interval: 3min.", c.get().intervalText.getText().toString());
		// Tokyo 2035-09-02 lasts 172 minutes: 3-minute thumbnails would need more than nine rows
		RuntimeEnvironment.getApplication().getSharedPreferences("StarBookEclipse", 0).edit().putInt("IntvlTime", 4).commit();
		c = sheet(2035, 9, 2);
		// 172 / 3 is about 58 thumbnails, or 12 rows of five, so the step to 3 is refused; 4
		// minutes gives about 43, which fits in nine rows.
		c.get().minusButton.performClick();
		assertEquals(c.get().getString(R.string.err_interval_of_thumbnail), ShadowToast.getTextOfLatestToast());
		assertEquals("Interval: 4min.", c.get().intervalText.getText().toString());
		// After the refusal, the sheet still shows a live bitmap.
		assertFalse(shown(c.get().thumbnailView).isRecycled());
	}

	@Test
	public void thumbnailsAfterSunsetAreDimmed() {
		// Tokyo 2019-12-26: the eclipse ends at 16:35, after the 16:34 sunset; 14 thumbnails, the last at 16:36.
		Bitmap sheet = shown(sheet(2019, 12, 26).get().thumbnailView);
		// Thumbnail 12 is before sunset and fully bright; thumbnail 13 uses only the dimmed
		// colour.
		assertTrue(tile(sheet, 12, SUN) > 300);
		assertEquals(0, tile(sheet, 12, DIM_SUN));
		assertEquals(0, tile(sheet, 13, SUN));
		assertTrue(tile(sheet, 13, DIM_SUN) > 300);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void eachPlaceTilesGoFourARowInLandscape() {
		StarChartGLSurfaceView.timeZoneHours = 9;
		EachPlacesView v = Robolectric.buildActivity(EachPlacesView.class, new Intent(RuntimeEnvironment.getApplication(),
				EachPlacesView.class).putExtra("Year", 2030).putExtra("Month", 6).putExtra("Day", 1)).setup().get();
		Bitmap map = shown(v.imageView);
		// In landscape the tiles go four to a row, so the map is 2000 pixels wide with two rows.
		assertEquals(2000, map.getWidth());
		for (int i = 0; i < 8; i++) assertTrue(count(map, 500 * (i % 4) + 100, 500 * (i / 4) + 100, 300, 300, SUN) > 2000);
		// Reference: 2023/04/20 is seen from Naha but not from Sapporo, the first city, whose tile stays empty.
		v = Robolectric.buildActivity(EachPlacesView.class, new Intent(RuntimeEnvironment.getApplication(),
				EachPlacesView.class).putExtra("Year", 2023).putExtra("Month", 4).putExtra("Day", 20)).setup().get();
		map = shown(v.imageView);
		// Tile 0 has no Sun, while the box at (1600, 600) is tile 7, column 3 of row 1, which
		// does.
		assertEquals(0, count(map, 100, 100, 300, 300, SUN));
		assertTrue(count(map, 1600, 600, 300, 300, SUN) > 2000);
	}
}
