/*
 * Holds only the two player enums; the private constructor prevents instances.
 */
package com.torvito.sdk.video.player;

public final class PlayerConstants {

    private PlayerConstants() {
    }

    /**
     * States the player page reports by name; any other name becomes UNKNOWN.
     */
    public enum PlayerState {
        UNKNOWN, VIDEOSTART, VIDEO_CUED, BUFFERING, PLAYING, PAUSED, ENDED, OFFLINE
    }

    /**
     * Targets of WebViewVideoPlayer.toError; numeric codes it does not know become UNKNOWN.
     */
    public enum PlayerError {
        UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND,
        VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER, ERROR_VIDEO_LIVE_OFFLINE
    }
}
