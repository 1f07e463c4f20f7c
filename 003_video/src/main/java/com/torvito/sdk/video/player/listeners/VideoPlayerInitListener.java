/*
 * A single callback that receives the VideoPlayer once its initialisation succeeds.
 */
package com.torvito.sdk.video.player.listeners;

import android.support.annotation.NonNull;

import com.torvito.sdk.video.player.VideoPlayer;

public interface VideoPlayerInitListener {

    void onInitSuccess(@NonNull VideoPlayer videoPlayer);
}
