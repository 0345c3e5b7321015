/*
 * Checks the widget provider and the update path through a fresh Home per test: each placed widget
 * gets a repeating alarm, firing the alarms relabels the widgets and sets which views are visible,
 * and the preferences in home.prefs change the label order, the visible buttons, alarm scheduling
 * and hiding. Preferences are committed before the next update so it reads them.
 */
package cz.galveto.musiccontrolwidget;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.StandInPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Home home = new Home();

	@Test
	public void eachWidgetGetsARepeatingUpdateUntilDeletedAndDisablingStopsTheService() {
		int first = home.placeWidget();
		int second = home.placeWidget();
		List<ScheduledAlarm> scheduled = shadowOf(home.alarms).getScheduledAlarms();
		// Two widgets placed give exactly two alarms, one each, both repeating every UPDATE_RATE
		// ms.
		assertEquals(2, scheduled.size());
		for (ScheduledAlarm alarm : scheduled)
			assertEquals(MusicControlWidget.UPDATE_RATE, alarm.getIntervalMs());
		home.fireAlarms();
		// No player service is bound here, so both labels fall back to the empty_track string.
		assertEquals(home.app.getString(R.string.empty_track), home.label(first));
		assertEquals(home.app.getString(R.string.empty_track), home.label(second));

		MusicControlWidget provider = (MusicControlWidget) shadowOf(home.widgets).getAppWidgetProviderFor(first);
		provider.onDeleted(home.app, new int[] { first });
		scheduled = shadowOf(home.alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The one alarm left must carry the second widget's id; -1 would mean the extra is
		// missing.
		assertEquals(second, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("appWidgetId", -1));

		// Disabling the last widget stops MusicControlService.
		provider.onDisabled(home.app);
		Intent stopped = shadowOf(home.app).getNextStoppedService();
		assertEquals(MusicControlService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void savingBatterySendsOneUpdateAndCancelsEveryWidgetsAlarm() {
		home.placeWidget();
		home.prefs.edit().putBoolean("save_battery", true).commit();
		int widget = home.placeWidget();
		// Placing a widget after save_battery is set leaves no alarms at all, so the first
		// widget's alarm was cancelled too.
		assertTrue(shadowOf(home.alarms).getScheduledAlarms().isEmpty());
		Intent update = shadowOf(home.app).peekNextStartedService();
		// Instead of alarms, a single UPDATE service start is queued, and delivering it gives the
		// empty label.
		assertEquals(MusicControlService.UPDATE, update.getAction());
		home.deliver();
		assertEquals(home.app.getString(R.string.empty_track), home.label(widget));
	}

	@Test
	public void labelAndButtonsFollowThePlayerAndTheSettings() {
		StandInPlayer player = new StandInPlayer(new String[] { "Artist", "Title" });
		shadowOf(home.app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.music", "com.android.music.MediaPlaybackService"), player.binder("android"));
		int widget = home.placeWidget();
		home.fireAlarms();
		// The player starts paused, so play is shown and pause hidden; after play() they swap.
		assertTrue(home.shown(widget, R.id.play));
		assertFalse(home.shown(widget, R.id.pause));
		player.play();
		home.fireAlarms();
		assertEquals("Title - Artist", home.label(widget));
		assertTrue(home.shown(widget, R.id.pause));
		assertFalse(home.shown(widget, R.id.play));
		assertFalse(home.shown(widget, R.id.swap));

		// swap_label reverses the label to "artist - title", hide_controls sets the six control
		// buttons GONE, can_swap shows the swap button and hide_swap leaves it without a
		// background.
		home.prefs.edit().putBoolean("swap_label", true).putBoolean("hide_controls", true)
				.putBoolean("can_swap", true).putBoolean("hide_swap", true).commit();
		home.fireAlarms();
		assertEquals("Artist - Title", home.label(widget));
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.minus, R.id.plus })
			assertEquals(View.GONE, home.view(widget, id).getVisibility());
		assertTrue(home.shown(widget, R.id.swap));
		assertNull(home.view(widget, R.id.swap).getBackground());
	}

	@Test
	public void anIdleWidgetHidesAfterItsDelayAndATapRevealsIt() throws Exception {
		// With delay 0 the widget is still visible on the first update but GONE after an update
		// 2.1 s later.
		home.prefs.edit().putInt("delay", 0).putBoolean("allow_reveal", true).commit();
		int widget = home.placeWidget();
		home.fireAlarms();
		assertTrue(home.shown(widget, R.id.main_layout));
		Thread.sleep(2100);
		home.fireAlarms();
		assertEquals(View.GONE, home.view(widget, R.id.main_layout).getVisibility());

		// Tapping clickable_back shows the layout again, and it stays shown through the next
		// update.
		home.tap(widget, R.id.clickable_back);
		assertTrue(home.shown(widget, R.id.main_layout));
		home.fireAlarms();
		assertTrue(home.shown(widget, R.id.main_layout));

		// With hide set to false, the same 2.1 s of idling no longer hides the layout.
		home.prefs.edit().putBoolean("hide", false).commit();
		Thread.sleep(2100);
		home.fireAlarms();
		assertTrue(home.shown(widget, R.id.main_layout));
	}
}
