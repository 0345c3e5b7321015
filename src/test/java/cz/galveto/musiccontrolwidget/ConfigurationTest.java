/*
 * Drives MusicControlConfiguration under Robolectric and checks that its changes land in "prefs"
 * at once. It also checks that they reach a placed widget after Home.deliver runs the force_update
 * starts that save sent. openFromLauncher goes through LauncherConfig so the screen gets the
 * fromLauncher extra; pick taps a button and then a row of the dialog it opened. The last tests
 * cover the picker buttons, the timeout bar, and the result returned in each mode.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	/**
	 * A new Home for each test object resets the service's static fields and creates
	 * MusicControlService.
	 */
	private final Home home = new Home();

	private Activity openFromLauncher() {
		// LauncherConfig must finish and forward to MusicControlConfiguration with fromLauncher
		// set; the settings screen is then built from that same intent.
		Activity launcher = Robolectric.buildActivity(LauncherConfig.class).setup().get();
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertTrue(launcher.isFinishing());
		assertEquals(MusicControlConfiguration.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromLauncher", false));
		return Robolectric.buildActivity(MusicControlConfiguration.class, opened).setup().get();
	}

	private static void pick(Activity settings, int button, int item) {
		settings.findViewById(button).performClick();
		// Clicks a row of whichever AlertDialog was shown last, which is the one the button just
		// opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private int backgroundOf(int widget, int id) {
		// Gives the resource id of the drawable the widget view's background was created from, so
		// theme and transparency can be compared as ids.
		return shadowOf(home.view(widget, id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void launcherSettingsReachTheNextWidgetUpdate() {
		int widget = home.placeWidget();
		// Fires the widget's scheduled alarms and delivers their starts before any setting is
		// changed.
		home.fireAlarms();
		Activity settings = openFromLauncher();
		assertTrue(((CheckBox) settings.findViewById(R.id.hide)).isChecked());
		((CheckBox) settings.findViewById(R.id.hide)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.hide_label)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.show_volume)).setChecked(true);
		// Row 1 maps to "inverted" in THEMES and to 25 in BACKGROUNDS.
		pick(settings, R.id.choose_theme, 1);
		pick(settings, R.id.choose_background, 1);
		((SeekBar) settings.findViewById(R.id.delay)).setProgress(3);

		// These are read straight after the clicks, with nothing delivered, because save commits
		// synchronously.
		assertFalse(home.prefs.getBoolean("hide", true));
		assertTrue(home.prefs.getBoolean("hide_label", false));
		assertTrue(home.prefs.getBoolean("show_volume", false));
		assertEquals("inverted", home.prefs.getString("theme", ""));
		assertEquals(settings.getString(R.string.theme_inverted), ((TextView) settings.findViewById(R.id.theme)).getText().toString());
		assertEquals(25, home.prefs.getInt("background", 0));
		assertEquals(3, home.prefs.getInt("delay", 0));
		assertTrue(((TextView) settings.findViewById(R.id.delay_text)).getText().toString().endsWith("3"));

		// Runs the queued force_update starts; the widget then hides its label, shows the volume
		// buttons, and uses the inverted drawables at 25.
		home.deliver();
		assertEquals(View.GONE, home.view(widget, R.id.label).getVisibility());
		assertTrue(home.shown(widget, R.id.minus) && home.shown(widget, R.id.plus));
		assertEquals(R.drawable.inverted_play, backgroundOf(widget, R.id.play));
		assertEquals(R.drawable.inverted_bg25, backgroundOf(widget, R.id.main_layout));
	}

	@Test
	public void customColoursAreMixedAndShown() {
		int widget = home.placeWidget();
		home.fireAlarms();
		Activity settings = openFromLauncher();
		// Row 5 is 101 in BACKGROUNDS, the custom-colour value.
		pick(settings, R.id.choose_background, 5);
		assertTrue(home.prefs.getInt("background", 0) > 100);
		settings.findViewById(R.id.choose_background_color).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] bars = { R.id.alpha_bar, R.id.red_bar, R.id.green_bar, R.id.blue_bar };
		int[] values = { 255, 10, 20, 30 };
		for (int i = 0; i < bars.length; i++)
			((SeekBar) dialog.findViewById(bars[i])).setProgress(values[i]);
		// The preview follows every bar, so it shows the mixed colour before OK is pressed.
		assertEquals(Color.argb(255, 10, 20, 30), ((ColorDrawable) dialog.findViewById(R.id.color_preview).getBackground()).getColor());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog button's listener runs from a message on the main looper, so the looper is
		// idled before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.argb(255, 10, 20, 30), home.prefs.getInt("custom_color", 0));

		home.deliver();
		assertEquals(Color.argb(255, 10, 20, 30), ((ColorDrawable) home.view(widget, R.id.main_layout).getBackground()).getColor());
	}

	@Test
	public void settingsOpenThePickersAndStoreTheTimeout() {
		Activity settings = openFromLauncher();
		settings.findViewById(R.id.choose_player).performClick();
		assertEquals(PlayerPicker.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.choose_started_player).performClick();
		assertEquals(AppPicker.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		((SeekBar) settings.findViewById(R.id.timeout)).setProgress(4);
		assertEquals(4, home.prefs.getInt("timeout", 9));
	}

	@Test
	public void asConfigureActivityItReturnsOkWithTheWidgetId() {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		// Id 7 in the configure intent is handed back with RESULT_OK.
		Activity settings = Robolectric.buildActivity(MusicControlConfiguration.class, configure).setup().get();
		settings.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		Activity fromLauncher = openFromLauncher();
		fromLauncher.finish();
		// Opened with fromLauncher, no result is set, so the default RESULT_CANCELED remains.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fromLauncher).getResultCode());
	}
}
