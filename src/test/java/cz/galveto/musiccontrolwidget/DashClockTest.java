/*
 * Checks PhantomDashClock end to end: StandInDashClock is given the extension's binder, and each
 * ExtensionData is read from its published list. The test first expects the app name and the
 * empty-track text. It then sends a metachanged broadcast and expects track, artist and
 * visibility. Finally it follows the click intent to DashClockActivity, which finishes after
 * starting MusicControlService with START_PLAYER.
 */
package cz.galveto.musiccontrolwidget;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInDashClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashClockTest {
	private final Home home = new Home();

	@Test
	public void theExtensionPublishesTheTrackAndItsClickStartsThePlayer() throws Exception {
		shadowOf(home.widgets).bindAppWidgetId(0, new ComponentName(home.app, MusicControlWidget.class));
		home.prefs.edit().putString("vendor", "android_no_service").commit();
		StandInDashClock dashClock = new StandInDashClock(home.app);
		PhantomDashClock extension = Robolectric.buildService(PhantomDashClock.class).create().get();
		dashClock.initialize(IExtension.Stub.asInterface(extension.onBind(new Intent(DashClockExtension.ACTION_EXTENSION))));
		// Idling the extension's own looper, read from the field mServiceLooper, runs the work
		// that the initialize call queued there.
		shadowOf((Looper) ReflectionHelpers.getField(extension, "mServiceLooper")).idle();
		ExtensionData first = dashClock.published.get(dashClock.published.size() - 1);
		assertEquals(home.app.getString(R.string.app_name), first.status());
		assertEquals(home.app.getString(R.string.empty_track), first.expandedBody());

		home.deliver();
		home.app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Dash Artist")
				.putExtra("track", "Dash Track").putExtra("playing", true));
		// Delivers the starts the broadcast caused; after that, the last published entry carries
		// the new track.
		home.deliver();
		ExtensionData last = dashClock.published.get(dashClock.published.size() - 1);
		assertEquals("Dash Track", last.status());
		assertEquals("Dash Artist", last.expandedBody());
		assertTrue(last.visible());

		Intent click = last.clickIntent();
		assertEquals(DashClockActivity.class.getName(), click.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(DashClockActivity.class, click).setup().get().isFinishing());
		assertEquals(MusicControlService.START_PLAYER, shadowOf(home.app).peekNextStartedService().getAction());
	}
}
