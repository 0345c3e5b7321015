package cz.galveto.musiccontrolwidget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the home screen's and the system's part for the tests: a freshly started process, placed
 * widgets, their alarms, and every service start that the app sends delivered to the one running
 * MusicControlService, as a started service lives on.
 */
class Home {
	final Application app = RuntimeEnvironment.getApplication();
	final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	final ServiceController<MusicControlService> service;
	private int startId = 0;

	Home() {
		freshProcess();
		service = Robolectric.buildService(MusicControlService.class).create();
	}

	/** Robolectric keeps the app's classes between tests: give them the values of a new process. */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(MusicControlService.class, "firstStart", true);
		ReflectionHelpers.setStaticField(MusicControlService.class, "serviceConnected", false);
		ReflectionHelpers.setStaticField(MusicControlService.class, "knowPro", false);
		ReflectionHelpers.setStaticField(MusicControlService.class, "pro", false);
		ReflectionHelpers.setStaticField(MusicControlService.class, "prefs", null);
		ReflectionHelpers.setStaticField(MusicControlService.class, "handler", null);
		MusicControlService.lastTrackInfo.clear();
		MusicControlService.lastPlayState.clear();
		((List<?>) ReflectionHelpers.getStaticField(MusicControlService.class, "onMetadataChangeListeners")).clear();
		try {
			for (Field f : MediaPlaybackSplitter.class.getFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
						&& !f.getName().endsWith("Receiver"))
					f.set(MusicControlService.mps, null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		MediaPlaybackSplitter.isCompatibilityPlaying = false;
		MediaPlaybackSplitter.compatibilityArtistName = "";
		MediaPlaybackSplitter.compatibilityTrackName = "";
		MusicControlWidget.appWidgetIds = null;
		ReflectionHelpers.setStaticField(WatchDog.class, "lastBroadcastTime", 0L);
	}

	/** Places a widget as the home screen does; MusicControlWidget.onUpdate runs. */
	int placeWidget() {
		return shadowOf(widgets).createWidget(MusicControlWidget.class, R.layout.main);
	}

	/** Fires every scheduled alarm, as when their time has come, and delivers what they start. */
	void fireAlarms() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			shadowOf(alarms).fireAlarm(alarm);
		deliver();
	}

	/**
	 * Runs every start of MusicControlService that the app has sent, in turn, through the running
	 * service; returns the other services that it started or bound, which belong to other apps.
	 */
	List<Intent> deliver() {
		List<Intent> others = new ArrayList<Intent>();
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null
					|| !intent.getComponent().getClassName().equals(MusicControlService.class.getName())) {
				others.add(intent);
				continue;
			}
			service.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return others;
	}

	/** Taps one of the widget's buttons and delivers what it sends. */
	List<Intent> tap(int appWidgetId, int button) {
		view(appWidgetId, button).performClick();
		return deliver();
	}

	/** Sends a command as the widget's buttons and WatchDog do, and delivers it. */
	List<Intent> command(String command, int appWidgetId) throws Exception {
		MusicControlWidget.makeControlPendingIntent(app, command, appWidgetId).send();
		return deliver();
	}

	View view(int appWidgetId, int id) {
		return shadowOf(widgets).getViewFor(appWidgetId).findViewById(id);
	}

	String label(int appWidgetId) {
		return ((TextView) view(appWidgetId, R.id.label)).getText().toString();
	}

	boolean shown(int appWidgetId, int id) {
		return view(appWidgetId, id).getVisibility() == View.VISIBLE;
	}

	/** Opens PlayerPicker and taps the given row of R.array.players_to_choose. */
	void choosePlayer(int position) {
		ListView list = Robolectric.buildActivity(PlayerPicker.class).setup().get().findViewById(R.id.list);
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
