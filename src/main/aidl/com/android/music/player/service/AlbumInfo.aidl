package com.android.music.player.service;

/** The current track as ICorePlayerService reports it. */
parcelable AlbumInfo {
    String mArtist;
    String mTitle;
}
