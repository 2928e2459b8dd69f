/*
 * Checks StarChartGLSurfaceView's sun direction and eclipse circumstances, and EclipseBook's
 * per-place eclipse list, against fixed reference values in JST for Tokyo unless a test moves the
 * place. chart() builds a bare view for pure computation. book() builds the whole activity and
 * overwrites place 0, so list tests see the app's filtering rules. Times are compared as minutes
 * since midnight, within a tolerance.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The ephemeris as the chart, MoonRenderer and the eclipse list use it, against independently computed reference values. */
@RunWith(RobolectricTestRunner.class)
public class AstronomyTest {
	@After
	public void resetZone() { StarChartGLSurfaceView.timeZoneHours = 9.0; }

	private static StarChartGLSurfaceView chart(double lat, double lon) {
		StarChartGLSurfaceView chart = new StarChartGLSurfaceView(RuntimeEnvironment.getApplication(), null);
		chart.setLocation(9, lat, lon, 9);
		return chart;
	}

	private static Calendar at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() first zeroes every field, seconds and milliseconds included; months are 1-based
		// here and shifted for Calendar.
		c.set(y, m - 1, d, h, min, 0);
		return c;
	}

	@Test
	public void sunDirectionAtTokyo() {
		// Reference: 2035-09-02 10:00 JST, altitude 53.97°, azimuth 134.05° from north through east.
		SphericalMath.Vector3 sun = chart(35.7, 139.7).getSunDisc(at(2035, 9, 2, 10, 0));
		assertEquals(53.97, Math.toDegrees(sun.latitude), 0.5);
		// Normalises the azimuth into 0..360: −225.95° becomes 134.05°.
		assertEquals(134.05, (Math.toDegrees(sun.longitude) + 360) % 360, 0.5);
	}

	@Test
	public void eclipseTimesAtTokyo() {
		// [0] sunrise and [1] sunset are the app's rule (MoonRenderer.sunUp: the Sun's centre at
		// altitude 0, no refraction), so the reference's no-refraction times; [2] greatest, [3] begin, [4] end
		// are the reference's local circumstances. All JST, within 2 minutes.
		String[][] cases = {
			{"2012-05-21", "04:36:30", "18:39:27", "07:34:35", "06:19:10", "09:02:39"},
			{"2030-06-01", "04:31:28", "18:46:51", "17:07:45", "15:53:20", "18:13:04"},
			{"2035-09-02", "05:17:40", "18:03:54", "10:08:30", "08:45:16", "11:37:05"}};
		StarChartGLSurfaceView chart = chart(35.7, 139.7);
		for (String[] c : cases) {
			String[] d = c[0].split("-");
			Calendar[] t = chart.computeEclipseTimes(at(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]), 0, 0));
			for (int i = 0; i < 5; i++) {
				String[] hms = c[i + 1].split(":");
				// Example: 07:34:35 becomes 454.58 minutes. The actual side drops seconds, which
				// the 2-minute tolerance absorbs.
				double want = Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1]) + Integer.parseInt(hms[2]) / 60.0;
				assertEquals(c[0] + " [" + i + "]", want, t[i].get(Calendar.HOUR_OF_DAY) * 60 + t[i].get(Calendar.MINUTE), 2);
			}
		}
		// Reference: 2011/06/02 is seen from Sapporo but not from Tokyo, where the Moon passes close by the Sun.
		assertNull(chart.computeEclipseTimes(at(2011, 6, 2, 0, 0))[2]);
		assertNull(chart.eclipseInfo);
	}

	private static EclipseBook book(float lat, float lon, float zone) {
		EclipseBook book = Robolectric.buildActivity(EclipseBook.class).setup().get();
		book.selectedLocation = 0;
		book.latitudes[0] = lat;
		book.longitudes[0] = lon;
		book.timeZones[0] = zone;
		book.starChart.setLocation(zone, lat, lon, zone);
		return book;
	}

	private static List<String> listed(EclipseBook book, float lat, float lon) {
		book.latitudes[0] = lat;
		book.longitudes[0] = lon;
		book.starChart.setLocation(9, lat, lon, 9);
		// 1000 is no valid longitude, so it differs from any place set here before the list is
		// rebuilt.
		book.cachedLongitude = 1000;
		book.buildEclipseList();
		List<String> dates = new ArrayList<>();
		// %<t reuses the same Calendar, giving year/month/day with zero padding.
		for (Object c : book.eclipseCalendars) dates.add(String.format("%tY/%<tm/%<td", (Calendar) c));
		return dates;
	}

	@Test
	public void eclipseListPerPlace() {
		// The reference's visible dates (those seen only at night left out). The table's own longitude bands leave
		// out 2010/01/15 (15..120) for Tokyo and Naha and 2031/05/21 (0..120) for Naha.
		EclipseBook book = book(35.7f, 139.7f, 9);
		List<String> common = Arrays.asList("2009/07/22", "2012/05/21", "2016/03/09", "2019/01/06", "2019/12/26", "2020/06/21");
		List<String> tokyo = new ArrayList<>(common), sapporo = new ArrayList<>(), naha = new ArrayList<>(common);
		tokyo.addAll(Arrays.asList("2030/06/01", "2032/11/03", "2035/09/02"));
		sapporo.add("2007/03/19");
		// Lists are compared in order, so Sapporo's extra, earlier date comes first, followed by
		// Tokyo's.
		sapporo.addAll(tokyo);
		naha.addAll(Arrays.asList("2023/04/20", "2030/06/01", "2032/11/03", "2035/09/02"));
		assertEquals(tokyo, listed(book, 35.7f, 139.7f));
		assertEquals(sapporo, listed(book, 43.062f, 141.348f));
		assertEquals(naha, listed(book, 26.21f, 127.678f));
	}

	@Test
	public void hemisphereFlagAndBandAcrossTheDateLine() {
		EclipseBook book = book(35.7f, 139.7f, 9);
		assertNotNull(book.buildEclipseLabel("2035/09/02,  75, 170, 1,部分,partial eclipse"));
		assertNotNull(book.buildEclipseLabel("2035/09/02,  75, 170, 0,部分,partial eclipse"));
		// A flag of 1 or 0 is accepted at this northern place, and −1 is not.
		assertNull(book.buildEclipseLabel("2035/09/02,  75, 170,-1,部分,partial eclipse"));
		// start > end: the band runs east across ±180°
		assertNotNull(book.buildEclipseLabel("2012/05/21, 105,-105, 1,金環,annular eclipse"));
		assertNull(book.buildEclipseLabel("2012/05/21, 150,-105, 1,金環,annular eclipse"));
		// a place west of 180° (30N 178W, zone +12) sees 2035/09/02 at 13:20-15:50 local
		book = book(30f, -178f, 12);
		assertNotNull(book.buildEclipseLabel("2035/09/02, 170,-170, 1,皆既,total eclipse"));
		// A band running east from 170 across ±180 to −170 contains −178; a band ending at −179
		// stops short of it.
		assertNull(book.buildEclipseLabel("2035/09/02, 170,-179, 1,皆既,total eclipse"));
	}

	@Test
	public void nightOnlyEclipseIsDropped() {
		// Reference: Tokyo 2017/08/22, overlap 01:32-03:01 JST, Sun below the horizon.
		EclipseBook book = book(35.7f, 139.7f, 9);
		assertNull(book.buildEclipseLabel("2017/08/22,-180, 180, 0,皆既,total eclipse"));
		// The label is dropped, yet the begin time is still computed: 01:32 is 1×60+32 = 92
		// minutes.
		assertEquals(92, book.starChart.eclipseTimes[3].get(Calendar.HOUR_OF_DAY) * 60 + book.starChart.eclipseTimes[3].get(Calendar.MINUTE), 2);
	}
}
