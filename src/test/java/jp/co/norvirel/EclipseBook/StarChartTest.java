/*
 * Tests StarChartGLSurfaceView directly, without an activity. build() creates the view, gives it
 * its eclipse and moon bitmaps, and calls the renderer's surface callbacks by hand with an 800x480
 * size, so each test starts from a loaded scene. Tests set a time with updateScene and read
 * catalog arrays, vertex buffers and sprites back to compare angles against reference coordinates.
 * The timelapse test follows the eclipse path in order: setLocation, computeEclipseTimes,
 * prepareSnapshot, updateScene, computeEclipseFrames, then a draw.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import unnamed.StarCatalog;

@RunWith(RobolectricTestRunner.class)
public class StarChartTest {
	private StarChartGLSurfaceView chart;

	@Before
	public void build() {
		Context context = RuntimeEnvironment.getApplication();
		Resources res = context.getResources();
		chart = new StarChartGLSurfaceView(context, null);
		chart.setEclipseBitmaps(BitmapFactory.decodeResource(res, R.drawable.img_moon_sip), BitmapFactory.decodeResource(res, R.drawable.earth50_85));
		chart.setMoonBitmap(BitmapFactory.decodeResource(res, R.drawable.img_moon_512));
		// The GL callbacks are called with null arguments; onSurfaceChanged gives the renderer an
		// 800x480 viewport.
		chart.renderer.onSurfaceCreated(null, null);
		chart.renderer.onSurfaceChanged(null, 800, 480);
	}

	private static Calendar at(int hour) { // local time (UTC+9) on 2035-09-02
		// clear() zeroes every field, seconds and milliseconds included, so each call with the
		// same hour gives the same instant.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2035, Calendar.SEPTEMBER, 2, hour, 0, 0);
		return c;
	}

	/**
	 * Converts RA in hours (times 15 gives degrees) and declination into a unit vector with y
	 * toward the celestial pole; for example RA 6h, Dec 0 gives (0, 0, 1).
	 */
	private static float[] equatorial(double raHours, double decDeg) {
		double a = Math.toRadians(raHours*15), d = Math.toRadians(decDeg);
		return new float[]{(float)(-Math.cos(d)*Math.cos(a)), (float)Math.sin(d), (float)(Math.cos(d)*Math.sin(a))};
	}

	/**
	 * Divides by both lengths, so inputs need not be unit vectors; a zero vector yields NaN.
	 */
	private static double degreesBetween(float[] a, float[] b) {
		double dot = 0, na = 0, nb = 0;
		for(int i = 0; i < 3; i++) { dot += a[i]*b[i]; na += a[i]*a[i]; nb += b[i]*b[i]; }
		return Math.toDegrees(Math.acos(dot/Math.sqrt(na*nb)));
	}

	@Test
	public void catalogIsLoadedWhenProgressReaches100() {
		StarCatalog catalog = chart.starCatalog;
		System.out.println("stars " + catalog.starCount + ", polylines " + catalog.lines.size() + " (" + chart.meshRenderer.vertexCount/2
				+ " segments), constellations " + catalog.names.size() + ", Messier " + chart.dsoRenderer.kinds.length
				+ ", star names " + chart.lineRenderer.textureIds.length);
		// Loading must be complete by the end of build().
		assertEquals(100, chart.loadProgress);
		assertEquals(1627, catalog.starCount);
		assertEquals(150, catalog.lines.size());
		assertEquals(89, catalog.names.size());
		assertEquals(110, chart.dsoRenderer.kinds.length);
		// brightest first, so each magnitude group is one run: 15 stars of magnitude <= 1
		for(int i = 1; i < catalog.starCount; i++) assertTrue(catalog.stars[i*3+2] >= catalog.stars[i*3-1]);
		assertEquals(15, chart.starFieldRenderer.groupEnd[1]);
		int steps = 0;
		// Counts advance() calls on a fresh catalog; at least five are required, and 3 + 3 per
		// step must stay under 100, so 30 steps give 93 and pass.
		for(StarCatalog c = new StarCatalog(); c.advance(); ) steps++;
		assertTrue(steps >= 5 && 3 + 3*steps < 100);
	}

	@Test
	public void drawsByDayAndByNightInEveryMode() {
		// 10:00 local must put the Sun above 50° and 22:00 below -10°.
		for(int hour : new int[]{10, 22}) {
			chart.updateScene(at(hour), true);
			double sun = Math.toDegrees(chart.getSunDisc(at(hour)).latitude);
			assertTrue(hour == 10 ? sun > 50 : sun < -10);
			// Modes 0 to 2 draw normally with raDecLine 0, 1 and 2; modes 3 to 5 repeat those in
			// night vision. Each draw only has to finish without throwing.
			for(int mode = 0; mode < 6; mode++) {
				chart.nightVision = mode >= 3;
				chart.raDecLine = mode % 3;
				chart.renderer.onDrawFrame(null);
			}
		}
		// the eclipse image in night vision, with only the eclipse bitmaps set
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// This view has no moon bitmap and no surface callbacks, yet getEclipseBitmap must still
		// return a bitmap.
		StarChartGLSurfaceView eclipseOnly = new StarChartGLSurfaceView(RuntimeEnvironment.getApplication(), null);
		eclipseOnly.setEclipseBitmaps(BitmapFactory.decodeResource(res, R.drawable.img_moon_sip), BitmapFactory.decodeResource(res, R.drawable.earth50_85));
		eclipseOnly.nightVision = true;
		assertNotNull(eclipseOnly.getEclipseBitmap(at(10)));
	}

	@Test
	public void starAndSunLieAtTheirTrueDistanceInTheChartFrame() {
		chart.updateScene(at(9), true); // 2035-09-02 00:00 UTC
		StarCatalog catalog = chart.starCatalog;
		float[] regulus = null, sun = new float[3];
		for(int i = 0; i < catalog.starCount; i++) {
			// Finds Regulus by its catalog RA and Dec; its vertex sits at the same index in
			// starFieldRenderer.vertices, so catalog and vertex order must match.
			if(Math.abs(catalog.stars[i*3] - 10.1395) < 1e-3 && Math.abs(catalog.stars[i*3+1] - 11.967) < 1e-2) {
				regulus = new float[3];
				for(int k = 0; k < 3; k++) regulus[k] = chart.starFieldRenderer.vertices.get(i*3 + k);
			}
		}
		for(Object o : chart.planetSpriteRenderer.sprites) {
			PlanetSpriteRenderer.PlanetSprite sprite = (PlanetSpriteRenderer.PlanetSprite)o;
			if(sprite.bodyIndex == LunarEphemeris.CelestialBody.SUN.index()) {
				for(int k = 0; k < 3; k++) sun[k] = sprite.vertexBuffer.get(k);
			}
		}
		// Regulus 10h08m22.3s +11°58'02"; the Sun's J2000 place from the reference
		double expected = degreesBetween(equatorial(10 + 8/60.0 + 22.3/3600, 11 + 58/60.0 + 2/3600.0), equatorial(10.699550, 8.23622));
		double actual = degreesBetween(regulus, sun);
		System.out.println("Regulus-Sun " + actual + " deg, true " + expected);
		assertEquals(expected, actual, 0.5);
	}

	/**
	 * Corner i of a quad is the xyz triple starting at i*3.
	 */
	private static float[] corner(java.nio.FloatBuffer quad, int i) {
		return new float[]{quad.get(i*3), quad.get(i*3+1), quad.get(i*3+2)};
	}

	@Test
	public void sunMeshIsSquareOnTheSkyWhereverTheSunIs() {
		Calendar solstice = Calendar.getInstance();
		solstice.clear();
		solstice.set(2020, Calendar.JUNE, 21, 17, 10, 0); // the Sun near RA 6h, where 1/cos(longitude) blows up
		chart.updateScene(solstice, true);
		java.nio.FloatBuffer quad = chart.planetRenderer.meshes.vertexBuffers[LunarEphemeris.CelestialBody.SUN.index()];
		// Corners 0-1 span east-west and 0-2 north-south; their ratio must be 1 within 2%.
		double eastWest = degreesBetween(corner(quad, 0), corner(quad, 1)), northSouth = degreesBetween(corner(quad, 0), corner(quad, 2));
		assertEquals(1, eastWest/northSouth, 0.02);
	}

	@Test
	public void timelapseFramesOfTheTokyoEclipse() {
		chart.setLocation(9, 35.7, 139.7, 9);
		Calendar[] events = chart.computeEclipseTimes(at(0));
		assertNotNull(chart.eclipseInfo);
		// events[2] is the peak; it is cloned so the later calls cannot alter the events array.
		Calendar peak = (Calendar)events[2].clone();
		chart.prepareSnapshot(peak);
		chart.updateScene(peak, true);
		int n = chart.computeEclipseFrames(events, 300, 50, peak);
		String[] labels = chart.solarSystem.labels;
		System.out.println(n + " frames " + labels[0] + " " + labels[1] + " .. " + labels[n-1]);
		assertTrue(n > 30 && chart.eventsReady);
		// Every frame label is HH:mm.
		for(int i = 0; i < n; i++) assertTrue(labels[i], labels[i].matches("\\d\\d:\\d\\d"));
		// 5-minute frames from first contact (08:45) to last contact (11:37), label 0 the given time
		assertTrue(labels[1].compareTo("08:45") >= 0 && labels[1].compareTo("08:51") < 0);
		assertTrue(labels[n-1].compareTo("11:37") >= 0 && labels[n-1].compareTo("11:43") < 0);
		// the last frame's Sun, drawn in the chart at the peak's time, stands where the Sun is at that frame's time
		float[] drawn = new float[3];
		// The sum of the four corners points at the quad's centre; its length does not matter
		// because degreesBetween normalises.
		for(int c = 0; c < 4; c++) for(int k = 0; k < 3; k++) drawn[k] += corner(chart.planetRenderer.meshes.vertexBuffers[n-1], c)[k];
		float[] o = chart.observerFrame.m, seen = new float[3]; // the observer frame: west, up, north
		// Multiplies by the transpose of observerFrame.m, turning the chart vector into west, up
		// and north components.
		for(int k = 0; k < 3; k++) seen[k] = o[k]*drawn[0] + o[3+k]*drawn[1] + o[6+k]*drawn[2];
		Calendar then = (Calendar)peak.clone();
		// Rebuilds the frame's time from its label on the peak's date.
		then.set(Calendar.HOUR_OF_DAY, Integer.parseInt(labels[n-1].substring(0, 2)));
		then.set(Calendar.MINUTE, Integer.parseInt(labels[n-1].substring(3)));
		SphericalMath.Vector3 sun = chart.getSunDisc(then);
		// Turns the Sun's altitude and azimuth into west, up and north, with azimuth 0 pointing
		// north; the drawn Sun must lie within 1° of it.
		float[] truth = {(float)(-Math.cos(sun.latitude)*Math.sin(sun.longitude)), (float)Math.sin(sun.latitude), (float)(Math.cos(sun.latitude)*Math.cos(sun.longitude))};
		assertEquals(0, degreesBetween(seen, truth), 1);
		assertNotNull(chart.eclipseRenderer.frames[0]);
		assertEquals(n, chart.eclipseRenderer.quads.length);
		chart.renderer.onDrawFrame(null);
		// 0 is GL's "no texture", so a nonzero id shows the draw uploaded the first frame's
		// texture.
		assertTrue(chart.eclipseRenderer.textureIds[0] != 0);
	}
}
