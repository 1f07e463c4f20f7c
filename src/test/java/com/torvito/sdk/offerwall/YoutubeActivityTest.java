/*
 * Tests YoutubeActivity on featured videos with the project's WebView player. open acts as the
 * host: it initializes the SDK, waits for the listener's notice, builds the activity with
 * is_featured set, and keeps the activity and the player page's Bridge in yt and page, so every
 * test calls it first. The tests then act as the page, sending ready, state, position and error
 * events through the bridge. They move the main looper's clock and check the skip and stop
 * controls, the dialogs and the last script the player ran.
 */
package com.torvito.sdk.offerwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvito.sdk.Host;
import com.torvito.sdk.R;
import com.torvito.sdk.video.TorvitoVideo;
import com.torvito.sdk.video.player.WebViewVideoPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * YoutubeActivity with CustomYoutubeUIController on the project's player. The featured
 * videos of demo-app-key are 101 (min_watch_time 8) and 103 (6); the delay between videos is 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeActivityTest {

    /**
     * Set by open; every helper below reads it.
     */
    private YoutubeActivity yt;
    /**
     * The page side of the player: calls on it reach the activity as if the web page had sent
     * them.
     */
    private WebViewVideoPlayer.Bridge page;

    @BeforeClass
    public static void backend() {
        Host.startBackend();
    }

    @Test
    public void featuredVideoIsWatchedAndTheNextPlaysOnSkip() {
        open("demo-app-key");
        // A ready page makes the controller load the first featured video, 101.
        page.sendReady();
        waitLoaded("101");
        page.sendStateChange("playing");
        // 8 − 3.2 = 4.8 s of min_watch_time remain, which the button shows as "Skip in 5" while it
        // stays disabled.
        page.sendCurrentSecond("3.2");
        // Runs the UI updates that the bridge calls posted.
        idle(0);
        Button skip = yt.findViewById(R.id.skip_button);
        assertEquals("Skip in 5", skip.getText().toString());
        assertFalse(skip.isEnabled());
        page.sendCurrentSecond("7.6");
        waitSkipOffered();
        skip.performClick();
        // This is the 2 s delay between videos: 1999 ms loads nothing, and the last millisecond
        // loads 103.
        idle(1999);
        assertFalse("103 before the delay", loaded("103"));
        idle(1);
        assertTrue("103 loaded", loaded("103"));
    }

    @Test
    public void endStartsTheQueuedVideoAndStopClosesIt() {
        open("demo-app-key");
        page.sendReady();
        waitLoaded("101");
        page.sendStateChange("playing");
        // 8 s reaches 101's min_watch_time.
        page.sendCurrentSecond("8");
        View stop = yt.findViewById(R.id.stop_button);
        waitSkipOffered();
        // The stop button stays hidden while the video plays.
        assertEquals(View.GONE, stop.getVisibility());
        // When the video ends, the progress bar and the stop button show until the queued video
        // starts, and stop closes the screen.
        page.sendStateChange("ended");
        idle(0);
        assertEquals(View.VISIBLE, yt.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertTrue(yt.isFinishing());
    }

    @Test
    public void playerErrorIsReportedAndAutoSkipStartsTheNext() {
        open("demo-app-key");
        // Auto-skip is switched on before the page is ready.
        yt.findViewById(R.id.yt_auto_skip).performClick();
        page.sendReady();
        waitLoaded("101");
        page.sendStateChange("playing");
        // A player error opens exactly one dialog and is reported; with auto-skip on, 103 loads
        // after the 2 s delay without a click.
        page.sendError("150");
        idle(0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        waitSkipOffered();
        idle(2000);
        assertTrue("103 loaded", loaded("103"));
    }

    @Test
    public void noVideoShowsTheDialogThatClosesIt() {
        // With an app key that has no videos, a ready page leads to a dialog whose positive button
        // finishes the activity.
        open("nogigs-app-key");
        page.sendReady();
        Host.waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(yt.isFinishing());
    }

    /** As a host: the SDK gets its notice, then YoutubeActivity is started for featured videos. */
    private void open(String appKey) {
        Activity host = Host.newHostActivity();
        TorvitoVideo.initApp(host, appKey, "user-7");
        // Either callback sets the flag, so the wait ends on the notice whether a video is
        // available or not.
        AtomicBoolean told = new AtomicBoolean();
        TorvitoVideo.setVideoListener(new TorvitoVideo.AzRewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailable() {
                told.set(true);
            }

            @Override
            public void onRewardedVideoNotAvailable(String errorDetails) {
                told.set(true);
            }
        });
        Host.waitUntil("the notice", told::get);
        // setup() runs create, start and resume, and is_featured selects the featured videos.
        yt = Robolectric.buildActivity(YoutubeActivity.class,
                new Intent(host, YoutubeActivity.class).putExtra("is_featured", true)).setup().get();
        ViewGroup player = yt.findViewById(R.id.player);
        // The player view's first child is the WebViewVideoPlayer whose bridge the tests drive.
        page = ((WebViewVideoPlayer) player.getChildAt(0)).getBridge();
    }

    private void idle(long ms) {
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean loaded(String gid) {
        ViewGroup player = yt.findViewById(R.id.player);
        String script = shadowOf((WebViewVideoPlayer) player.getChildAt(0)).getLastEvaluatedJavascript();
        // String.valueOf turns a missing script into "null", so this returns false before anything
        // has been evaluated instead of throwing.
        return String.valueOf(script).startsWith("loadVideo('https://app.videotasks.example/media/" + gid + ".mp4'");
    }

    /** The answer of watched or report_prob queued the next video and offers the skip. */
    private void waitSkipOffered() {
        Host.waitUntil("the next video queued", () -> yt.findViewById(R.id.skip_button).getVisibility() == View.VISIBLE);
    }

    private void waitLoaded(String gid) {
        Host.waitUntil("video " + gid, () -> loaded(gid));
    }
}
