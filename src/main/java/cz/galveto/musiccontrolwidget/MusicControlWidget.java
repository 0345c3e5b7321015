/*
 * Keeps each home-screen widget refreshed by sending MusicControlService an "update" command for
 * its widget id. Unless the "save_battery" preference is set, onUpdate arms a repeating alarm for
 * every widget. When it is set, the alarms are cancelled and each widget passed to onUpdate gets
 * one immediate update instead. Deleting widgets or disabling the provider cancels their alarms,
 * and disabling also stops the service. makeControlPendingIntent builds the command PendingIntents
 * used here and by other screens.
 */
package cz.galveto.musiccontrolwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

public class MusicControlWidget extends AppWidgetProvider {
	
    /**
     * Static copies from the last onUpdate; appWidgetIds holds every widget of this provider, not
     * only the ones that onUpdate was given. If onUpdate has not run, turnUpdatingOn/Off throw on
     * the null array, swallow it, and change nothing.
     */
    public static int[] appWidgetIds;
    public AppWidgetManager appWidgetManager;
	/**
	 * Set by onUpdate and read by turnUpdatingOn and turnUpdatingOff, which take no context of
	 * their own.
	 */
	public static Context context;
	/**
	 * The alarm period in milliseconds, so 10000 means one update every 10 seconds.
	 */
	public static final int UPDATE_RATE = 10000;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds)
			setAlarm(context, appWidgetId, -1);
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, MusicControlService.class));
		turnUpdatingOff();
	    super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		MusicControlWidget.context = context;
		this.appWidgetManager = appWidgetManager;
		MusicControlWidget.appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicControlWidget.class));
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("save_battery", false))
			turnUpdatingOn();
		else {
			turnUpdatingOff();
			// Uses the ids passed to onUpdate, not the static array, so only the widgets being
			// updated get the one-off refresh.
			for (int appWidgetId : appWidgetIds) {
				try {
					PendingIntent pi = makeControlPendingIntent(context, "update", appWidgetId);
					pi.send();
				} catch (Exception e) {}
			}
		}
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	public static void turnUpdatingOn() {
	    try {
			for (int appWidgetId : appWidgetIds)
				setAlarm(context, appWidgetId, UPDATE_RATE);
		} catch (Exception e) {}
	}
	
	public static void turnUpdatingOff() {
	    try {
			for (int appWidgetId : appWidgetIds)
				setAlarm(context, appWidgetId, -1);
	    } catch (Exception e) {}
	}
	
	public static void setAlarm(Context context, int appWidgetId, int updateRate) {
	    PendingIntent newPending = makeControlPendingIntent(context, "update", appWidgetId);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A rate of zero or more cancels the alarm, then sets a repeating non-waking
		// ELAPSED_REALTIME alarm that fires now and then every updateRate ms; a negative rate,
		// such as the -1 the callers pass, only cancels.
		if (updateRate >= 0) {
			alarms.cancel(newPending);
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), updateRate, newPending);
		}
		else
			alarms.cancel(newPending);
	}
	
    public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId, String originalAction, Bundle extras) {
        Intent active = new Intent(context, MusicControlService.class);
        active.setAction(command);
        if (extras != null)
        	active.putExtras(extras);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		active.putExtra("originalAction", originalAction);
		// Unique data URI so each command/widget pair gets its own PendingIntent
		Uri data = Uri.withAppendedPath(Uri.parse("musiccontrolwidget://widget/id/#"+command+appWidgetId),
                String.valueOf(appWidgetId));
 		active.setData(data);
        // The request code is always 0, so the action and data URI are what tell the
        // PendingIntents apart; FLAG_UPDATE_CURRENT puts the newest extras into a matching one.
        return(PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }
	
	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId, String originalAction) {
		return makeControlPendingIntent(context, command, appWidgetId, originalAction, null);
	}
	
	 /**
	  * Shorthand that uses an empty originalAction and no extra bundle.
	  */
	 public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
        return makeControlPendingIntent(context, command, appWidgetId, "", null);
    }
}
