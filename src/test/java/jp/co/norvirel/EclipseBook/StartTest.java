/*
 * Checks the launch path: once the main looper advances 20 ms, SplashActivity starts EclipseBook
 * and finishes itself, and replaying that intent brings up EclipseBook with its star chart view.
 */
package jp.co.norvirel.EclipseBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashStartsTheChart() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Runs tasks posted with a delay of up to 20 ms, so the splash delay must not be longer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(EclipseBook.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityController<EclipseBook> chart = Robolectric.buildActivity(EclipseBook.class, next).setup();
		assertNotNull(chart.get().findViewById(R.id.starchartGLSurfaceView1));
	}
}
