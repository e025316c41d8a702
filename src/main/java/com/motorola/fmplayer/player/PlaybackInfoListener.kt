package com.motorola.fmplayer.player

/**
 * Base class for listening for changes in playback info including player's position and
 * state.
 */
abstract class PlaybackInfoListener {
    /**
     * Called whenever the playback position of the [MediaPlayer] has changed.
     *
     * @param position The new playback position
     */
    internal open fun onPositionChanged(position: Int) {}

    /**
     * Called when playback completed.
     */
    internal open fun onPlaybackCompleted() {}
}
