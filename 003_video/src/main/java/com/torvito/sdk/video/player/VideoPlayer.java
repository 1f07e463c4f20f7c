/*
 * Declares the controls a video player exposes: loading or cueing a video at a start offset,
 * loading a channel, playback, volume, mute and seeking, plus adding and removing listeners.
 */
package com.torvito.sdk.video.player;

import android.support.annotation.NonNull;

import com.torvito.sdk.video.player.listeners.VideoPlayerListener;

public interface VideoPlayer {

    void loadVideo(@NonNull String videoId, float startSeconds);

    void loadChannel(@NonNull String channelId);

    void cueVideo(@NonNull String videoId, float startSeconds);

    void play();

    void pause();

    void setVolume(int percent);

    void setMute(boolean muted);

    void seekTo(float seconds);

    boolean addListener(@NonNull VideoPlayerListener listener);

    boolean removeListener(@NonNull VideoPlayerListener listener);
}
