/*
 * Binds each control of R.layout.config to a key in the "prefs" SharedPreferences: check boxes,
 * two seek bars, list dialogs for theme and background, and ARGB dialogs for two colours. Each
 * control is loaded from the stored value before its listener is attached. Each listener puts the
 * new value into the one shared editor and calls save, which commits it and sends a force_update
 * command to every placed MusicControlWidget. Two buttons only open PlayerPicker and AppPicker.
 * When the intent has extras without fromLauncher set, onCreate also sets RESULT_OK with the
 * widget id; otherwise the result keeps its default, RESULT_CANCELED.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Edits the preferences in "prefs" that MusicControlService, MusicControlWidget and
 * GenerateKeypress read. Opened by the widget host with a widget id it is the widget's configure
 * activity; opened with "fromLauncher" it is the settings screen.
 */
public class MusicControlConfiguration extends Activity {
	/** Each box edits the boolean preference named like its id. */
	private static final int[] CHECK_BOXES = { R.id.hide, R.id.hide_on_unlock, R.id.allow_reveal,
			R.id.show_volume, R.id.swap_label, R.id.hide_label, R.id.hide_controls, R.id.allow_broadcasts,
			R.id.save_battery, R.id.start_player, R.id.can_swap, R.id.hide_swap };
	/** The "theme" values, in the order of R.array.themes_to_choose. */
	private static final String[] THEMES = { "standard", "inverted", "chromeless", "sense", "honeycomb",
			"metro", "wmp", "miui", "xperia", "carbon", "chromeless_terminal" };
	/** The "background" values, in the order of R.array.backgrounds_to_choose; above 100 is the custom colour. */
	private static final int[] BACKGROUNDS = { 0, 25, 50, 75, 100, 101 };

	private SharedPreferences prefs;
	/**
	 * One editor serves the whole activity: every listener puts into it, and save commits whatever
	 * is pending.
	 */
	SharedPreferences.Editor edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		edit = prefs.edit();

		Bundle extras = getIntent().getExtras();
		// With no extras, or with fromLauncher true, no result is set, so finishing reports
		// RESULT_CANCELED.
		if (extras != null && !extras.getBoolean("fromLauncher", false)) {
			// The host keeps the new widget only when its configure activity returns RESULT_OK.
			Intent result = new Intent();
			// A missing id is passed back as INVALID_APPWIDGET_ID rather than left out.
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
			setResult(RESULT_OK, result);
		}

		for (final int id : CHECK_BOXES) {
			// The key is the id's resource entry name, e.g. R.id.hide_label reads and writes
			// "hide_label".
			final String key = getResources().getResourceEntryName(id);
			CheckBox box = (CheckBox) findViewById(id);
			// Only hide and hide_on_unlock default to checked when the key was never stored.
			// setChecked runs before the listener is set, so loading the screen writes nothing.
			box.setChecked(prefs.getBoolean(key, id == R.id.hide || id == R.id.hide_on_unlock));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					edit.putBoolean(key, checked);
					save();
				}
			});
		}

		// Defaults are 5 for delay and 9 for timeout; only delay gets a label that shows its
		// value.
		bindSeekBar(R.id.delay, "delay", 5, (TextView) findViewById(R.id.delay_text));
		bindSeekBar(R.id.timeout, "timeout", 9, null);

		startOnClick(R.id.choose_player, PlayerPicker.class);
		startOnClick(R.id.choose_started_player, AppPicker.class);

		final String[] themeLabels = getResources().getStringArray(R.array.themes_to_choose);
		final TextView theme = (TextView) findViewById(R.id.theme);
		// indexOf gives -1 for a stored value missing from THEMES; Math.max turns that into 0, so
		// the first label is shown.
		theme.setText(themeLabels[Math.max(0, Arrays.asList(THEMES).indexOf(prefs.getString("theme", "standard")))]);
		findViewById(R.id.choose_theme).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MusicControlConfiguration.this).setItems(themeLabels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes both THEMES and themeLabels, so the two arrays must stay
						// in the same order.
						edit.putString("theme", THEMES[which]);
						theme.setText(themeLabels[which]);
						save();
					}
				}).show();
			}
		});
		findViewById(R.id.choose_background).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MusicControlConfiguration.this).setItems(R.array.backgrounds_to_choose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For example, row 1 stores 25, and row 5 stores 101, which selects the
						// custom colour.
						edit.putInt("background", BACKGROUNDS[which]);
						save();
					}
				}).show();
			}
		});
		colorOnClick(R.id.choose_background_color, "custom_color", Color.rgb(0x1b, 0xa1, 0xe2));
		colorOnClick(R.id.choose_text_color, "custom_text_color", Color.rgb(255, 255, 255));
	}

	/** Stores the change and sends "force_update" to every placed widget. */
	private void save() {
		// commit stores the values synchronously, before any force_update is sent.
		edit.commit();
		int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MusicControlWidget.class));
		for (int appWidgetId : ids) {
			try {
				// If the send fails for one widget, the error is logged and the loop goes on to
				// the next widget.
				MusicControlWidget.makeControlPendingIntent(this, MusicControlService.FORCE_UPDATE, appWidgetId).send();
			} catch (Exception e) {
				MusicControlService.logDebug(e);
			}
		}
	}

	private void bindSeekBar(int id, final String key, int defaultValue, final TextView text) {
		SeekBar bar = (SeekBar) findViewById(id);
		// Progress is set before the listener exists, so opening the screen neither saves nor
		// updates the widgets.
		bar.setProgress(prefs.getInt(key, defaultValue));
		if (text != null)
			text.setText(getString(R.string.delay) + ": " + bar.getProgress());
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// fromUser is ignored, so both drag steps and programmatic setProgress calls are
			// committed and sent to the widgets.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				edit.putInt(key, progress);
				if (text != null)
					text.setText(getString(R.string.delay) + ": " + progress);
				save();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void startOnClick(int id, final Class<? extends Activity> activity) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MusicControlConfiguration.this, activity));
			}
		});
	}

	/** Opens R.layout.color_layout on the stored colour and stores the mixed one on OK. */
	private void colorOnClick(int id, final String key, final int defaultColor) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final View layout = getLayoutInflater().inflate(R.layout.color_layout, null);
				final int[] bars = { R.id.alpha_bar, R.id.red_bar, R.id.green_bar, R.id.blue_bar };
				// The colour is read on each click, so the dialog opens on the latest stored
				// value.
				final int color = prefs.getInt(key, defaultColor);
				layout.findViewById(R.id.color_preview).setBackgroundColor(color);
				SeekBar.OnSeekBarChangeListener preview = new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						layout.findViewById(R.id.color_preview).setBackgroundColor(mixed(layout, bars));
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				};
				for (int i = 0; i < bars.length; i++) {
					SeekBar bar = (SeekBar) layout.findViewById(bars[i]);
					// Shifts of 24, 16, 8 and 0 pick alpha, red, green and blue; e.g. 0xFF0A141E
					// gives 255, 10, 20, 30. Each listener is attached after its own bar is set,
					// so loading the bars never recomputes the preview.
					bar.setProgress((color >>> (24 - 8 * i)) & 0xff);
					bar.setOnSeekBarChangeListener(preview);
				}
				new AlertDialog.Builder(MusicControlConfiguration.this).setView(layout)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Nothing is stored unless OK is pressed; dismissing the dialog
								// keeps the old colour.
								edit.putInt(key, mixed(layout, bars));
								save();
							}
						}).show();
			}
		});
	}

	/**
	 * Packs the bars' progress in order, 8 bits each. For 255, 10, 20, 30 it builds 0xFF, 0xFF0A,
	 * 0xFF0A14 and then 0xFF0A141E, a negative int because alpha fills the top bit. Each progress
	 * must be at most 255, or it overlaps the next channel.
	 */
	private static int mixed(View layout, int[] bars) {
		int color = 0;
		for (int bar : bars)
			color = (color << 8) | ((SeekBar) layout.findViewById(bar)).getProgress();
		return color;
	}
}
