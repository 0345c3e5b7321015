/*
 * Relays incoming broadcasts to the widget. Each action becomes a control PendingIntent from
 * MusicControlWidget.makeControlPendingIntent, sent once for widget id 0 and once for each id in
 * MusicControlWidget.appWidgetIds. Licence result actions store or clear the licence fields in
 * "prefs", rebroadcast TOGGLE_PRO and force an update, while package actions clear
 * MusicControlService.knowPro. Screen, user and WidgetLocker actions hide the widget. The play,
 * pause, skip and volume actions act only when isPro holds and allow_broadcasts is on. Any other
 * action triggers a plain update, and a static timestamp limits sends to one per 50 ms.
 */
package cz.galveto.musiccontrolwidget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class WatchDog extends BroadcastReceiver {

	/**
	 * Static so the throttle spans separate onReceive calls and receiver instances; starting at 0
	 * lets the first send always pass.
	 */
	private static long lastBroadcastTime = 0;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor edit = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			edit = prefs.edit();

			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			boolean shouldForce = false;

			// Any package action, such as android.intent.action.PACKAGE_ADDED or PACKAGE_REMOVED,
			// matches this substring.
			if (action.contains("android.intent.action.PACKAGE")){
				MusicControlService.knowPro = false;
			}


			// A pro action that is neither YES nor NO changes no preferences, but it still
			// rebroadcasts TOGGLE_PRO and forces an update.
			if (action.contains("cz.galveto.musiccontrolwidget.pro")){
				if (action.equals("cz.galveto.musiccontrolwidget.pro.YES")){
					// If a YES broadcast carries no extras, getExtras() returns null, and the
					// outer catch drops the whole broadcast.
					edit.putString("license_email", intent.getExtras().getString("email"));
					edit.putString("license_key", intent.getExtras().getString("key"));
					edit.putBoolean("license_market", true);
					edit.commit();					
				} else
				if (action.equals("cz.galveto.musiccontrolwidget.pro.NO")){
					// A denial empties the key but leaves license_email as it was.
					edit.putString("license_key", "");
					edit.putBoolean("license_market", false);
					edit.commit();					
			    	Toast toast = Toast.makeText(context.getApplicationContext(), context.getText(R.string.license_denied_by_server), Toast.LENGTH_LONG);
			    	toast.show();
				}
				try {
					Intent toggleIntent = new Intent();
			    	toggleIntent.setAction("cz.galveto.musiccontrolwidget.TOGGLE_PRO");
			    	context.sendBroadcast(toggleIntent);
					shouldForce = true;
				} catch (Exception e) { MusicControlService.logDebug(e); }
			}
			
			// Actions from this package, including the pro ones above, need at least one widget
			// id. If none are known, the single id 0 is installed and an update forced, so id 0
			// then gets both the direct send and the loop send.
			if (action.contains("cz.galveto.musiccontrolwidget")){
				if (MusicControlWidget.appWidgetIds == null || MusicControlWidget.appWidgetIds.length <= 0){
					MusicControlWidget.appWidgetIds = new int[1];
					MusicControlWidget.appWidgetIds[0] = 0;
					shouldForce = true;
				}
			}

			// If appWidgetIds is still null here (an action from outside this package with no
			// widgets known), the loop throws and the outer catch ends the call after this id-0
			// send.
			sendWidgetBroadcast(action, extras, context, shouldForce, 0);
			for (int appWidgetId: MusicControlWidget.appWidgetIds){
				sendWidgetBroadcast(action, extras, context, shouldForce, appWidgetId);
			}

		} catch (Exception e) { }
	}

	/**
	 * Builds at most one control PendingIntent for the action and sends it, preceded by an
	 * unthrottled force_update when shouldForce is set. Exceptions are swallowed here, so a
	 * failure for one id does not stop the caller's loop.
	 */
	private void sendWidgetBroadcast(String action, Bundle extras, Context context, boolean shouldForce, int appWidgetId) {
		try {
			PendingIntent pi = null;

			if (shouldForce){
				PendingIntent piForce = MusicControlWidget.makeControlPendingIntent(context, "force_update", appWidgetId, action, extras);
				piForce.send();
			}
			
			// These substring checks come first, so a screen, user or WidgetLocker action always
			// hides the widget and never reaches the branches below; the hide intent is built
			// without the extras.
			if (action.contains("com.teslacoilsw.widgetlocker.intent") || action.contains("android.intent.action.SCREEN" ) || action.contains("android.intent.action.USER" )){
				pi = MusicControlWidget.makeControlPendingIntent(context, "hide", appWidgetId, action);
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.PLAY")){
				// Remote-control actions are matched case-insensitively. pi stays null, so nothing
				// is sent, unless the app is pro and allow_broadcasts (default false) is enabled.
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "play", appWidgetId, action, extras); 
				}
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.PAUSE")){
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "pause", appWidgetId, action, extras); 
				}
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.PLAY_PAUSE")){
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "play_pause", appWidgetId, action, extras);
				}
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.PREV")){
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "prev", appWidgetId, action, extras);
				}
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.NEXT")){
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "next", appWidgetId, action, extras);					
				}
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.VOLUME_DOWN")){
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "volume_down", appWidgetId, action, extras);
				}
			} else
			if (action.equalsIgnoreCase("cz.galveto.musiccontrolwidget.VOLUME_UP")){
				if (MusicControlService.isPro(context) && prefs.getBoolean("allow_broadcasts", false)){
					pi = MusicControlWidget.makeControlPendingIntent(context, "volume_up", appWidgetId, action, extras);
				}
			} else {
				// Every other action, including the licence and package ones, becomes a plain
				// update carrying the extras.
				pi = MusicControlWidget.makeControlPendingIntent(context, "update", appWidgetId, action, extras);
			}
					
			if (pi != null){
				// A send within 50 ms of the previous one is dropped, not delayed. For example, if
				// the last send was at t=1000, a request at 1030 is skipped and one at 1050 goes
				// out, so later ids in one burst are sent only once 50 ms have passed.
				int throttle = 50;
				if (System.currentTimeMillis() - lastBroadcastTime >= throttle){
					pi.send();
					lastBroadcastTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {	}
	}
	
}
