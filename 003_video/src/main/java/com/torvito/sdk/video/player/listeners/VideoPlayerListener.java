/*
 * Four callbacks a player reports through: readiness, each state change, the playback position in
 * seconds as a float, and errors.
 */
package com.torvito.sdk.video.player.listeners;

import android.support.annotation.NonNull;

import com.torvito.sdk.video.player.PlayerConstants;

/**
 * Player events, always delivered on the main thread.
 */
public interface VideoPlayerListener {

    void onReady();

    void onStateChange(@NonNull PlayerConstants.PlayerState state);

    void onCurrentSecond(float second);

    void onError(@NonNull PlayerConstants.PlayerError error);
}
