/*
 * Checks both pickers under Robolectric. Each PlayerPicker row stores a vendor. Choosing a
 * different row while a player is bound moves the widget label and its commands to the new player.
 * AppPicker lists installed apps by label and stores the chosen package as custom_player.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	private final Home home = new Home();

	@Test
	public void eachPlayerRowStoresItsVendor() {
		// These are in the order of R.array.players_to_choose, which the next line checks by
		// length.
		String[] vendors = { "detect", "android", "android_no_service", "piratemedia", "htc", "player_pro",
				"poweramp", "ubermusic", "beyondpod", "samsung", "headset" };
		assertEquals(vendors.length, home.app.getResources().getStringArray(R.array.players_to_choose).length);
		home.placeWidget();
		home.fireAlarms();
		// Walked from the last row down, so every choice differs from the one before.
		for (int position = vendors.length - 1; position >= 0; position--) {
			home.choosePlayer(position);
			assertEquals(vendors[position], home.prefs.getString("vendor", ""));
			// A stored "detect" shows up in the running service as vendor "android".
			assertEquals(vendors[position].equals("detect") ? "android" : vendors[position], MusicControlService.mps.vendor);
		}
	}

	private StandInPlayer installPlayer(String vendor, String packageName, String className, String artist) {
		StandInPlayer player = new StandInPlayer(new String[] { artist, "First" }, new String[] { artist, "Second" });
		ComponentName component = new ComponentName(packageName, className);
		// Any bind to this component returns player.binder(vendor); each player starts playing
		// before the widget reads it.
		shadowOf(home.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(component), component, player.binder(vendor));
		player.play();
		return player;
	}

	@Test
	public void choosingAnotherPlayerConnectsToItWhileOneIsBound() {
		StandInPlayer stock = installPlayer("android", "com.android.music", "com.android.music.MediaPlaybackService", "Stock");
		StandInPlayer playerPro = installPlayer("player_pro", "com.tbig.playerpro", "com.tbig.playerpro.MediaPlaybackService", "Pro");
		int widget = home.placeWidget();
		home.fireAlarms();
		home.fireAlarms();
		assertEquals("First - Stock", home.label(widget));

		// Row 5 is player_pro; after a round of alarms, the label shows the Pro player's track.
		home.choosePlayer(5);
		home.fireAlarms();
		assertEquals("First - Pro", home.label(widget));
		home.tap(widget, R.id.next);
		assertEquals("Second - Pro", home.label(widget));

		home.choosePlayer(1);
		home.fireAlarms();
		assertEquals("First - Stock", home.label(widget));
		home.tap(widget, R.id.next);
		assertEquals("Second - Stock", home.label(widget));
		// Each player moved one track, and only through the next tap made while it was chosen.
		assertEquals("Second", playerPro.getTrackName());
		assertEquals("Second", stock.getTrackName());
	}

	private void install(String packageName, String label, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(home.app.getPackageManager()).installPackage(info);
	}

	@Test
	public void appPickerListsAppsByLabelAndStoresTheChosenOne() {
		install("org.zeta", "Zeta", "1");
		install("org.alpha", "alpha", "2");
		// A package with a null versionName does not appear in the list.
		install("org.system", "System part", null);
		Activity picker = Robolectric.buildActivity(AppPicker.class).setup().get();
		ListView list = picker.findViewById(R.id.list);
		// Sorted by label regardless of case: "alpha" comes before "Zeta" although 'Z' has the
		// lower character code. The app itself is installed too and is listed.
		String[] expected = { "alpha", home.app.getString(R.string.app_name), "Zeta" };
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], list.getAdapter().getItem(i));
		shadowOf(list).performItemClick(2);
		assertEquals("org.zeta", home.prefs.getString("custom_player", ""));
		assertTrue(picker.isFinishing());
	}
}
