/*
 * Checks how the app reacts to system, player and licenser broadcasts by sending them through the
 * application of a fresh Home per test, then reading the service start that was queued, the stored
 * preferences, the licence flag, any toast and the widget label. Most tests send a broadcast, let
 * the main looper run the receivers, then call home.deliver() before checking the widget, so the
 * queued service intent must still be there when deliver runs.
 */
package cz.galveto.musiccontrolwidget;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {
	private final Home home = new Home();

	/** The home screen has widget 0, which WatchDog always updates. */
	private void bindWidgetZero() {
		// Registers id 0 in the shadow AppWidgetManager under the MusicControlWidget provider.
		shadowOf(home.widgets).bindAppWidgetId(0, new ComponentName(home.app, MusicControlWidget.class));
	}

	private Intent broadcast(Intent intent) {
		home.app.sendBroadcast(intent);
		// Broadcast receivers run on the main looper, so without idling it no service would have
		// been started yet.
		shadowOf(Looper.getMainLooper()).idle();
		// Peek leaves the intent queued, so a later home.deliver() can still find it; null means
		// nothing was started.
		return shadowOf(home.app).peekNextStartedService();
	}

	private static Intent metaChanged(String artist, String track) {
		return new Intent("com.android.music.metachanged").putExtra("artist", artist).putExtra("track", track)
				.putExtra("playing", true);
	}

	@Test
	public void playersMetadataBroadcastsRelabelTheWidget() throws Exception {
		bindWidgetZero();
		// The android_no_service vendor is chosen so the label has to come from the broadcast
		// extras, giving "track - artist".
		home.prefs.edit().putString("vendor", "android_no_service").commit();
		broadcast(metaChanged("First Artist", "First Track"));
		home.deliver();
		assertEquals("First Track - First Artist", home.label(0));
		assertTrue(home.shown(0, R.id.pause));
		Thread.sleep(60);
		broadcast(metaChanged("Second Artist", "Second Track"));
		home.deliver();
		assertEquals("Second Track - Second Artist", home.label(0));
	}

	@Test
	public void screenChangesHideAndOwnCommandsNeedALicence() throws Exception {
		bindWidgetZero();
		assertEquals(MusicControlService.HIDE, broadcast(new Intent(Intent.ACTION_SCREEN_OFF)).getAction());
		home.deliver();
		Thread.sleep(60);
		assertEquals(MusicControlService.HIDE, broadcast(new Intent(Intent.ACTION_USER_PRESENT)).getAction());
		home.deliver();

		// Even with allow_broadcasts on, a NEXT command must not reach the service here, since no
		// licence is held.
		home.prefs.edit().putBoolean("allow_broadcasts", true).commit();
		Thread.sleep(60);
		home.app.sendBroadcast(new Intent("cz.galveto.musiccontrolwidget.NEXT"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Draining with getNextStartedService checks every start still queued, not only the
		// latest, and ends when null is returned.
		while ((started = shadowOf(home.app).getNextStartedService()) != null)
			assertNotEquals(MusicControlService.NEXT, started.getAction());
	}

	@Test
	public void packageChangesForgetWhetherTheAppIsLicensed() {
		// Calling isPro first sets knowPro, so the assertion after the PACKAGE_ADDED call proves
		// it was cleared.
		MusicControlService.isPro(home.app);
		assertTrue(MusicControlService.knowPro);
		// Robolectric registers manifest receivers by action alone, so a package: URI would not match:
		// the system's call is made directly.
		new WatchDog().onReceive(home.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:some.player")));
		assertFalse(MusicControlService.knowPro);
	}

	@Test
	public void theLicensersAnswersAreStoredAndAYesWithoutLicenserIsUndone() {
		bindWidgetZero();
		home.prefs.edit().putString("license_key", "KEY").putBoolean("license_market", true).commit();
		// A NO answer empties license_key to "", sets license_market false and shows the denied
		// toast.
		broadcast(new Intent("cz.galveto.musiccontrolwidget.pro.NO"));
		assertEquals("", home.prefs.getString("license_key", null));
		assertFalse(home.prefs.getBoolean("license_market", true));
		assertEquals(home.app.getString(R.string.license_denied_by_server), ShadowToast.getTextOfLatestToast());

		// A YES answer stores its email and key extras and sets license_market true before any
		// licenser is asked.
		broadcast(new Intent("cz.galveto.musiccontrolwidget.pro.YES").putExtra("email", "me@example.com").putExtra("key", "ABCDE12345"));
		assertEquals("me@example.com", home.prefs.getString("license_email", null));
		assertEquals("ABCDE12345", home.prefs.getString("license_key", null));
		assertTrue(home.prefs.getBoolean("license_market", false));
		// Once the queued service start has been delivered, the stored key is back to "" and isPro
		// answers false.
		home.deliver();
		assertEquals("", home.prefs.getString("license_key", null));
		assertFalse(MusicControlService.isPro(home.app));
	}
}
