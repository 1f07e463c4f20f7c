/*
 * Gives every VideoPlayerListener callback an empty body, so a subclass overrides only the events
 * it needs and the rest are ignored.
 */
package com.torvito.sdk.video.player.listeners;

import android.support.annotation.NonNull;

import com.torvito.sdk.video.player.PlayerConstants;

public abstract class AbstractVideoPlayerListener implements VideoPlayerListener {

    @Override
    public void onReady() {
    }

    @Override
    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
    }

    @Override
    public void onCurrentSecond(float second) {
    }

    @Override
    public void onError(@NonNull PlayerConstants.PlayerError error) {
    }
}
