/*
 * Tests the place screen end to end. open() clicks the main screen's mode button, builds
 * LocationSettings from the intent it started and gives it a mocked map; tap, type, add and press
 * then drive its buttons and dialogs. Tests check the result intent, and one feeds it back to
 * EclipseBook to see the chart and the eclipse list follow.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {
	private final TimeZone zone = TimeZone.getDefault();
	private MockedStatic<CameraUpdateFactory> cameras;
	private MockedStatic<BitmapDescriptorFactory> icons;
	private ShadowActivity.IntentForResult sent;
	private LocationSettings ls;

	@Before
	public void mapsSdk() {
		// The maps SDK's static factories are mocked so the screen can build camera updates and
		// marker icons without its runtime. Each MockedStatic must be closed in release, or the
		// next test's mockStatic on the same class fails.
		cameras = mockStatic(CameraUpdateFactory.class);
		icons = mockStatic(BitmapDescriptorFactory.class);
	}

	@After
	public void release() {
		cameras.close();
		icons.close();
		// Undoes the Honolulu zone set by locationUpdatesMovePlaceZero.
		TimeZone.setDefault(zone);
	}

	private static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static EclipseBook loaded() {
		EclipseBook eb = Robolectric.buildActivity(EclipseBook.class).setup().get();
		eb.starChart.renderer.onSurfaceCreated(null, null);
		eb.starChart.renderer.onSurfaceChanged(null, 480, 800);
		for (int i = 0; i < 12; i++) eb.updateFrame();
		return eb;
	}

	/** The mode button opens the place screen; the host's part is a stand-in map centred at (lat, lon). */
	private GoogleMap open(EclipseBook eb, double lat, double lon) {
		eb.findViewById(R.id.imageButton2).performClick();
		// Kept in a field so a test can later return the result to the main screen with the same
		// request intent.
		sent = shadowOf(eb).getNextStartedActivityForResult();
		assertEquals(1002, sent.requestCode);
		ls = Robolectric.buildActivity(LocationSettings.class, sent.intent).setup().get();
		GoogleMap map = mock(GoogleMap.class);
		// The camera sits at the wanted place with zoom 10, which the result's LatLngZoom echoes.
		when(map.getCameraPosition()).thenReturn(new CameraPosition(new LatLng(lat, lon), 10f, 0f, 0f));
		when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
		// Each added marker gets its own mock, so the screen never receives null.
		when(map.addMarker(any())).thenAnswer(i -> mock(Marker.class));
		ls.onMapReady(map);
		return map;
	}

	private void tap(int id, int times) {
		for (int i = 0; i < times; i++) ls.findViewById(id).performClick();
	}

	private String zoneText() {
		return ((TextView) ls.findViewById(R.id.editText1)).getText().toString();
	}

	private void type(String zone, boolean enter) {
		EditText e = ls.findViewById(R.id.editText1);
		e.setText(zone);
		if (enter) {
			// Enter is sent as a down/up pair; without it, the typed zone is checked only when OK
			// is tapped.
			e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idles the main looper so the work the button posted has run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Deletes the first saved place, then Select finds none left. */
	private void deleteTheOnlyPlace() {
		tap(R.id.button6, 1);
		AlertDialog d = dialog();
		// Picks the first saved place; the neutral button and then the confirmation's positive
		// button delete it.
		shadowOf(d).clickOnItem(0);
		press(d, AlertDialog.BUTTON_NEUTRAL);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		tap(R.id.button4, 1);
		assertEquals(toast(R.string.location_non), ShadowToast.getTextOfLatestToast());
	}

	private void add(String name) {
		tap(R.id.button5, 1);
		((EditText) shadowOf(dialog()).getView()).setText(name);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private String toast(int id) {
		return ls.getString(id);
	}

	/** The eclipse rows the date button lists (after the two header rows), as their dates. */
	private static String listed(EclipseBook eb) {
		eb.findViewById(R.id.imageButton4).performClick();
		StringBuilder b = new StringBuilder();
		// Starts at 2 to skip the two header rows and stops before the last row, the date-picker
		// row; substring(0, 11) keeps the 11-character date at the start of each label.
		for (int i = 2; i < eb.dateListAdapter.getCount() - 1; i++) b.append(((String) eb.dateListAdapter.getItem(i)).substring(0, 11)).append(' ');
		return b.toString().trim();
	}

	@Test
	public void placeScreenSetsNahaAndTheChartFollows() {
		grant();
		EclipseBook eb = loaded();
		// Before the move, the list lacks the date Naha adds.
		assertFalse(listed(eb).contains("Apr.20.2023"));
		GoogleMap map = open(eb, 26.21, 127.68);
		assertEquals("9.0", zoneText());
		tap(R.id.button8, 1);
		assertEquals(ls.getString(R.string.map_type0), ((TextView) ls.findViewById(R.id.button8)).getText().toString());
		tap(R.id.button8, 1);
		// After one tap the button reads map_type0, and after two the map has been set to
		// satellite twice in all.
		verify(map, times(2)).setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		add("Naha");
		tap(R.id.button1, 1);
		assertTrue(ls.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ls).getResultCode());
		Intent r = shadowOf(ls).getResultIntent();
		assertEquals(26.21f, r.getFloatExtra("Latitude", 0), 1e-4);
		assertEquals(127.68f, r.getFloatExtra("Longitude", 0), 1e-4);
		assertEquals(10f, r.getFloatExtra("LatLngZoom", 0), 0);
		assertEquals(9f, r.getFloatExtra("TimeZone", 0), 0);
		assertEquals("Naha", r.getStringExtra("LocName"));
		assertFalse(r.getBooleanExtra("MyLocation", true));
		// Returning the result with the original request intent lets EclipseBook apply the place,
		// which the observer coordinates and the list then show.
		shadowOf(eb).receiveResult(sent.intent, Activity.RESULT_OK, r);
		assertEquals(26.21, eb.starChart.observerLatitude, 1e-4);
		assertEquals(127.68, eb.starChart.observerLongitude, 1e-4);
		// Reference, Naha: all visible dates but 2010/01/15 and 2031/05/21, whose table bands end at 120E
		assertEquals("Jul.22.2009 May.21.2012 Mar.09.2016 Jan.06.2019 Dec.26.2019 Jun.21.2020 Apr.20.2023 Jun.01.2030 Nov.03.2032 Sep.02.2035", listed(eb));
	}

	@Test
	public void zoneStaysInMinus12To12() {
		grant();
		open(loaded(), 26.21, 127.68);
		// Thirty taps each way pass both ends, so text stopping at −12.0 and at 12.0 shows the
		// clamp.
		tap(R.id.button2, 30);
		assertEquals("-12.0", zoneText());
		tap(R.id.button3, 30);
		assertEquals("12.0", zoneText());
		type("13", true);
		assertEquals(toast(R.string.err_value_of_timezone), ShadowToast.getTextOfLatestToast());
		// Clears the toast so the next assertion sees only the one raised by the OK tap.
		ShadowToast.reset();
		type("abc", false);
		tap(R.id.button1, 1);
		assertEquals(toast(R.string.err_value_of_timezone), ShadowToast.getTextOfLatestToast());
		assertFalse(ls.isFinishing());
	}

	@Test
	public void placeNamesAreRequiredAndUniqueAndBackKeepsThem() {
		grant();
		EclipseBook eb = loaded();
		GoogleMap map = open(eb, 26.21, 127.68);
		add("  ");
		assertEquals(toast(R.string.err_add_location_name), ShadowToast.getTextOfLatestToast());
		add("Home");
		add("Home");
		assertEquals(toast(R.string.err_add_location), ShadowToast.getTextOfLatestToast());
		// Moves the zone away from 9.0, so choosing Home visibly restores its stored zone.
		tap(R.id.button3, 1);
		tap(R.id.button4, 1);
		assertEquals("[Home]", Arrays.toString(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("9.0", zoneText());
		tap(R.id.button3, 1);
		ArgumentCaptor<GoogleMap.OnMarkerClickListener> marker = ArgumentCaptor.forClass(GoogleMap.OnMarkerClickListener.class);
		verify(map).setOnMarkerClickListener(marker.capture());
		Marker home = mock(Marker.class);
		when(home.getTitle()).thenReturn("Home");
		// Tapping the map marker titled Home selects it the other way, again restoring 9.0.
		marker.getValue().onMarkerClick(home);
		assertEquals("9.0", zoneText());
		// Back finishes with RESULT_CANCELED, yet Home stays saved for the next opening.
		ls.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ls.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ls).getResultCode());

		open(eb, 35.7, 139.7);
		deleteTheOnlyPlace();
		tap(R.id.button7, 1);
		assertTrue(ls.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ls).getResultCode());
	}

	@Test
	public void savedPlaceDeletedWithoutLocationPermission() {
		grant();
		EclipseBook eb = loaded();
		open(eb, 26.21, 127.68);
		add("Home");
		ls.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Permission is withdrawn after the place is saved, so deleting must work without it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		open(eb, 35.7, 139.7);
		deleteTheOnlyPlace();
	}

	@Test
	public void farFromTheZoneMeridianAsksFirst() {
		grant();
		open(loaded(), 13.75, 100.5);
		// Zone 9's meridian lies at 135°E and 100.5°E is far from it, so OK asks first instead of
		// finishing; with zone 7 (105°E) it finishes.
		tap(R.id.button1, 1);
		assertFalse(ls.isFinishing());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ls.isFinishing());
		type("7", false);
		tap(R.id.button1, 1);
		assertTrue(ls.isFinishing());
		assertEquals(7f, shadowOf(ls).getResultIntent().getFloatExtra("TimeZone", 0), 0);
	}

	@Test
	public void locationUpdatesMovePlaceZero() {
		// Honolulu default zone, matching the fix below, whose place is expected to get −10 hours.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
		EclipseBook eb = loaded();
		// Starting without the permission makes the activity ask for fine location with request
		// code 1000.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(eb).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1000, shadowOf(eb).getLastRequestedPermission().requestCode);
		grant();
		eb.onRequestPermissionsResult(1000, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(21.31);
		fix.setLongitude(-157.86);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) eb.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// Idling delivers the simulated network fix to the registered listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(21.31f, eb.latitudes[0], 1e-4);
		assertEquals(-157.86f, eb.longitudes[0], 1e-4);
		assertEquals(-10f, eb.timeZones[0], 0);
		// Magnetic declination at the fix must lie within a degree of 9.5°.
		assertEquals(9.5, eb.geomagneticField.getDeclination(), 1.0);
		assertEquals(21.31, eb.starChart.observerLatitude, 1e-4);
	}
}
