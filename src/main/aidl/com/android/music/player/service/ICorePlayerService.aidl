package com.android.music.player.service;

import com.android.music.player.service.AlbumInfo;

/** Samsung's player service, with only the calls that MediaPlaybackSplitter makes. */
interface ICorePlayerService {
    boolean isPlaying();
    AlbumInfo getCurrentAlbumInfo();
}
