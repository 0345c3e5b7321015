/*
 * Checks that widget commands reach each kind of player, and that player state reaches the
 * widget's label and buttons. Bound players are StandInPlayer objects returned when the service
 * binds their component. poweramp is driven through started intents and its broadcasts. Some
 * vendors are checked only for sending nothing. Volume buttons, starting the player and the swap
 * button are covered last.
 */
package cz.galveto.musiccontrolwidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Not final, because one test replaces it with a new Home for each vendor.
	 */
	private Home home = new Home();

	private StandInPlayer install(String vendor, String pkg, String cls) {
		// Each entry is artist then track; the widget label shows track then artist, e.g. "Track
		// One - Artist One".
		StandInPlayer player = new StandInPlayer(new String[] { "Artist One", "Track One" }, new String[] { "Artist Two", "Track Two" });
		shadowOf(home.app).setComponentNameAndServiceForBindService(new ComponentName(pkg, cls), player.binder(vendor));
		return player;
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(home.app).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void commandsReachTheChosenAndroidPlayer() throws Exception {
		StandInPlayer player = install("android", "com.android.music", "com.android.music.MediaPlaybackService");
		player.play();
		int widget = home.placeWidget();
		home.fireAlarms();
		// Row 1 of PlayerPicker stores "android"; the next alarms let the widget read the playing
		// track.
		home.choosePlayer(1);
		assertEquals("android", home.prefs.getString("vendor", ""));
		home.fireAlarms();
		assertEquals("Track One - Artist One", home.label(widget));
		assertTrue(home.shown(widget, R.id.pause));

		home.tap(widget, R.id.next);
		assertEquals("Track Two - Artist Two", home.label(widget));
		home.tap(widget, R.id.pause);
		assertTrue(home.shown(widget, R.id.play));
		assertFalse(player.isPlaying());
		// PLAY_PAUSE, sent without a button, resumes the player that was paused above.
		home.command(MusicControlService.PLAY_PAUSE, widget);
		assertTrue(player.isPlaying());
		home.tap(widget, R.id.prev);
		assertEquals("Track One - Artist One", home.label(widget));
	}

	@Test
	public void theOtherBoundPlayersAnswerThroughTheirOwnInterfaces() throws Exception {
		String[][] players = { { "htc", "com.htc.music", "com.htc.music.MediaPlaybackService" },
				{ "piratemedia", "com.piratemedia.musicmod", "com.piratemedia.musicmod.MediaPlaybackService" },
				{ "player_pro", "com.tbig.playerpro", "com.tbig.playerpro.MediaPlaybackService" },
				{ "samsung", "com.android.music", "com.android.music.player.service.CorePlayerService" } };
		for (String[] p : players) {
			// A new Home for each vendor resets the service's static fields before the next player
			// is installed.
			home = new Home();
			StandInPlayer player = install(p[0], p[1], p[2]);
			home.prefs.edit().putString("vendor", p[0]).commit();
			int widget = home.placeWidget();
			home.fireAlarms();
			// The player changes after the first update, so "Track Two" in the label comes from a
			// later read.
			player.next();
			player.play();
			home.fireAlarms();
			assertEquals(p[0], "Track Two - Artist Two", home.label(widget));
			assertTrue(p[0], home.shown(widget, R.id.pause));
			// The samsung player is checked only for its track and play state.
			if (!p[0].equals("samsung")) {
				home.command(MusicControlService.PAUSE, widget);
				assertFalse(p[0], player.isPlaying());
				home.command(MusicControlService.NEXT, widget);
				assertEquals(p[0], "Track One - Artist One", home.label(widget));
			}
		}
	}

	@Test
	public void powerampTakesApiCommandsAndBroadcastsItsTrackAndState() throws Exception {
		home.prefs.edit().putString("vendor", "poweramp").commit();
		int widget = home.placeWidget();
		home.fireAlarms();
		int[] codes = { 1, 4, 5 };
		String[] commands = { MusicControlService.PLAY, MusicControlService.NEXT, MusicControlService.PREV };
		for (int i = 0; i < codes.length; i++) {
			// Poweramp commands come back from deliver as intents started for another app; PLAY,
			// NEXT and PREV are expected to carry cmd 1, 4 and 5.
			Intent sent = home.command(commands[i], widget).get(0);
			assertEquals("com.lanvobex.audioplayer.API_COMMAND", sent.getAction());
			assertEquals(codes[i], sent.getIntExtra("cmd", 0));
		}

		Bundle track = new Bundle();
		track.putString("artist", "Power Artist");
		track.putString("title", "Power Title");
		// For this vendor, the track and status broadcasts fill the label and show the pause
		// button.
		home.app.sendBroadcast(new Intent("com.lanvobex.audioplayer.TRACK_CHANGED").putExtra("track", track));
		home.app.sendBroadcast(new Intent("com.lanvobex.audioplayer.STATUS_CHANGED").putExtra("status", 1));
		shadowOf(Looper.getMainLooper()).idle();
		home.fireAlarms();
		assertEquals("Power Title - Power Artist", home.label(widget));
		assertTrue(home.shown(widget, R.id.pause));
		// Once the player is playing, PAUSE is expected to carry cmd 2.
		assertEquals(2, home.command(MusicControlService.PAUSE, widget).get(0).getIntExtra("cmd", 0));
	}

	@Test
	public void broadcastPlayersGetNextButLicensedCommandsDoNothingUnlicensed() throws Exception {
		home.prefs.edit().putString("vendor", "android_no_service").commit();
		int widget = home.placeWidget();
		home.fireAlarms();
		home.command(MusicControlService.NEXT, widget);
		assertTrue(broadcastActions().contains("com.android.music.musicservicecommand.next"));
		home.command(MusicControlService.PLAY, widget);
		home.command(MusicControlService.PREV, widget);
		for (String vendor : new String[] { "ubermusic", "beyondpod", "headset" }) {
			home.prefs.edit().putString("vendor", vendor).commit();
			home.command(MusicControlService.FORCE_UPDATE, widget);
			home.command(MusicControlService.PLAY, widget);
			home.command(MusicControlService.NEXT, widget);
		}
		// Only the first NEXT broadcasts: PLAY, PREV and every command under ubermusic, beyondpod
		// and headset send nothing, so one action is recorded in all and no activity starts.
		assertEquals(1, broadcastActions().size());
		assertEquals(null, shadowOf(home.app).getNextStartedActivity());
	}

	@Test
	public void volumeButtonsChangeTheMusicVolume() throws Exception {
		AudioManager audio = (AudioManager) home.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int widget = home.placeWidget();
		home.fireAlarms();
		// Each tap moves STREAM_MUSIC by one step: 5 to 6, then 6 to 4 after two minus taps.
		home.tap(widget, R.id.plus);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		home.tap(widget, R.id.minus);
		home.tap(widget, R.id.minus);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void startPlayerOpensThePlayerOrSaysItCannotAndSwapOpensThePicker() throws Exception {
		home.prefs.edit().putString("vendor", "htc").putBoolean("start_player", true).commit();
		int widget = home.placeWidget();
		home.fireAlarms();
		home.tap(widget, R.id.label);
		// With start_player set, tapping the label opens the htc player's HtcMusic activity.
		assertEquals(new ComponentName("com.htc.music", "com.htc.music.HtcMusic"),
				shadowOf(home.app).getNextStartedActivity().getComponent());

		// From here on, Robolectric starts only activities that resolve, and none does for this
		// player, so START_PLAYER shows the cannot_start_player toast instead.
		shadowOf(home.app).checkActivities(true);
		home.command(MusicControlService.START_PLAYER, widget);
		assertEquals(home.app.getString(R.string.cannot_start_player), ShadowToast.getTextOfLatestToast());

		home.tap(widget, R.id.swap);
		assertEquals(PlayerPicker.class.getName(), shadowOf(home.app).getNextStartedActivity().getComponent().getClassName());
	}
}
