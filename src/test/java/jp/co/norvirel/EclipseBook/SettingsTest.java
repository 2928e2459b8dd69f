/*
 * Exercises EclipseBook's settings round trip under Robolectric. The settings helper clicks the
 * gear button, takes the for-result intent, builds SettingsDialog from it, taps segment buttons,
 * closes the dialog by its header and feeds the result back. Each test therefore checks the chart
 * only after the dialog's result has been applied. Other tests open the help and support pages
 * through SettingsDialog into SbglWebView and check which asset URL loads for each locale, plus
 * the loading dialog, the location prompt and the toast shown without a network. pickDate checks
 * how SetDateTimeDialog normalises dates, and a date result switches the chart into eclipse mode.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Captured when the instance is built; JUnit builds one instance per test, so this is the
	 * default locale from before that test changed it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Without this, Locale.US or Locale.JAPAN set by one test would carry into later tests in
		// the same JVM and change asset names and date formats.
		Locale.setDefault(locale);
	}

	/**
	 * Reads, through the shadow, the resource id the button's current drawable was created from,
	 * so tests compare R.drawable constants rather than bitmaps.
	 */
	private static int resId(EclipseBook eb, int id) {
		return shadowOf(((ImageButton) eb.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Opens SettingsDialog from the settings button, taps the given buttons, closes it by its header and hands the result back. */
	private static SettingsDialog settings(EclipseBook eb, int... taps) {
		eb.findViewById(R.id.imageButton1).performClick();
		// The click must have used startActivityForResult; this pops that record, so each settings
		// call consumes exactly one started intent.
		ShadowActivity.IntentForResult sent = shadowOf(eb).getNextStartedActivityForResult();
		assertEquals(1001, sent.requestCode);
		// setup() runs create, start and resume with the intent EclipseBook sent, so the dialog
		// starts from the extras it was given.
		SettingsDialog sd = Robolectric.buildActivity(SettingsDialog.class, sent.intent).setup().get();
		for (int id : taps) sd.findViewById(id).performClick();
		// The header image is the closing path under test; isFinishing then confirms that the
		// click called finish.
		sd.findViewById(R.id.imageView1).performClick();
		assertTrue(sd.isFinishing());
		// Delivers the result code and data the shadow recorded to EclipseBook for the pending
		// request; without this step nothing in the chart changes.
		shadowOf(eb).receiveResult(sent.intent, shadowOf(sd).getResultCode(), shadowOf(sd).getResultIntent());
		return sd;
	}

	@Test
	public void nightVisionRestylesAndRestores() {
		EclipseBook eb = ChartFixture.loaded();
		TextView date = eb.findViewById(R.id.textView3);
		// segment1r turns night vision on: the buttons switch to their "d" drawables and the date
		// text turns Color.rgb(80, 0, 0).
		settings(eb, R.id.segment1r);
		assertTrue(eb.starChart.nightVision);
		assertEquals(R.drawable.setting256d, resId(eb, R.id.imageButton1));
		assertEquals(R.drawable.solar_eclipse_110d, resId(eb, R.id.imageButton4));
		assertEquals(R.drawable.pause2_256d, resId(eb, R.id.imageButton3));
		assertEquals(Color.rgb(80, 0, 0), date.getCurrentTextColor());
		// A second, separate opening with segment1l must undo every change and restore white text.
		settings(eb, R.id.segment1l);
		assertFalse(eb.starChart.nightVision);
		assertEquals(R.drawable.setting256, resId(eb, R.id.imageButton1));
		assertEquals(R.drawable.solar_eclipse_110, resId(eb, R.id.imageButton4));
		assertEquals(R.drawable.pause2_256, resId(eb, R.id.imageButton3));
		assertEquals(Color.WHITE, date.getCurrentTextColor());
	}

	@Test
	public void eachLinesChoiceReachesTheChart() {
		EclipseBook eb = ChartFixture.loaded();
		// Indexed by the raDecLine value each button should set: left 0, centre 1, right 2.
		int[] buttons = { R.id.segment3l, R.id.segment3c, R.id.segment3r };
		// Each step differs from the one before, so a result that was never applied fails the
		// assert.
		for (int mode : new int[] { 1, 0, 2 }) {
			settings(eb, buttons[mode]);
			assertEquals(mode, eb.starChart.raDecLine);
		}
	}

	/** Taps a page of SettingsDialog opened from EclipseBook in the current locale and opens the SbglWebView it starts. */
	private static SbglWebView page(int textId) {
		// Builds a fresh EclipseBook and takes the plain next started intent, because only the
		// intent is needed here, not a result.
		EclipseBook eb = Robolectric.buildActivity(EclipseBook.class).setup().get();
		eb.findViewById(R.id.imageButton1).performClick();
		SettingsDialog sd = Robolectric.buildActivity(SettingsDialog.class, shadowOf(eb).getNextStartedActivity()).setup().get();
		// textId picks the page: textView5 opens help and textView6 opens support in these tests.
		sd.findViewById(textId).performClick();
		Intent sent = shadowOf(sd).getNextStartedActivity();
		// Replaying the intent SettingsDialog started means SbglWebView chooses its URL during its
		// own setup.
		return Robolectric.buildActivity(SbglWebView.class, sent).setup().get();
	}

	private static String lastUrl(Activity a) {
		// Returns null when the WebView has loaded nothing.
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void helpPagesLoadFromAssetsAndErrorPage() throws Exception {
		// The locale must be set before page(), since the _en or _jp asset is chosen when
		// SbglWebView loads.
		Locale.setDefault(Locale.US);
		SbglWebView en = page(R.id.textView5);
		assertEquals("file:///android_asset/help_en.html", lastUrl(en));
		assertEquals("Help", en.getTitle().toString());
		WebView web = en.findViewById(R.id.webview);
		// a redirect starts the page twice before it finishes: no loading dialog is left
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "https://x.example/a", null);
		// Captured before the second start, which may create another dialog.
		Dialog first = ShadowDialog.getLatestDialog();
		client.onPageStarted(web, "https://x.example/b", null);
		client.onPageFinished(web, "https://x.example/b");
		// Both the first and the latest dialog must be hidden, so a dialog left showing from the
		// first start fails the test.
		assertFalse(first.isShowing() || ShadowDialog.getLatestDialog().isShowing());
		// a page's location request waits for the user, who may refuse it
		GeolocationPermissions.Callback asked = mock(GeolocationPermissions.Callback.class);
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://x.example", asked);
		// No answer may be given before the user chooses.
		verifyNoInteractions(asked);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the handling posted by the click before the callback is verified.
		shadowOf(Looper.getMainLooper()).idle();
		// A refusal passes allow false and retain false.
		verify(asked).invoke("https://x.example", false, false);
		// After a load error the page is replaced by the local error asset in the same language.
		client.onReceivedError(web, -2, "offline", "https://x.example/");
		assertEquals("file:///android_asset/internet_connection_error_en.html", lastUrl(en));
		// open throws if the file is absent from the assets, so these lines prove the loaded URLs
		// point at real files.
		en.getAssets().open("help_en.html").close();
		en.getAssets().open("internet_connection_error_en.html").close();

		Locale.setDefault(Locale.JAPAN);
		SbglWebView jp = page(R.id.textView5);
		assertEquals("file:///android_asset/help_jp.html", lastUrl(jp));
		// The close menu item finishes the activity, so a fresh page is opened to test the
		// Japanese error path.
		shadowOf(jp).clickMenuItem(R.id.action_close);
		assertTrue(jp.isFinishing());
		jp = page(R.id.textView5);
		web = jp.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://x.example/");
		assertEquals("file:///android_asset/internet_connection_error_jp.html", lastUrl(jp));
		jp.getAssets().open("help_jp.html").close();
		jp.getAssets().open("internet_connection_error_jp.html").close();
	}

	@Test
	public void supportWithoutNetworkShowsToast() {
		Locale.setDefault(Locale.US);
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the support page treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		SbglWebView w = page(R.id.textView6);
		// Nothing is loaded; the toast is shown instead.
		assertNull(lastUrl(w));
		assertEquals(w.getString(R.string.network_connect_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds SetDateTimeDialog with an optional ShootingTime extra, closes it by the back key or
	 * the header image, and returns the ShootingTime from its result; both ways must give
	 * RESULT_OK.
	 */
	private static String pickDate(String shootingTime, boolean byBack) {
		Intent in = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SetDateTimeDialog.class);
		if (shootingTime != null) in.putExtra("ShootingTime", shootingTime);
		SetDateTimeDialog d = Robolectric.buildActivity(SetDateTimeDialog.class, in).setup().get();
		if (byBack) d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		else d.findViewById(R.id.imageView1).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		return shadowOf(d).getResultIntent().getStringExtra("ShootingTime");
	}

	@Test
	public void dateDialogResultEntersEclipseMode() {
		// Only the date part comes back; the time is dropped.
		String day = pickDate("2035/09/02 00:00", false);
		assertEquals("2035/09/02", day);
		EclipseBook eb = ChartFixture.loaded();
		Intent sent = new Intent(eb, SetDateTimeDialog.class);
		// Registers the pending request so that receiveResult can deliver it under request code
		// 1003.
		eb.startActivityForResult(sent, 1003);
		shadowOf(eb).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("ShootingTime", day));
		assertTrue(eb.intervalMode);
		assertNotNull(eb.starChart.eclipseInfo);
		// Reference: Tokyo, greatest eclipse 10:08:30 JST, Sun at 55.2°.
		String t = ((TextView) eb.findViewById(R.id.textView3)).getText().toString();
		// "2035/09/02 10:" is 14 characters long, so substring(14) is the minute; 8.5 ± 2 allows
		// minutes 7 to 10.
		assertTrue(t, t.startsWith("2035/09/02 10:") && Math.abs(Integer.parseInt(t.substring(14)) - 8.5) <= 2);
		assertEquals(55.2, Math.toDegrees(eb.starChart.eclipseInfo.latitude), 0.5);
	}

	@Test
	public void dateStringRules() {
		// Single-digit month and day are zero-padded: 3/7 becomes 03/07.
		assertEquals("2024/03/07", pickDate("2024/3/7 10:00", true));
		// Input without a time is returned unchanged.
		assertEquals("2035/09/02", pickDate("2035/09/02", true));
		Calendar c = Calendar.getInstance();
		// With no extra, the result is today's date in yyyy/MM/dd.
		assertEquals(String.format(Locale.US, "%04d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)), pickDate(null, true));
	}
}
