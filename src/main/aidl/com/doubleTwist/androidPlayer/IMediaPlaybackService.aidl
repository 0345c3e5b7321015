package com.doubleTwist.androidPlayer;

/** Only declared by MediaPlaybackSplitter; nothing calls it. */
interface IMediaPlaybackService {
}
