/*
 * Static helpers for the video screen tests. open plays host and device and returns the
 * EmbedDoubleVideoActivity the SDK starts, while firstVideo makes the screen's first requests
 * directly. The accessors reach into page n, the EmbedVideoFragment tagged EMBED + n with n
 * counted from 1, and into its player. play, idle and tap then drive the player pages, the main
 * looper's clock and the ripple buttons.
 */
package com.torvito.sdk.video;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.torvito.sdk.Host;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.WebViewVideoPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host, the device, the user and the player pages for the video screen's tests.
 */
final class VideoHost {

    /**
     * Page n is the fragment tagged with this prefix plus n, as in "embed_video_1".
     */
    static final String EMBED = "embed_video_";

    /**
     * No instances: only the static helpers are used.
     */
    private VideoHost() {
    }

    /**
     * The host's initApp and show; with two players allowed, the device has a WebView package and
     * a fast (Wi-Fi) connection.
     */
    static EmbedDoubleVideoActivity open(String appKey, boolean fastWithWebView) {
        // Without fastWithWebView, the WebView package and network state are left as Robolectric
        // has them.
        if (fastWithWebView) {
            PackageInfo webView = new PackageInfo();
            webView.packageName = "com.android.webview";
            ShadowWebView.setCurrentWebViewPackage(webView);
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        TorvitoVideo.initApp(Host.newHostActivity(), appKey, "user-6");
        // show makes the SDK start the screen, which follow then returns.
        TorvitoVideo.show();
        return Host.follow(EmbedDoubleVideoActivity.class);
    }

    /**
     * The notice of appKey stored as the screen's own request stores it, and the first get_video
     * result, for a screen built without the host's params.
     */
    static Result firstVideo(String appKey) {
        Context app = RuntimeEnvironment.getApplication();
        HashMap<String, String> user = new HashMap<>();
        user.put("app_key", appKey);
        user.put("sub_pubid", "user-6");
        // The notice goes first because getYtVideo runs with an empty Bundle, so none of the
        // host's params reach it except what the notice stored.
        new NoticeApi(app).request(user);
        return new GigsApi(app).getYtVideo(new Bundle());
    }

    static EmbedVideoFragment firstPage(EmbedDoubleVideoActivity screen) {
        // The fragment is added after the activity, so this polls until page 1 exists.
        Host.waitUntil("the first player", () -> page(screen, 1) != null);
        return page(screen, 1);
    }

    static EmbedVideoFragment page(EmbedDoubleVideoActivity screen, int n) {
        // Returns null before the page is added, and the cast fails if the tag holds another
        // fragment type, such as the web mode's WebviewFragment.
        return (EmbedVideoFragment) screen.getSupportFragmentManager().findFragmentByTag(EMBED + n);
    }

    static View view(EmbedDoubleVideoActivity screen, int n, int id) {
        // The page's view must exist when this is called.
        return page(screen, n).getView().findViewById(id);
    }

    static String text(EmbedDoubleVideoActivity screen, int n, int id) {
        return ((TextView) view(screen, n, id)).getText().toString();
    }

    static WebViewVideoPlayer player(EmbedDoubleVideoActivity screen, int n) {
        // The player view's first child is the WebViewVideoPlayer.
        return (WebViewVideoPlayer) ((VideoPlayerView) view(screen, n, R.id.player)).getChildAt(0);
    }

    /** The last script the controller ran in the player page. */
    static String js(EmbedDoubleVideoActivity screen, int n) {
        // Null until the controller has run a script in that page.
        return shadowOf(player(screen, n)).getLastEvaluatedJavascript();
    }

    /**
     * The pages report ready, the controller loads their videos 2 s later (the stand-in's
     * passive_video_interval), and the pages report playing. The device has animations off:
     * the countdown bar's animation would otherwise run the clock on.
     */
    static void play(EmbedDoubleVideoActivity screen, int... pages) {
        for (int n : pages) {
            player(screen, n).getBridge().sendReady();
        }
        idle(2000);
        // Set only after the loads and before the pages report playing.
        ValueAnimator.setDurationScale(0);
        for (int n : pages) {
            player(screen, n).getBridge().sendStateChange("playing");
        }
        // Runs the work posted by the state changes.
        idle(0);
    }

    /** Moves the clock on in small steps, so that work posted on the way runs when it is due. */
    static void idle(long ms) {
        // Steps are at most 100 ms, so idle(250) moves 100, 100, then 50; idle(0) still makes one
        // zero-length pass that runs what is already due.
        for (long step = Math.min(ms, 100); ; step = Math.min(ms, 100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            ms -= step;
            if (ms <= 0) {
                return;
            }
        }
    }

    /** A tap on a ripple button: its action runs when the ripple completes. */
    static void tap(EmbedDoubleVideoActivity screen, int n, int rippleId) {
        try {
            // The listener is read from RippleView's private field and called directly, so the
            // action runs without waiting for the ripple animation.
            Field f = RippleView.class.getDeclaredField("onCompletionListener");
            f.setAccessible(true);
            RippleView ripple = (RippleView) view(screen, n, rippleId);
            ((RippleView.OnRippleCompleteListener) f.get(ripple)).onComplete(ripple);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test.
            throw new AssertionError(e);
        }
        // Runs what the action posted.
        idle(0);
    }
}
