package com.android.music;

/** The player's playback service, with only the calls that MediaPlaybackSplitter makes. */
interface IMediaPlaybackService {
    boolean isPlaying();
    void play();
    void pause();
    void prev();
    void next();
    String getTrackName();
    String getArtistName();
}
