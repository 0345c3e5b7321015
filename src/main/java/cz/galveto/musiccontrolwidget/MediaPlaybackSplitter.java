/*
 * Routes play, pause, skip and now-playing queries to whichever player the vendor string selects.
 * Every public method walks the same chain of vendor checks and uses that player's channel: a
 * bound service object, a broadcast command, a startService command for POWERAMP, or an injected
 * media key through GenerateKeypress for HEADSET. Players with no status query share the static
 * compatibility fields. POWERAMP state comes from the last intents cached by mTrackReceiver and
 * mStatusReceiver. The command and query methods catch exceptions, so a null vendor or an unbound
 * service leaves the call without effect or returns the caller's default.
 */
package cz.galveto.musiccontrolwidget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.music.IMediaPlaybackService;
import com.android.music.player.service.ICorePlayerService;

public class MediaPlaybackSplitter {
	/**
	 * These are the values vendor is compared against; DETECT is not tested by any method here, so
	 * it takes the final branch like an unknown vendor.
	 */
	public static final String 
			DETECT = "detect", ANDROID = "android", PLAYER_PRO = "player_pro", HTC = "htc",
			PIRATEMEDIA = "piratemedia", HEADSET = "headset", POWERAMP = "poweramp", 
			SAMSUNG = "samsung", ANDROID_NO_SERVICE = "android_no_service", UBERMUSIC = "ubermusic",
			BEYONDPOD = "beyondpod";
			
	/**
	 * Static, so every instance shares it. play, pause, prev and next set it for HEADSET, and
	 * isPlaying reports it for HEADSET, ANDROID_NO_SERVICE, UBERMUSIC and BEYONDPOD.
	 */
	public static boolean isCompatibilityPlaying = false;
	/**
	 * Read in place of a service query for the compatibility vendors; nothing in this class writes
	 * these names, so they stay empty unless set elsewhere.
	 */
	public static String compatibilityTrackName = "";
	public static String compatibilityArtistName = "";
	
	/**
	 * Used to start services and activities and to build broadcasts; a null context makes those
	 * branches throw, and the callers swallow the exception.
	 */
	public Context context;
	
	// Unrecognized vendors are handled as stock Android
	public String vendor;
	
	// Service objects
	public com.htc.music.IMediaPlaybackService sHtc;
	public com.piratemedia.musicmod.IMediaPlaybackService sPirateMedia;
	public com.tbig.playerpro.IMediaPlaybackService sPlayerPro;
	public IMediaPlaybackService sAndroid;
	/**
	 * sSamsung serves only isPlaying and the name getters; SAMSUNG commands go out as broadcasts
	 * instead.
	 */
	public ICorePlayerService sSamsung;
	public com.doubleTwist.androidPlayer.IMediaPlaybackService sDoubleTwist;
	
	// Android Music Intents (not services!)
	public Intent mAAIntent;
	public Intent mTrackIntent;
	/**
	 * Holds the latest status broadcast; it is null until one arrives, in which case isPlaying for
	 * POWERAMP throws inside its try and reports false.
	 */
	public Intent mStatusIntent;
	public Intent newActivityIntent;
	/**
	 * The "track" bundle of the latest track broadcast; the POWERAMP name getters read "title" and
	 * "artist" from it.
	 */
	public Bundle mCurrentTrack;
	public int appWidgetId;
	
    public void play() {
		try {
			// Acting only when not already playing is what lets the togglepause broadcasts sent
			// for SAMSUNG, ANDROID_NO_SERVICE and UBERMUSIC serve as play.
			if (!isPlaying()) {
				if (vendor.equals(HTC))
					sHtc.play();
				else if (vendor.equals(PIRATEMEDIA))
					sPirateMedia.play();
				else if (vendor.equals(PLAYER_PRO))
					sPlayerPro.play();
				else if (vendor.equals(HEADSET)) {
					// A key event returns no status, so the flag is set by hand to record what the
					// key press should have done.
					if (MusicControlService.isPro(context)) {
						generateKeyActivity(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
						isCompatibilityPlaying = true;
					}
				}
				else if (vendor.equals(POWERAMP)) {
					// POWERAMP takes commands as a service intent aimed at its package, and the
					// cmd extra picks the action: 1 here, while pause, next and prev send 2, 4 and
					// 5.
					context.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setPackage("com.lanvobex.audioplayer").putExtra("cmd", 1));
				}
				else if (vendor.equals(SAMSUNG)) {
					// The broadcast branches of play send only when MusicControlService.isPro
					// returns true; otherwise play does nothing for that vendor.
					if (MusicControlService.isPro(context)) {
						sendIntent("com.android.music.musicservicecommand.togglepause");
					}
				}
				else if (vendor.equals(ANDROID_NO_SERVICE)) {
					if (MusicControlService.isPro(context)) {
						sendIntent("com.android.music.musicservicecommand.togglepause");
					}
				}
				else if (vendor.equals(UBERMUSIC)) {
					if (MusicControlService.isPro(context))
						sendIntent("com.uberdroidstudio.ubermusic.musicservicecommand.togglepause");
				}
				else if (vendor.equals(BEYONDPOD)) {
					if (MusicControlService.isPro(context))
						sendIntent("mobi.beyondpod.command.PLAY");
				}
				else
					sAndroid.play();
			}
		} catch (Exception e) {}
    }

    public void pause() {
		try {
			// Mirrors play: commands go out only while isPlaying reports playback, so the same
			// toggle broadcast acts as pause.
			if (isPlaying()) {
				if (vendor.equals(HTC))
					sHtc.pause();
				else if (vendor.equals(PIRATEMEDIA))
					sPirateMedia.pause();
				else if (vendor.equals(PLAYER_PRO))
					sPlayerPro.pause();
				else if (vendor.equals(HEADSET)) {
					if (MusicControlService.isPro(context)) {
						generateKeyActivity(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
						// Cleared after the key press so that isPlaying reports HEADSET as
						// stopped.
						isCompatibilityPlaying = false;
					}
				}
				else if (vendor.equals(POWERAMP)) {
					context.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setPackage("com.lanvobex.audioplayer").putExtra("cmd", 2));
				}
				else if (vendor.equals(SAMSUNG)) {
					if (MusicControlService.isPro(context)) {
						sendIntent("com.android.music.musicservicecommand.togglepause");
					}
				}
				else if (vendor.equals(ANDROID_NO_SERVICE)) {
					if (MusicControlService.isPro(context)) {
						sendIntent("com.android.music.musicservicecommand.togglepause");
					}
				}
				else if (vendor.equals(UBERMUSIC)) {
					if (MusicControlService.isPro(context))
						sendIntent("com.uberdroidstudio.ubermusic.musicservicecommand.togglepause");
				}
				else if (vendor.equals(BEYONDPOD)) {
					if (MusicControlService.isPro(context))
						sendIntent("mobi.beyondpod.command.PAUSE");
				}
				else
					sAndroid.pause();
			}
		} catch (Exception e) {}
    }

    /**
     * Unlike play and pause, skipping does not check isPlaying first.
     */
    public void prev() {
		try {
			if (vendor.equals(HTC))
				sHtc.prev();
			else if (vendor.equals(PIRATEMEDIA))
				sPirateMedia.prev();
			else if (vendor.equals(PLAYER_PRO))
				sPlayerPro.prev();
			else if (vendor.equals(HEADSET)) {
				if (MusicControlService.isPro(context)) {
					generateKeyActivity(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					// A skip through the media key is treated as leaving playback running, so
					// HEADSET is marked as playing.
					isCompatibilityPlaying = true;
				}
			}
			else if (vendor.equals(POWERAMP)) {
				context.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setPackage("com.lanvobex.audioplayer").putExtra("cmd", 5));
			}
			else if (vendor.equals(SAMSUNG)) {
				if (MusicControlService.isPro(context)) {
					sendIntent("com.android.music.musicservicecommand.previous");
				}
			}
			else if (vendor.equals(ANDROID_NO_SERVICE)) {
				if (MusicControlService.isPro(context)) {
					sendIntent("com.android.music.musicservicecommand.previous");
				}
			}
			else if (vendor.equals(UBERMUSIC)) {
				if (MusicControlService.isPro(context))
					sendIntent("com.uberdroidstudio.ubermusic.musicservicecommand.previous");
			}
			else if (vendor.equals(BEYONDPOD)) {
				if (MusicControlService.isPro(context))
					sendIntent("mobi.beyondpod.command.PLAY_PREVIOUS");
			}
			else
				sAndroid.prev();
		} catch (Exception e) {}
    }

    public void next() {
		try {
			if (vendor.equals(HTC))
				sHtc.next();
			else if (vendor.equals(PIRATEMEDIA))
				sPirateMedia.next();
			else if (vendor.equals(PLAYER_PRO))
				sPlayerPro.next();
			else if (vendor.equals(HEADSET)) {
				if (MusicControlService.isPro(context)) {
					generateKeyActivity(KeyEvent.KEYCODE_MEDIA_NEXT);
					isCompatibilityPlaying = true;
				}
			}
			else if (vendor.equals(POWERAMP)) {
				context.startService(new Intent("com.lanvobex.audioplayer.API_COMMAND").setPackage("com.lanvobex.audioplayer").putExtra("cmd", 4));
			}
			else if (vendor.equals(SAMSUNG)) {
				if (MusicControlService.isPro(context)) {
					sendIntent("com.android.music.musicservicecommand.next");
				}
			}
			else if (vendor.equals(ANDROID_NO_SERVICE)) {
				sendIntent("com.android.music.musicservicecommand.next");
			}
			else if (vendor.equals(UBERMUSIC)) {
				if (MusicControlService.isPro(context))
					sendIntent("com.uberdroidstudio.ubermusic.musicservicecommand.next");
			}
			else if (vendor.equals(BEYONDPOD)) {
				if (MusicControlService.isPro(context))
					sendIntent("mobi.beyondpod.command.PLAY_NEXT");
			}
			else
				sAndroid.next();
		} catch (Exception e) {}
    }

    /**
     * Queries the player's service where one exists, reads the cached status broadcast for
     * POWERAMP, and reads the shared flag for the rest. For POWERAMP, status 1 with paused set to
     * true still gives false. Any exception, including a null vendor or service, also gives false.
     */
    public boolean isPlaying() {
		boolean rtnBool = false;
		try {
			if (vendor.equals(HTC))
				rtnBool = sHtc.isPlaying();
			else if (vendor.equals(PIRATEMEDIA))
				rtnBool = sPirateMedia.isPlaying();
			else if (vendor.equals(PLAYER_PRO))
				rtnBool = sPlayerPro.isPlaying();
			else if (vendor.equals(HEADSET))
				rtnBool = isCompatibilityPlaying;
			else if (vendor.equals(POWERAMP)) {
				// Poweramp status 1 means playing
				rtnBool = (mStatusIntent.getIntExtra("status", -1) == 1 && 
						!mStatusIntent.getBooleanExtra("paused", false));
			}
			else if (vendor.equals(SAMSUNG)) {
				rtnBool = sSamsung.isPlaying();
			}
			else if (vendor.equals(ANDROID_NO_SERVICE))
				rtnBool = isCompatibilityPlaying;
			else if (vendor.equals(UBERMUSIC))
				rtnBool = isCompatibilityPlaying;
			else if (vendor.equals(BEYONDPOD))
				rtnBool = isCompatibilityPlaying;
			else
				rtnBool = sAndroid.isPlaying();
		} catch (Exception e) {
			rtnBool = false;
		}
		return rtnBool;
    }

    /**
     * Joins artist and track with " - " in the order artistFirst selects, from the same sources
     * the single-name getters use, but without their per-part fallbacks.
     */
    public String getSongLabel(String songdefaultText, boolean artistFirst) {
		String rtnStr = "";
		try {
			if (vendor.equals(HTC))
				rtnStr = (artistFirst) ? sHtc.getArtistName() + " - " + sHtc.getTrackName() : 
						sHtc.getTrackName() + " - " + sHtc.getArtistName();
			else if (vendor.equals(PIRATEMEDIA))
				rtnStr = (artistFirst) ? sPirateMedia.getArtistName() + " - " + sPirateMedia.getTrackName() : 
						sPirateMedia.getTrackName() + " - " + sPirateMedia.getArtistName();
			else if (vendor.equals(PLAYER_PRO))
				rtnStr = (artistFirst) ? sPlayerPro.getArtistName() + " - " + sPlayerPro.getTrackName() : 
						sPlayerPro.getTrackName() + " - " + sPlayerPro.getArtistName();
			else if (vendor.equals(POWERAMP)) {
				rtnStr = (artistFirst) ? 
						mCurrentTrack.getString("artist") + " - " + mCurrentTrack.getString("title") : 
						mCurrentTrack.getString("title") + " - " + mCurrentTrack.getString("artist");
			}
			else if (vendor.equals(SAMSUNG)) {
				// The album info is fetched once for each part, so the service is asked twice.
				rtnStr = (artistFirst) ? 
						sSamsung.getCurrentAlbumInfo().mArtist + " - " +sSamsung.getCurrentAlbumInfo().mTitle : 
						sSamsung.getCurrentAlbumInfo().mTitle + " - " + sSamsung.getCurrentAlbumInfo().mArtist;
			}
			else if (vendor.equals(ANDROID_NO_SERVICE) || vendor.equals(UBERMUSIC) || vendor.equals(BEYONDPOD) ||
					vendor.equals(HEADSET))
				rtnStr = (artistFirst) ? compatibilityArtistName + " - " + compatibilityTrackName : 
						compatibilityTrackName + " - " + compatibilityArtistName;
			else
				rtnStr = (artistFirst) ? sAndroid.getArtistName() + " - " + sAndroid.getTrackName() : 
						sAndroid.getTrackName() + " - " + sAndroid.getArtistName();
		} catch (Exception e) {
			// Any exception, such as an unbound service or a null vendor, gives back the caller's
			// default text.
			rtnStr = songdefaultText;
		}
		// Catches the case where both parts are missing: two nulls concatenate to "null - null"
		// and two empty strings to " - ".
		if (rtnStr.equals("null - null") || rtnStr.equals(" - ") || rtnStr.equals("-"))
			rtnStr = songdefaultText;
		return rtnStr;
    }
	
	/**
	 * Returns the title from the vendor's source. It returns trackDefaultText when the lookup
	 * throws or yields null, the text "null", or only whitespace; for example "  " trims to length
	 * 0 and becomes the default.
	 */
	public String getTrackName(String trackDefaultText) {
		String rtnStr = "";
		try {
			if (vendor.equals(HTC))
				rtnStr = sHtc.getTrackName();
			else if (vendor.equals(PIRATEMEDIA))
				rtnStr = sPirateMedia.getTrackName();
			else if (vendor.equals(PLAYER_PRO))
				rtnStr = sPlayerPro.getTrackName();
			else if (vendor.equals(POWERAMP))
				rtnStr = mCurrentTrack.getString("title");
			else if (vendor.equals(SAMSUNG)) {
				rtnStr = sSamsung.getCurrentAlbumInfo().mTitle;
			}
			else if (vendor.equals(ANDROID_NO_SERVICE) || vendor.equals(UBERMUSIC) || vendor.equals(BEYONDPOD) ||
					vendor.equals(HEADSET))
				rtnStr = compatibilityTrackName;
			else
				rtnStr = sAndroid.getTrackName();
		} catch (Exception e) {
			rtnStr = trackDefaultText;
		}
		if (rtnStr == null || rtnStr.equals("null") || rtnStr.trim().length() <= 0)
			rtnStr = trackDefaultText;
		return rtnStr;
    }
	
	/**
	 * Uses the same lookup and fallback rules as getTrackName, but for the artist.
	 */
	public String getArtistName(String artistDefaultText) {
		String rtnStr = "";
		try {
			if (vendor.equals(HTC))
				rtnStr = sHtc.getArtistName();
			else if (vendor.equals(PIRATEMEDIA))
				rtnStr = sPirateMedia.getArtistName();
			else if (vendor.equals(PLAYER_PRO))
				rtnStr = sPlayerPro.getArtistName();
			else if (vendor.equals(POWERAMP))
				rtnStr = mCurrentTrack.getString("artist");
			else if (vendor.equals(SAMSUNG)) {
				rtnStr = sSamsung.getCurrentAlbumInfo().mArtist;
			}
			else if (vendor.equals(ANDROID_NO_SERVICE) || vendor.equals(UBERMUSIC) || vendor.equals(BEYONDPOD) ||
					vendor.equals(HEADSET))
				rtnStr = compatibilityArtistName;
			else
				rtnStr = sAndroid.getArtistName();
		} catch (Exception e) {
			rtnStr = artistDefaultText;
		}
		if (rtnStr == null || rtnStr.equals("null") || rtnStr.trim().length() <= 0)
			rtnStr = artistDefaultText;
		return rtnStr;
    }
	
	/**
	 * Caches the newest track broadcast and its "track" bundle. This class never registers the
	 * receiver, and until it gets a broadcast the POWERAMP name getters fall back to their
	 * defaults.
	 */
	public BroadcastReceiver mTrackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			mTrackIntent = intent; 
			mCurrentTrack = mTrackIntent.getBundleExtra("track");
		}
    };
	
	/**
	 * Keeps the whole status intent so that isPlaying can read both its "status" and "paused"
	 * extras.
	 */
	public BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			mStatusIntent = intent;
		}
    };
	
	/**
	 * Chooses the action from the current state; play and pause check isPlaying again, so if the
	 * state changes in between, the call does nothing.
	 */
	public void togglePause() {
		if (isPlaying())
			pause();
		else
			play();
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity; GenerateKeypress
	 * reads the "keycode" extra.
	 */
	private void generateKeyActivity(int keyCode) {
		newActivityIntent = new Intent(context, GenerateKeypress.class);
		newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newActivityIntent.putExtra("keycode", keyCode);			
		context.startActivity(newActivityIntent);
	}
	
	/**
	 * Wraps the action-only intent in a broadcast PendingIntent and sends it at once; any failure
	 * is dropped, so a send error passes silently.
	 */
	private void sendIntent(String command) {
		try {
			// Broadcast the player command
			Intent intent = new Intent(command);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);
			pendingIntent.send();
		} catch (Exception e) {
		}
	}
}
