package com.selnetor.bible_companion;

/**
 * The state a notification is built for: PLAYING shows a Pause button, PAUSED a Play button.
 */
public enum PlaybackState {
    PLAYING,
    PAUSED
}
