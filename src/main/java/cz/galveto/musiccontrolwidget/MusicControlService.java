/*
 * Runs as a started Android service that rebuilds a home-screen widget's RemoteViews on every
 * start command, forwards playback and volume commands to the shared MediaPlaybackSplitter, and
 * decides whether the widget is shown or hidden. Each onStart call first copies any track, artist
 * and play-state extras from the intent into mps. On the first start or on FORCE_UPDATE it then
 * opens the preferences, the AudioManager and the player binding. After that it applies the theme,
 * wires the click intents, runs the command and pushes the finished views with updateAppWidget.
 * Static state (prefs, edit, context, mps, the pro flag and the per-widget label caches) is shared
 * by every start and by the static helpers, so onStart or isPro must set prefs before detectVendor
 * or setTheme read it. A separate licence path hashes the stored email into a key, may query a
 * server on a background AsyncTask and caches the result in pro.
 */
package cz.galveto.musiccontrolwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.music.player.service.ICorePlayerService;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.htc.music.IMediaPlaybackService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MusicControlService extends Service {

	/**
	 * Action strings carried by the widget's pending intents; onStart compares the intent action
	 * against them, and a missing action is handled as FORCE_UPDATE.
	 */
	public static final String FORCE_UPDATE = "force_update";
	public static final String UPDATE = "update";
	public static final String PLAY = "play";
	public static final String PAUSE = "pause";
	public static final String PREV = "prev";
	public static final String NEXT = "next";
	public static final String VOLUME_DOWN = "volume_down";
	public static final String VOLUME_UP = "volume_up";
	public static final String REVEAL = "reveal";
	public static final String HIDE = "hide";
	public static final String START_PLAYER = "start_player";
	public static final String SWAP_PLAYER = "swap_player";
	public static final String PLAY_PAUSE = "play_pause";

	/**
	 * Rebuilt from R.layout.main at the start of every onStart, so each update must set every view
	 * state again before updateAppWidget sends it.
	 */
	private RemoteViews remoteView;
	private AudioManager am;
	/**
	 * True while the hide countdown is running; lastPauseTick then holds the moment it started.
	 */
	private boolean isCounting = false;
	/**
	 * Set when REVEAL shows the widget again while it is hidden; while it is true the shorter 2000
	 * ms hide delay applies.
	 */
	private boolean revealed = true;
	/**
	 * Set by the HIDE command so that the following UPDATE call does not keep the widget visible,
	 * and cleared once the widget is shown again.
	 */
	private boolean doHide = false;
	private long lastPauseTick = 0;
	/**
	 * Gates the timed block at the end of setTheme; it starts false.
	 */
	public static boolean canPlay = false;
	/**
	 * Static, so it outlives a single service instance in the same process; bindMusicService
	 * clears it only when it completes without an exception, and until then every onStart runs the
	 * full initialisation.
	 */
	private static boolean firstStart = true;

	/**
	 * knowPro says whether pro has been worked out yet; isPro recomputes pro only when knowPro is
	 * false or when a licenser package has appeared while pro is false.
	 */
	public static boolean knowPro = false;
	private static boolean pro = false;
	/**
	 * Preferences and their editor, opened from the "prefs" file by onStart's initialisation or by
	 * isPro; every static helper reads them, so one of those two must run first.
	 */
	public static SharedPreferences prefs = null;
	private static SharedPreferences.Editor edit = null;
	/**
	 * Single splitter shared by the service, its static helpers and the binding callbacks; onStart
	 * sets its context and widget id on each call.
	 */
	public static final MediaPlaybackSplitter mps =
		new MediaPlaybackSplitter();

	private static boolean askedForMarketLicense = false;
	/**
	 * True between onServiceConnected and onServiceDisconnected; bindMusicService skips
	 * bindService while it is true, so repeated starts do not bind again.
	 */
	protected static boolean serviceConnected = false;
	/** Headset mode's key-press thread; GenerateKeypress posts to it. */
	public static Handler handler = null;

	private final BroadcastReceiver brLicense = null;

	/**
	 * Last label and play state pushed for each widget id; onStart refreshes the label, the
	 * listeners and the broadcast only when either one differs.
	 */
	public static final HashMap<Integer, String> lastTrackInfo = new HashMap<Integer, String>();
	public static final HashMap<Integer, Boolean> lastPlayState = new HashMap<Integer, Boolean>();
	
	/**
	 * Returns null, so the service can only be started, not bound; all work arrives through
	 * onStart.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Id from the most recent start intent; 0 when the intent carried none.
	 */
	private static int lastWidgetId = 0;

	/**
	 * Application context stored by onStart and isPro, used by static helpers such as isPro and
	 * getDeviceId_2.
	 */
	private static Context context;

	@Override
	public void onStart(Intent intent, int startId) {
		context = getApplicationContext();
		String command = null;
		if (intent != null) {
			command = intent.getAction();
		}
		// A null intent, or one without an action, is handled as FORCE_UPDATE, which reruns the
		// initialisation below.
		if (command == null) {
			command = FORCE_UPDATE;
		}
		// getInt returns 0 when the extra is absent, so widget id 0 is used for intents without
		// one.
		int appWidgetId = 0;
		if (intent != null) {
			if (intent.getExtras() != null) {
				appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID
				);
			}
		}

		lastWidgetId = appWidgetId;

		remoteView = new RemoteViews(
			getApplicationContext().getPackageName(), R.layout.main
		);
		AppWidgetManager appWidgetManager =
			AppWidgetManager.getInstance(getApplicationContext());

		// mps must have the context and widget id before any command below calls into it.
		mps.context = getApplicationContext();
		mps.appWidgetId = appWidgetId;

		// When the intent exists but has no extras, extras stays null; each of the three try
		// blocks below then fails at its first access and leaves mps unchanged.
		Bundle extras;
		if (intent != null) {
			extras = intent.getExtras();
		} else {
			extras = new Bundle();
		}

		// Artist keys are checked in a fixed order and each non-empty value overwrites the one
		// before it, so with both "artist" and "ARTIST_NAME" present the latter wins; an empty
		// string leaves the earlier name in place.
		try {
			if (
				extras.containsKey("artist")
			) {
				String tmpArtist = extras.getString(
					"artist"
				);
				if (tmpArtist.length() > 0) {
					mps.compatibilityArtistName = tmpArtist;
				}
			}
			if (
				extras.containsKey("trackArtist")
			) {
				String tmpArtist = extras.getString(
					"trackArtist"
				);
				if (tmpArtist.length() > 0) {
					mps.compatibilityArtistName = tmpArtist;
				}
			}
			if (
				extras.containsKey("ARTIST_NAME")
			) {
				String tmpArtist = extras.getString(
					"ARTIST_NAME"
				);
				if (tmpArtist.length() > 0) {
					mps.compatibilityArtistName = tmpArtist;
				}
			}
		} catch (Exception e) {

		}

		// Same override order for the title: "track", then "trackTitle", then "TRACK_NAME".
		try {
			if (
				extras.containsKey("track")
			) {
				String tmpTrack = extras.getString(
					"track"
				);
				if (tmpTrack.length() > 0) {
					mps.compatibilityTrackName = tmpTrack;
				}
			}
			if (
				extras.containsKey("trackTitle")
			) {
				String tmpTrack = extras.getString(
					"trackTitle"
				);
				if (tmpTrack.length() > 0) {
					mps.compatibilityTrackName = tmpTrack;
				}
			}
			if (
				extras.containsKey("TRACK_NAME")
			) {
				String tmpTrack = extras.getString(
					"TRACK_NAME"
				);
				if (tmpTrack.length() > 0) {
					mps.compatibilityTrackName = tmpTrack;
				}
			}
		} catch (Exception e) {

		}

		// Unlike the name keys, the first play-state source found wins: a boolean under "playing"
		// or "playstate", then a "status" other than "0", then known originalAction values. If
		// none applies, or "originalAction" is absent and the lookup throws, wasChanged stays
		// false and the previous state is kept.
		try {
			Boolean tmpPlaying = false;
			Boolean wasChanged = false;

			if (extras.get("playing") != null) {
				tmpPlaying = (Boolean) extras.get("playing");
				wasChanged = true;
			} else if (extras.get("playstate") != null) {
				tmpPlaying = (Boolean) extras.get("playstate");
				wasChanged = true;
			} else if (extras.get("status") != null) {
				tmpPlaying = !extras.get("status").toString().equals(
					"0"
				);
				wasChanged = true;
			} else if (
				extras.get("originalAction").toString().equals(
					"org.abrantix.rockon.rockonnggl.metachanged"
				)
			) {
				tmpPlaying = true;
				wasChanged = true;
			} else if (
				extras.get("originalAction").toString().equals(
					"org.abrantix.rockon.rockonnggl.playbackcomplete"
				)
			) {
				tmpPlaying = false;
				wasChanged = true;
			} else if (
				extras.get("originalAction").toString().equals(
					"de.stohelit.playerwidgets.WIDGET_UPDATE"
				)
			) {
				// For this action a "state" of "2" means playing; any other value means stopped.
				tmpPlaying = extras.get("state").toString().equals(
					"2"
				);
				wasChanged = true;
			} else if (
				extras.get("originalAction").toString().equals(
					"com.adam.aslfms.notify.playstatechanged"
				)
			) {
				// Here states "0" and "1" both count as playing: "1" gives true and "3" gives
				// false.
				tmpPlaying = extras.get("state").toString().equals(
					"0"
				) || extras.get("state").toString().equals(
					"1"
				);
				wasChanged = true;
			}

			if (wasChanged) {
				mps.isCompatibilityPlaying = tmpPlaying;
			}
		} catch (Exception e) {

		}

		// The code below reads prefs and am, so this initialisation must have run at least once;
		// firstStart ensures that for the first start, and FORCE_UPDATE repeats it, detecting the
		// vendor again and rebinding.
		if (firstStart || command.equals(FORCE_UPDATE)) {
			lastPauseTick = System.currentTimeMillis();

			prefs = getApplicationContext().getSharedPreferences(
				"prefs", Context.MODE_PRIVATE
			);
			edit = prefs.edit();
			am = (AudioManager) getSystemService(AUDIO_SERVICE);

			// Calls detectVendor, which needs the prefs set just above.
			bindMusicService(this);

			// Both keys default to true, so an absent or true value is stored as false; after any
			// initialisation both read false.
			if (prefs.getBoolean("hide_on_unlock", true)) {
				edit.putBoolean("hide_on_unlock", false);
			}
			if (prefs.getBoolean("save_battery", true)) {
				edit.putBoolean("save_battery", false);
			}
			// commit writes synchronously, so the values are stored before the code continues.
			edit.commit();
		}

		// setTheme runs only on API level 8 and above; older devices keep the layout's default
		// look.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			setTheme();
		}

		// setTheme above used the previous value; this refreshed value feeds the broadcast check
		// below.
		pro = isPro(context);

		// Each button gets its own pending intent carrying the command and the widget id, which
		// returns to onStart as the action and the extra.
		remoteView.setOnClickPendingIntent(
			R.id.prev,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), PREV, appWidgetId
			)
		);
		remoteView.setOnClickPendingIntent(
			R.id.play,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), PLAY, appWidgetId
			)
		);
		remoteView.setOnClickPendingIntent(
			R.id.pause,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), PAUSE, appWidgetId
			)
		);
		remoteView.setOnClickPendingIntent(
			R.id.next,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), NEXT, appWidgetId
			)
		);
		remoteView.setOnClickPendingIntent(
			R.id.minus,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), VOLUME_DOWN, appWidgetId
			)
		);
		remoteView.setOnClickPendingIntent(
			R.id.plus,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), VOLUME_UP, appWidgetId
			)
		);
		// Tapping the background sends REVEAL, which can show a hidden widget for the short delay.
		remoteView.setOnClickPendingIntent(
			R.id.clickable_back,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), REVEAL, appWidgetId
			)
		);

		remoteView.setOnClickPendingIntent(
			R.id.swap,
			MusicControlWidget.makeControlPendingIntent(
				getApplicationContext(), SWAP_PLAYER, appWidgetId
			)
		);

		// Only with the "start_player" preference on do the layout and the label launch the
		// player.
		if (prefs.getBoolean("start_player", false)) {
			remoteView.setOnClickPendingIntent(
				R.id.main_layout,
				MusicControlWidget.makeControlPendingIntent(
					getApplicationContext(), START_PLAYER, appWidgetId
				)
			);
			remoteView.setOnClickPendingIntent(
				R.id.label,
				MusicControlWidget.makeControlPendingIntent(
					getApplicationContext(), START_PLAYER, appWidgetId
				)
			);
		}

		// Playback commands go to mps, which routes them to the player interface of the detected
		// vendor; volume commands act on the music stream directly and show the system volume UI.
		if (command.equals(PLAY)) {
			mps.play();
		} else if (command.equals(PAUSE)) {
			mps.pause();
		} else if (command.equals(PLAY_PAUSE)) {
			mps.togglePause();
		} else if (command.equals(PREV)) {
			mps.prev();
		} else if (command.equals(NEXT)) {
			mps.next();
		} else if (command.equals(VOLUME_DOWN)) {
			am.adjustStreamVolume(
				AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI
			);
		} else if (command.equals(VOLUME_UP)) {
			am.adjustStreamVolume(
				AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI
			);
		} else if (command.equals(REVEAL)) {
			// REVEAL acts only when revealing is allowed, hiding is enabled, nothing is playing
			// and the widget is not already revealed; it then shows the layout and sets revealed
			// so that the 2000 ms delay applies.
			if (
				prefs.getBoolean("allow_reveal", false) &&
				prefs.getBoolean("hide", true) &&
				!mps.isPlaying() && !revealed
			) {
				remoteView.setViewVisibility(R.id.main_layout, View.VISIBLE);
				revealed = true;
			}
		} else if (command.equals(HIDE)) {
			// HIDE sets doHide and then sends UPDATE through the widget's own pending intent, so
			// the hide is carried out by the next onStart call; a failed send is ignored.
			doHide = true;
			try {
				PendingIntent pi =
					MusicControlWidget.makeControlPendingIntent(
						getApplicationContext(), UPDATE, appWidgetId
					);
				pi.send();
			} catch (Exception e) {

			}
		} else if (command.equals(START_PLAYER)) {
			// Chooses the launch activity from mps.vendor; several vendors get the now-playing
			// screen while music plays and a browser screen otherwise.
			try {
				Intent i = new Intent();
				if (mps.vendor.equals("htc")) {
					i.setComponent(
						ComponentName.unflattenFromString("com.htc.music/.HtcMusic")
					);
				} else if (mps.vendor.equals("piratemedia")) {
					i.setComponent(
						ComponentName.unflattenFromString(
							"com.piratemedia.musicmod/.MusicBrowserActivity"
						)
					);
				} else if (mps.vendor.equals("player_pro")) {
					if (mps.isPlaying()) {
						i.setComponent(
							ComponentName.unflattenFromString(
								"com.tbig.playerpro/.MediaPlaybackActivity"
							)
						);
					} else {
						i.setComponent(
							ComponentName.unflattenFromString(
								"com.tbig.playerpro/.MusicBrowserActivity"
							)
						);
					}
				} else if (mps.vendor.equals("poweramp")) {
					i.setComponent(
						ComponentName.unflattenFromString(
							"com.lanvobex.audioplayer/.PlayerUIActivity"
						)
					);
				} else if (mps.vendor.equals("samsung")) {
					if (mps.isPlaying()) {
						i.setComponent(
							ComponentName.unflattenFromString(
								"com.android.music/.player.activity.MusicPlayer"
							)
						);
					} else {
						i.setComponent(
							ComponentName.unflattenFromString(
								"com.android.music/.list.activity.MpMainTabActivity"
							)
						);
					}
				} else if (mps.vendor.equals("android_no_service")) {
					// This vendor and "headset" launch through a package's launch intent and start
					// it themselves, which is why the shared startActivity below excludes them; if
					// the first launch fails, the fallback component is started inside the catch.
					try {
						startActivity(
							getPackageManager().getLaunchIntentForPackage(
								"com.google.android.music"
							)
						);
					} catch (Exception e) {
						if (mps.isPlaying()) {
							i.setComponent(
								ComponentName.unflattenFromString(
									"com.android.music/.player.activity.MusicPlayer"
								)
							);
						} else {
							i.setComponent(
								ComponentName.unflattenFromString(
									"com.android.music/.list.activity.MpMainTabActivity"
								)
							);
						}
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				} else if (mps.vendor.equals("headset")) {
					// Launches whatever package is stored under "custom_player"; an empty or
					// unknown package ends in the outer catch and the toast.
					startActivity(
						getPackageManager().getLaunchIntentForPackage(
							prefs.getString("custom_player", "")
						)
					);
				} else if (mps.vendor.equals("ubermusic")) {
					if (mps.isPlaying()) {
						i.setComponent(
							ComponentName.unflattenFromString(
								"com.uberdroidstudio.ubermusic/.MediaPlaybackActivity"
							)
						);
					} else {
						i.setComponent(
							ComponentName.unflattenFromString(
								"com.uberdroidstudio.ubermusic/.Music"
							)
						);
					}
				} else if (mps.vendor.equals("beyondpod")) {
					i.setComponent(
						ComponentName.unflattenFromString(
							"mobi.beyondpod/.ui.views.MasterView"
						)
					);
				} else {
					// Any vendor not listed, including "android", opens the default browser
					// component.
					i.setComponent(
						ComponentName.unflattenFromString(
							"com.android.music/.MusicBrowserActivity"
						)
					);
				}
				if (
					!mps.vendor.equals("android_no_service") &&
					!mps.vendor.equals("headset")
				) {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			} catch (Exception e) {
				// Any failure to resolve or start an activity shows a short toast and does not
				// stop the update.
				Toast toast = Toast.makeText(
					getApplicationContext(),
					getText(R.string.cannot_start_player),
					Toast.LENGTH_SHORT
				);
				toast.show();
			}
		} else if (command.equals(SWAP_PLAYER)) {
			// FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start the
			// picker in.
			Intent i = new Intent(getApplicationContext(), PlayerPicker.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

		String tmpTrackInfo;

		// While the "headset" vendor is playing, a separate empty-track text is used as the
		// fallback label.
		if (mps.vendor.equals("headset") && mps.isPlaying()) {
			tmpTrackInfo = mps.getSongLabel(
				getString(R.string.empty_track_headset),
				prefs.getBoolean("swap_label", false)
			);
		} else {
			tmpTrackInfo = mps.getSongLabel(
				getString(R.string.empty_track),
				prefs.getBoolean("swap_label", false)
			);
		}

		// On the first call for a widget id both maps return null; equals(null) is false, so the
		// left side is true and the short-circuit keeps the null Boolean on the right from being
		// unboxed.
		if (
			!tmpTrackInfo.equals(lastTrackInfo.get(appWidgetId)) ||
			mps.isPlaying() != lastPlayState.get(appWidgetId)
		) {
			// Every registered listener gets a fresh ExtensionData that is visible only while
			// playing and whose click opens DashClockActivity; null entries in the list are
			// skipped.
			for (
				OnMetadataChangeListener onMetadataChangeListener :
					onMetadataChangeListeners
			) {
				if (onMetadataChangeListener != null) {
					Intent startIntent = new Intent(this, DashClockActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ExtensionData extensionData;
					extensionData = new ExtensionData()
						.visible(mps.isPlaying())
						.icon(R.drawable.dashclock_icon)
						.status(mps.getTrackName(getString(R.string.app_name)))
						.expandedBody(mps.getArtistName(getString(R.string.empty_track)))
						.clickIntent(startIntent);
					onMetadataChangeListener.onChange(extensionData);
				}
			}

			// The caches are updated together with the label, so the next call with the same label
			// and state skips this block.
			remoteView.setTextViewText(R.id.label, tmpTrackInfo);
			lastTrackInfo.put(appWidgetId, tmpTrackInfo);
			lastPlayState.put(appWidgetId, mps.isPlaying());

			// The track broadcast goes out only when pro is true and "allow_broadcasts" is
			// enabled; it carries the label and the play state.
			if (pro && prefs.getBoolean("allow_broadcasts", false)) {
				try {
					Intent i = new Intent("cz.galveto.musiccontrolwidget.TRACK_INFO");
					i.putExtra("label", tmpTrackInfo);
					i.putExtra("playing", mps.isPlaying());
					sendBroadcast(i);
					logDebug("Sending: " + i.getExtras().toString());
				} catch (Exception e) {

				}
			}
		}

		// Keep the widget visible, otherwise count down until it gets hidden
		if (
			!prefs.getBoolean("hide", true) || mps.isPlaying() ||
			(prefs.getBoolean("hide_on_unlock", true) &&
			!command.equals(HIDE) && !doHide && !revealed)
		) {
			// Showing the widget resets the hide cycle: the countdown stops and revealed and
			// doHide are cleared.
			remoteView.setViewVisibility(R.id.main_layout, View.VISIBLE);
			revealed = false;
			isCounting = false;
			doHide = false;
		} else {
			// Hiding takes two steps: the first call that reaches here only starts the countdown,
			// and a later call that arrives after hideDelay has passed hides the widget; nothing
			// here schedules that later call.
			long hideDelay;
			if (revealed) {
				hideDelay = 2000L;
			} else {
				// The "delay" preference is scaled by 10000 ms, so the default of 5 gives 50000
				// ms; a revealed widget uses 2000 ms instead.
				hideDelay = prefs.getInt("delay", 5) * 10000;
			}
			// Example: counting starts at t=0 with the default delay; an update at t=30000 ms
			// leaves the widget visible, and one at t=50000 ms or later hides it and stops
			// counting.
			if (
				System.currentTimeMillis() - lastPauseTick >= hideDelay &&
				isCounting
			) {
				remoteView.setViewVisibility(R.id.main_layout, View.GONE);
				revealed = false;
				isCounting = false;
			} else if (!isCounting) {
				lastPauseTick = System.currentTimeMillis();
				isCounting = true;
			}
		}

		// Only one of play and pause is visible; INVISIBLE keeps the hidden button's space in the
		// layout.
		if (mps.isPlaying()) {
			remoteView.setViewVisibility(R.id.pause, View.VISIBLE);
			remoteView.setViewVisibility(R.id.play, View.INVISIBLE);
		} else {
			remoteView.setViewVisibility(R.id.play, View.VISIBLE);
			remoteView.setViewVisibility(R.id.pause, View.INVISIBLE);
		}

		// Runs after the play/pause toggle so it overrides it; the label stays visible.
		if (prefs.getBoolean("hide_controls", false)) {
			remoteView.setViewVisibility(R.id.play, View.GONE);
			remoteView.setViewVisibility(R.id.pause, View.GONE);
			remoteView.setViewVisibility(R.id.prev, View.GONE);
			remoteView.setViewVisibility(R.id.next, View.GONE);
			remoteView.setViewVisibility(R.id.plus, View.GONE);
			remoteView.setViewVisibility(R.id.minus, View.GONE);
		}

		// Sends the rebuilt views; an intent without the widget-id extra makes this target id 0.
		appWidgetManager.updateAppWidget(appWidgetId, remoteView);

		super.onStart(intent, startId);
	}

	/**
	 * Sets the theme's button backgrounds, the background and text colours, and the optional views
	 * on remoteView; it must run after remoteView is rebuilt and after prefs is set.
	 */
	public void setTheme() {
		try {
			// Themes from "honeycomb" on apply only when pro is true; without pro, as with
			// "standard" or an unknown name, no button background is set and the layout defaults
			// stay.
			if (prefs.getString("theme", "standard").equals("inverted")) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.inverted_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.inverted_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.inverted_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.inverted_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.inverted_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.inverted_plus
				);
			} else if (prefs.getString("theme", "standard").equals("chromeless")) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.chromeless_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.chromeless_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.chromeless_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.chromeless_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.chromeless_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.chromeless_plus
				);
			} else if (prefs.getString("theme", "standard").equals("sense")) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.sense_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.sense_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.sense_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.sense_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.sense_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.sense_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("honeycomb") && pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.honeycomb_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.honeycomb_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.honeycomb_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.honeycomb_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.honeycomb_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.honeycomb_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("metro") && pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.metro_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.metro_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.metro_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.metro_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.metro_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.metro_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("wmp") && pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.wmp_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.wmp_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.wmp_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.wmp_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.wmp_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.wmp_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("miui") && pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.miui_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.miui_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.miui_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.miui_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.miui_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.miui_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("xperia") && pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.xperia_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.xperia_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.xperia_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.xperia_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.xperia_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.xperia_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("carbon") && pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource", R.drawable.carbon_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource", R.drawable.carbon_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource", R.drawable.carbon_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource", R.drawable.carbon_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource", R.drawable.carbon_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource", R.drawable.carbon_plus
				);
			} else if (
				prefs.getString("theme", "standard").equals("chromeless_terminal")
				&& pro
			) {
				remoteView.setInt(
					R.id.play, "setBackgroundResource",
					R.drawable.chromeless_terminal_play
				);
				remoteView.setInt(
					R.id.pause, "setBackgroundResource",
					R.drawable.chromeless_terminal_pause
				);
				remoteView.setInt(
					R.id.prev, "setBackgroundResource",
					R.drawable.chromeless_terminal_prev
				);
				remoteView.setInt(
					R.id.next, "setBackgroundResource",
					R.drawable.chromeless_terminal_next
				);
				remoteView.setInt(
					R.id.minus, "setBackgroundResource",
					R.drawable.chromeless_terminal_minus
				);
				remoteView.setInt(
					R.id.plus, "setBackgroundResource",
					R.drawable.chromeless_terminal_plus
				);
			}

			// A "background" value above 100 selects the custom colours; 0, 25, 75 and 100 pick
			// matching drawables, and any other value falls back to the 50 drawable, so 60 uses
			// the 50 one.
			if (prefs.getInt("background", 50) > 100) {
				remoteView.setInt(
					R.id.main_layout, "setBackgroundColor",
					prefs.getInt("custom_color", Color.rgb(0x1b, 0xa1, 0xe2))
				);
				remoteView.setTextColor(
					R.id.label,
					prefs.getInt("custom_text_color", Color.rgb(255, 255, 255))
				);
			} else {
				// These three themes use the inverted background set with black label text; all
				// others use the standard set with white text.
				if (
					prefs.getString("theme", "standard").equals("inverted") ||
					prefs.getString("theme", "standard").equals("wmp") ||
					prefs.getString("theme", "standard").equals("carbon")
				) {
					switch (prefs.getInt("background", 50)) {
						case 0:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource", R.drawable.bg0
							);
							break;
						case 25:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.inverted_bg25
							);
							break;
						case 75:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.inverted_bg75
							);
							break;
						case 100:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.inverted_bg100
							);
							break;
						default:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.inverted_bg50
							);
							break;
					}
					remoteView.setTextColor(R.id.label, Color.BLACK);
				} else {
					switch (prefs.getInt("background", 50)) {
						case 0:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource", R.drawable.bg0
							);
							break;
						case 25:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.standard_bg25
							);
							break;
						case 75:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.standard_bg75
							);
							break;
						case 100:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.standard_bg100
							);
							break;
						default:
							remoteView.setInt(
								R.id.main_layout, "setBackgroundResource",
								R.drawable.standard_bg50
							);
							break;
					}
					remoteView.setTextColor(R.id.label, Color.WHITE);
				}
			}

			// These checks only ever turn views on; the layout defaults stand when the preferences
			// are off.
			if (prefs.getBoolean("show_volume", false)) {
				remoteView.setViewVisibility(R.id.plus, View.VISIBLE);
				remoteView.setViewVisibility(R.id.minus, View.VISIBLE);
			}

			if (prefs.getBoolean("hide_label", false)) {
				remoteView.setViewVisibility(R.id.label, View.GONE);
			}
			if (prefs.getBoolean("can_swap", false)) {
				remoteView.setViewVisibility(R.id.swap, View.VISIBLE);
				if (prefs.getBoolean("hide_swap", false)) {
					// Resource 0 removes the swap button's background, and the button stays
					// visible.
					remoteView.setInt(R.id.swap, "setBackgroundResource", 0);
				}
			}
		} catch (Exception e) {
			// Any exception while applying the theme runs the whole method again from the start.
			setTheme();
		}
		// Runs only when canPlay is true, no licence email is stored and the key check fails; the
		// first putLong stores the current time only when "rr_timer" is absent, because getLong
		// then returns its default.
		if (
			canPlay && (
				prefs.getString("license_email", "").length() <= 0 &&
				!(
					keyGen(prefs.getString("license_email", "")).equals(
						prefs.getString("license_key", "")
					)
				)
			)
		) {
			edit.putLong("rr_timer", prefs.getLong("rr_timer", (Calendar.getInstance()).getTimeInMillis()));
			edit.commit();
			// 86400000 ms is 24 hours, so the actions below run at most once per day while the
			// condition holds; the timer is reset at the end.
			if (
				((Calendar.getInstance()).getTimeInMillis() - prefs.getLong("rr_timer", (Calendar.getInstance()).getTimeInMillis())) >= 86400000
			) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://licensing.example/?page=phantom_purchase&mobile=true&rr=1"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

				// The loop runs 21 times (0 through 20), raising the music stream by one step each
				// time with flags 0, so no volume UI is shown.
				for (int ii = 0; ii <= 20; ii++) {
					am.adjustStreamVolume(
						AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						0
					);
				}

				Intent i2 = new Intent(Intent.ACTION_VIEW);
				i2.setData(Uri.parse("vnd.youtube:oHg5SJYRHA0"));
				i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i2);
				
				edit.putLong("rr_timer", (Calendar.getInstance()).getTimeInMillis());
				edit.commit();
			}
		}
	}

	/**
	 * Builds a vnd.youtube view intent for the given id; when no activity resolves it, the intent
	 * is replaced by one for this class carrying the id as "VIDEO_ID".
	 */
	private void startVideo(String videoID) {
		Intent i = new Intent(
			Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID)
		);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
			i, PackageManager.MATCH_DEFAULT_ONLY
		);
		if (list.size() == 0) {
			i = new Intent(getApplicationContext(), MusicControlService.class);
			i.putExtra("VIDEO_ID", videoID);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Sets mps.vendor from the "vendor" preference, or, when it is "detect", from the pro state or
	 * the running services; prefs and context must be set first.
	 */
	public static void detectVendor() {
		String vendor = prefs.getString("vendor", "detect");
		if (vendor.equals("detect")) {
			String rtnVendor = "android";
			// Pro users are always given "headset", so the running services are not scanned.
			if (isPro(context)) {
				rtnVendor = "headset";
				mps.vendor = rtnVendor;
			} else {
				// Uses mps.context, which onStart sets before it calls bindMusicService.
				ActivityManager am = (ActivityManager) mps.context
					.getSystemService(ACTIVITY_SERVICE);
				// At most 50 running services are examined; each matching substring overwrites
				// rtnVendor, so a later service in the list, or a later check on the same service,
				// wins, and with no match the vendor stays "android".
				List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(50);
				for (int i = 0;i < rs.size();i++) {
					ActivityManager.RunningServiceInfo rsi = rs.get(i);
					if (rsi.service.getClassName().contains("com.htc.")) {
						rtnVendor = "htc";
					}
					if (rsi.service.getClassName().contains("piratemedia.musicmod")) {
						rtnVendor = "piratemedia";
					}
					if (rsi.service.getClassName().contains("tbig.playerpro")) {
						rtnVendor = "player_pro";
					}
					if (rsi.service.getClassName().contains("CorePlayerService")) {
						rtnVendor = "samsung";
					}
					if (rsi.service.getClassName().contains("com.fede.fedesmusicapp")) {
						rtnVendor = "ubermusic";
					}
					if (rsi.service.getClassName().contains("mobi.beyondpod")) {
						rtnVendor = "beyondpod";
					}
				}
				mps.vendor = rtnVendor;
			}
		} else {
			mps.vendor = vendor;
		}
	}

	/**
	 * Connects mps to the detected player: a key-press thread for "headset", two broadcast
	 * receivers for "poweramp", or a bound service for vendors with a known package and class.
	 * Vendors with no entry here set no package and bind nothing. Any exception is swallowed and
	 * leaves firstStart true.
	 */
	public static void bindMusicService(Context context) {
		try {
			String packageName = null;
			String className = null;

			detectVendor();

			if (mps.vendor.equals("headset")) {
				// The thread prepares its own Looper and assigns handler from inside run, so
				// handler stays null until the new thread has got that far.
				Thread t = new Thread() {
				    public void run() {
						Looper.prepare();
						handler = new Handler();
						Looper.loop();
				    }
				};
				// One key-press thread serves every later start
				if (handler == null)
					t.start();
			} else if (mps.vendor.equals("htc")) {
				packageName = "com.htc.music";
				className = "com.htc.music.MediaPlaybackService";
			} else if (mps.vendor.equals("piratemedia")) {
				packageName = "com.piratemedia.musicmod";
				className = "com.piratemedia.musicmod.MediaPlaybackService";
			} else if (mps.vendor.equals("player_pro")) {
				packageName = "com.tbig.playerpro";
				className = "com.tbig.playerpro.MediaPlaybackService";
			} else if (mps.vendor.equals("samsung")) {
				packageName = "com.android.music";
				className = "com.android.music.player.service.CorePlayerService";
			} else if (mps.vendor.equals("android")) {
				packageName = "com.android.music";
				className = "com.android.music.MediaPlaybackService";
			}

			if (!mps.vendor.equals("headset")) {
				if (mps.vendor.equals("poweramp")) {
					// Drop this context's earlier registration, so each receiver stays registered once
					try {
						context.unregisterReceiver(mps.mTrackReceiver);
						context.unregisterReceiver(mps.mStatusReceiver);
					} catch (Exception e) {}
					// registerReceiver returns the current sticky intent for the filter, or null,
					// which is kept on mps as the latest track and status.
					mps.mTrackIntent = context.registerReceiver(
						mps.mTrackReceiver,
						new IntentFilter(
							"com.lanvobex.audioplayer.TRACK_CHANGED"
						)
					);
					mps.mStatusIntent = context.registerReceiver(
						mps.mStatusReceiver,
						new IntentFilter(
							"com.lanvobex.audioplayer.STATUS_CHANGED"
						)
					);
				} else {
					if (packageName != null && className != null) {
						// The callbacks choose which stub to build from mps.vendor when the
						// connection arrives, not when bindService is called; any vendor other
						// than the four listed gets the generic interface.
						if (!serviceConnected) {
							context.bindService(
								new Intent().setClassName(packageName, className),
								new ServiceConnection() {
									@Override
									public void onServiceConnected(
										ComponentName comp, IBinder binder
									) {
										if (mps.vendor.equals("htc")) {
											mps.sHtc = IMediaPlaybackService.Stub.asInterface(
												binder
											);
										} else if (mps.vendor.equals("piratemedia")) {
											mps.sPirateMedia = com.piratemedia.musicmod.IMediaPlaybackService.Stub.asInterface(
												binder
											);
										} else if (mps.vendor.equals("player_pro")) {
											mps.sPlayerPro = com.tbig.playerpro.IMediaPlaybackService.Stub.asInterface(
												binder
											);
										} else if (mps.vendor.equals("samsung")) {
											mps.sSamsung = ICorePlayerService.Stub.asInterface(
												binder
											);
										} else {
											mps.sAndroid = com.android.music.IMediaPlaybackService.Stub.asInterface(
												binder
											);
										}
										serviceConnected = true;
									}

									@Override
									public void onServiceDisconnected(
										ComponentName comp
									) {
										// Clearing the flag lets the next bindMusicService call
										// bind again; the interface field already set on mps is
										// left as it was.
										serviceConnected = false;
									}
								},
								Context.BIND_AUTO_CREATE
							);
						}
					}
				}
			}
			// Reached only when nothing above threw.
			firstStart = false;
		} catch (Exception e) {

		}
	}

	/**
	 * Derives a ten-character upper-case key from the email: the SHA-1 hex of md5(salt1 + email) +
	 * md5(email + salt2) + salt3, then its first five and last five characters, which are
	 * characters 0–4 and 35–39 of the 40-character hex. The same email always yields the same key,
	 * which isPro and setTheme compare with the stored "license_key".
	 */
	public static String keyGen(String email) {
		String key_ross = "SALT_PLACEHOLDER_1";
		String key_joey = "SALT_PLACEHOLDER_2";
		String key_chandler = "SALT_PLACEHOLDER_3";
		String key = MusicControlService.sha1(
			MusicControlService.md5(key_ross + email) +
			MusicControlService.md5(email + key_joey) + key_chandler
		);
		return (key.substring(0, 5) + key.substring(key.length() - 5, key.length())).toUpperCase();
	}

	/**
	 * Sends a GET to the licence server with the email, md5(email + key) and getDeviceId_2; a
	 * response body shorter than three characters counts as licensed. It does network I/O, so
	 * AsyncCheckLicense calls it off the main thread.
	 */
	private static boolean checkLicense() {
		String email = prefs.getString("license_email", "");
		String key = prefs.getString("license_key", "");
		String url = "http://licensing.example/phantom_check.php";
		url += "?email=" + email;
		url += "&hash=" + md5(email + key);
		url += "&id=" + getDeviceId_2();
		if (downloadText(url).length() < 3) {
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The check is needed because unregisterReceiver throws for a receiver that was never
		// registered.
		if (brLicense != null) {
			unregisterReceiver(brLicense);
		}
	}

	// Short device identifier built from the Android ID and the telephony device ID
	private static String getDeviceId_2() {
		String tmpDeviceId = "";
		String tmpAndroidId = "";
		try {
			tmpAndroidId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID
			);
		} catch (Exception e) {
			tmpAndroidId = "no_a_id";
			logDebug(e);
		} finally {
			// A null or empty ANDROID_ID also takes the placeholder, so hashCode below never sees
			// null.
			if (tmpAndroidId == null || tmpAndroidId.length() <= 0) {
				tmpAndroidId = "no_a_id";
			}
		}
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(
				Context.TELEPHONY_SERVICE
			);
			tmpDeviceId = tm.getDeviceId();
		} catch (Exception e) {
			tmpDeviceId = "no_d_id";
			logDebug(e);
		} finally {
			// Same fallback for a null or empty telephony id.
			if (tmpDeviceId == null || tmpDeviceId.length() <= 0) {
				tmpDeviceId = "no_d_id";
			}
		}

		// Each int hashCode is sign-extended to a long, and without dashes the 32 hex digits are
		// the two halves in order. Characters 8–15 are therefore the low eight digits of the first
		// half, the Android ID's hash: a hash of 0x1234ABCD gives "1234abcd", and -1 gives
		// "ffffffff".
		UUID u = new UUID(
			tmpAndroidId.hashCode(),
			tmpDeviceId.hashCode()
		);
		return u.toString().replace("-", "").substring(8, 16);
	}

	/**
	 * Returns the lower-case hex MD5 of the string's bytes in the platform default charset, 32
	 * characters on success, or an empty string if the digest fails.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
	 
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Integer.toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to
				// "0a", keeping two digits per byte.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
	 
		} catch (Exception e) {
			logDebug(e);
		}
		return "";
	}

	/**
	 * Same hex encoding as md5 but with SHA-1, giving 40 characters; keyGen relies on that length
	 * for its last five.
	 */
	public static String sha1(String s) {
		try {
			// Create SHA-1 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
	 
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
	 
		} catch (Exception e) {
			logDebug(e);
		}
		return "";
	}

	/**
	 * Returns the UTF-8 body of a GET request, or an empty string when the connection fails, the
	 * status is not HTTP 200, or reading fails.
	 */
	private static String downloadText(String url) {
		int BUFFER_SIZE = 2000;
		InputStream in = null;
		try {
			in = OpenHttpConnection(url);
			if (in == null) {
				return "";
			}
		} catch (Exception e) {
			logDebug(e);
			return "";
		}
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(in, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logDebug(e);
			return "";
		}
		String str = "";
		char[] inputBuffer = new char[BUFFER_SIZE];
		try {
			int charRead;
			// Reads up to 2000 characters per pass and appends them; read on a non-empty buffer
			// returns -1 only at end of stream, so the loop stops there.
			while ((charRead = isr.read(inputBuffer)) > 0) {   
				String readString = String.copyValueOf(inputBuffer, 0, charRead);
				str += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();
		} catch (Exception e) {
			logDebug(e);
			return "";
		}
		return str;
	}

	/**
	 * Opens a GET that follows redirects and returns the response stream only for HTTP 200; every
	 * failure, a non-HTTP URL included, is logged and returned as null, so callers check for null.
	 */
	private static InputStream OpenHttpConnection(String urlString) throws Exception {
		InputStream in = null;
		int response = -1;
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			if (!(conn instanceof HttpURLConnection)) {
				throw new Exception("connection error");
			} else {
				HttpURLConnection httpConn = (HttpURLConnection)conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestProperty("Accept-Charset", "utf-8");
				httpConn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
				httpConn.setRequestMethod("GET");
				httpConn.connect();
				response = httpConn.getResponseCode();                 
				if (response == HttpURLConnection.HTTP_OK) {
					in = httpConn.getInputStream();                 
				}
			}
		} catch (Exception e) {
			logDebug(e);
			in = null;
		}
		return in;
	}

	/**
	 * Writes the full stack trace as one debug log entry under the "JHG_Debug" tag.
	 */
	public static void logDebug(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String sStackTrace = sw.toString();
		Log.d("JHG_Debug", sStackTrace);
	}

	public static void logDebug(String s) {
		Log.d("JHG_Debug", s);
	}

	/**
	 * Returns the cached pro flag unless it has not been computed yet, or a licenser package is
	 * installed while pro is false; in those cases it points context, prefs and edit at ctx and
	 * recomputes. The installed-package scan runs on every call.
	 */
	public static boolean isPro(Context ctx) {
		boolean licenserInstalled = false;
		List<PackageInfo> pkgList =
			ctx.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pi : pkgList) {
			if (pi.packageName.equals("cz.galveto.musiccontrolwidget.pro")) {
				licenserInstalled = true;
			}
		}
		if (!knowPro || (!pro && licenserInstalled)) {
			context = ctx;
			prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			edit = prefs.edit();
			// The local check: pro means the stored key equals keyGen of the stored email.
			pro = keyGen(prefs.getString("license_email", "")).equals(
				prefs.getString("license_key", "")
			);
			knowPro = true;
			// A licence marked as market-issued is dropped, key included, once the licenser
			// package is gone.
			if (
				prefs.getBoolean("license_market", false) && !licenserInstalled
			) {
				edit.putString("license_key", "");
				edit.putBoolean("license_market", false);
				edit.commit();
				pro = false;
			}
			// The server check starts only when the local check failed and there is something to
			// verify: the licenser package, or both an email and a key. It finishes later, so this
			// call still returns the local result.
			if (
				!pro && (
					licenserInstalled || (
						prefs.getString("license_email", "").length() > 0 &&
						prefs.getString("license_key", "").length() > 0
					)
				)
			) {
				new AsyncCheckLicense().execute();
			}
		}
		return pro;
	}

	/**
	 * Overwrites the cached flag without touching knowPro, so the next isPro returns it unless it
	 * is false and a licenser package is installed.
	 */
	public static void setPro(boolean pro) {
		MusicControlService.pro = pro;
	}

	/**
	 * Static list shared by all starts; adding a listener twice makes it run twice per change,
	 * remove drops only one matching entry, and listeners stay referenced until removed.
	 */
	private static ArrayList<OnMetadataChangeListener> onMetadataChangeListeners =
		new ArrayList<OnMetadataChangeListener>();
	public static void registerOnMetadataChangeListener(
		OnMetadataChangeListener onMetadataChangeListener
	) {
		onMetadataChangeListeners.add(onMetadataChangeListener);
	}
	public static void unregisterOnMetadataChangeListener(
		OnMetadataChangeListener onMetadataChangeListener
	) {
		onMetadataChangeListeners.remove(onMetadataChangeListener);
	}

	/**
	 * Runs checkLicense off the main thread, then handles a denial on the main thread in
	 * onPostExecute.
	 */
	private static class AsyncCheckLicense
		extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			boolean tmpPro = checkLicense();
			if (tmpPro) {
				// knowPro is already true at this point, so later isPro calls return the server's
				// positive answer.
				pro = tmpPro;
			} else {
				// After a denial the licenser package's verify activity is started; if that
				// package is absent, the start throws and is only logged.
				try {
					Intent intent = new Intent();
					intent.setComponent(
						new ComponentName(
							"cz.galveto.musiccontrolwidget.pro",
							"cz.galveto.musiccontrolwidget.pro.VerifyLicense"
						)
					);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					askedForMarketLicense = true;
				} catch (Exception e) {
					logDebug(e);
				}
				// After a denial, pro ends up true only when the licence is flagged
				// "license_market" and a key is stored.
				pro = !(
					!prefs.getBoolean("license_market", false) ||
					!(prefs.getString("license_key", "").length() > 0)
				);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The key is cleared and the denial toast shown only when no verify activity was
			// launched; askedForMarketLicense is never reset, so after one launch later denials
			// keep the key.
			if (!pro && !askedForMarketLicense) {
				edit.putString("license_key", "");
				edit.commit();
				Toast toast = Toast.makeText(
					context.getApplicationContext(),
					context.getText(R.string.license_denied_by_server),
					Toast.LENGTH_LONG
				);
				toast.show();
			}
		}
	}
}
