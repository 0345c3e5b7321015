/*
 * Stand-in for the music players that the widget controls (other apps, not rebuilt here). It holds
 * the playlist that its caller gives and really plays, pauses and skips through it; binder() serves
 * it through the AIDL interface of the player that bindMusicService asks for.
 */
package standin;

import android.os.IBinder;

import com.android.music.player.service.AlbumInfo;

public class StandInPlayer {
	private final String[][] playlist;
	private int current = 0;
	private boolean playing = false;

	/** Each track is { artist, title }. */
	public StandInPlayer(String[]... playlist) {
		this.playlist = playlist;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void play() {
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	public void next() {
		current = (current + 1) % playlist.length;
	}

	public void prev() {
		current = (current + playlist.length - 1) % playlist.length;
	}

	public String getArtistName() {
		return playlist[current][0];
	}

	public String getTrackName() {
		return playlist[current][1];
	}

	/** The binder of the given vendor's player service, as MediaPlaybackSplitter names them. */
	public IBinder binder(String vendor) {
		if (vendor.equals("htc"))
			return new com.htc.music.IMediaPlaybackService.Stub() {
				public boolean isPlaying() { return StandInPlayer.this.isPlaying(); }
				public void play() { StandInPlayer.this.play(); }
				public void pause() { StandInPlayer.this.pause(); }
				public void prev() { StandInPlayer.this.prev(); }
				public void next() { StandInPlayer.this.next(); }
				public String getTrackName() { return StandInPlayer.this.getTrackName(); }
				public String getArtistName() { return StandInPlayer.this.getArtistName(); }
			};
		if (vendor.equals("piratemedia"))
			return new com.piratemedia.musicmod.IMediaPlaybackService.Stub() {
				public boolean isPlaying() { return StandInPlayer.this.isPlaying(); }
				public void play() { StandInPlayer.this.play(); }
				public void pause() { StandInPlayer.this.pause(); }
				public void prev() { StandInPlayer.this.prev(); }
				public void next() { StandInPlayer.this.next(); }
				public String getTrackName() { return StandInPlayer.this.getTrackName(); }
				public String getArtistName() { return StandInPlayer.this.getArtistName(); }
			};
		if (vendor.equals("player_pro"))
			return new com.tbig.playerpro.IMediaPlaybackService.Stub() {
				public boolean isPlaying() { return StandInPlayer.this.isPlaying(); }
				public void play() { StandInPlayer.this.play(); }
				public void pause() { StandInPlayer.this.pause(); }
				public void prev() { StandInPlayer.this.prev(); }
				public void next() { StandInPlayer.this.next(); }
				public String getTrackName() { return StandInPlayer.this.getTrackName(); }
				public String getArtistName() { return StandInPlayer.this.getArtistName(); }
			};
		if (vendor.equals("samsung"))
			return new com.android.music.player.service.ICorePlayerService.Stub() {
				public boolean isPlaying() { return StandInPlayer.this.isPlaying(); }
				public AlbumInfo getCurrentAlbumInfo() {
					AlbumInfo info = new AlbumInfo();
					info.mArtist = getArtistName();
					info.mTitle = getTrackName();
					return info;
				}
			};
		return new com.android.music.IMediaPlaybackService.Stub() {
			public boolean isPlaying() { return StandInPlayer.this.isPlaying(); }
			public void play() { StandInPlayer.this.play(); }
			public void pause() { StandInPlayer.this.pause(); }
			public void prev() { StandInPlayer.this.prev(); }
			public void next() { StandInPlayer.this.next(); }
			public String getTrackName() { return StandInPlayer.this.getTrackName(); }
			public String getArtistName() { return StandInPlayer.this.getArtistName(); }
		};
	}
}
