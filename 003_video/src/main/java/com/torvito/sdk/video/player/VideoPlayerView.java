/*
 * Creates and owns one WebViewVideoPlayer on the host's behalf. The host calls initialize, which
 * either creates the player at once or waits on a connectivity receiver. createPlayer places the
 * player under any controls, loads the default page and passes the player to the listener.
 * initPlayer, refreshPlayer and the lifecycle hooks forward to mPlayer and do nothing before it
 * exists or after release. release clears both fields, so the view holds no player or receiver
 * afterwards.
 */
package com.torvito.sdk.video.player;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;
import com.torvito.sdk.video.utils.Utils;

/**
 * Holds the player WebView with a custom controls layout on top. Observe it from the host's
 * lifecycle: it pauses the player on stop and releases it on destroy.
 */
public class VideoPlayerView extends FrameLayout implements LifecycleObserver {

    /**
     * Null until createPlayer runs and again after release; every method checks for null before
     * using it.
     */
    private WebViewVideoPlayer mPlayer;
    /**
     * Non-null only while initialize is waiting for a connection.
     */
    private BroadcastReceiver mNetworkReceiver;

    public VideoPlayerView(@NonNull Context context) {
        super(context);
    }

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the controls layout above the player and returns it.
     */
    public View inflateCustomPlayerUI(@LayoutRes int layoutId) {
        // Inflating with this view as parent but attachToRoot false gives the controls this
        // layout's params; addView then puts them last, drawn above the player.
        View ui = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(ui);
        return ui;
    }

    /**
     * Creates the player with the default page and hands it to the listener. With
     * handleNetworkEvents, a device that is offline first waits until it is connected.
     */
    public void initialize(@NonNull final VideoPlayerInitListener listener, boolean handleNetworkEvents) {
        // Without handleNetworkEvents the player is created even when the device is offline.
        if (!handleNetworkEvents || Utils.isOnline(getContext())) {
            createPlayer(listener);
            return;
        }
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts also arrive for lost connections, so the state is
                // checked again. The receiver is removed before createPlayer so that only one
                // player is ever made.
                if (Utils.isOnline(getContext())) {
                    unregisterNetworkReceiver();
                    createPlayer(listener);
                }
            }
        };
        // Registered on the view's context; release unregisters it, so a view destroyed while
        // still waiting leaves no receiver behind.
        getContext().registerReceiver(mNetworkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Loads html as the player page, or the default page when html is empty, with url as base URL.
     */
    public void initPlayer(String url, String html) {
        if (mPlayer != null) {
            mPlayer.loadPage(url, html);
        }
    }

    /**
     * Blanks the player between videos; initPlayer loads the next page.
     */
    public void refreshPlayer() {
        if (mPlayer != null) {
            mPlayer.loadBlank();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onHostStop() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        // The receiver goes first, so a pending wait cannot create a player after release.
        unregisterNetworkReceiver();
        if (mPlayer != null) {
            // Detached from the view tree before the WebView is destroyed.
            removeView(mPlayer);
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void createPlayer(VideoPlayerInitListener listener) {
        mPlayer = new WebViewVideoPlayer(getContext());
        // Index 0 puts the player under controls already added by inflateCustomPlayerUI, filling
        // the whole view.
        addView(mPlayer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Null html loads the bundled player page; the listener gets the player right after the
        // load starts, and the page reports readiness later, if at all, through the bridge's
        // sendReady.
        mPlayer.loadPage(null, null);
        listener.onInitSuccess(mPlayer);
    }

    private void unregisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            getContext().unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }
}
