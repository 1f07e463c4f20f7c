/*
 * Robolectric tests that drive EmbedDoubleVideoActivity through the VideoHost helpers. A screen is
 * opened for an app key, its players are addressed by index 1 or 2, the clock is moved with idle,
 * and texts and views are read back per player. Player events are injected through the
 * WebViewVideoPlayer bridge instead of coming from a real player. Steps that wait on a backend
 * answer, such as a credit or the next video after a report or skip, are polled with
 * Host.waitUntil. The backend's per-session state decides which video comes next, so the order of
 * steps in each test matters.
 */
package com.torvito.sdk.video;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.torvito.sdk.Host;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.core.MCrypt;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.player.WebViewVideoPlayer;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.torvito.sdk.video.VideoHost.firstPage;
import static com.torvito.sdk.video.VideoHost.firstVideo;
import static com.torvito.sdk.video.VideoHost.idle;
import static com.torvito.sdk.video.VideoHost.js;
import static com.torvito.sdk.video.VideoHost.open;
import static com.torvito.sdk.video.VideoHost.page;
import static com.torvito.sdk.video.VideoHost.play;
import static com.torvito.sdk.video.VideoHost.player;
import static com.torvito.sdk.video.VideoHost.tap;
import static com.torvito.sdk.video.VideoHost.text;
import static com.torvito.sdk.video.VideoHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watching. demo-app-key serves 101 (8 s to watch), 102 (10 s, 2 coins), 103 (6 s),
 * 104 (5 s) in that order; 2 s pass between videos.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoWatchTest {

    @BeforeClass
    public static void backend() {
        // Runs once for the whole class, so every screen below talks to this one backend.
        Host.startBackend();
    }

    @Test
    public void errorIsReportedThenWatchedVideoEarnsCoinsAndEndLoadsTheNextUntilStop() {
        // With false only player 1 is used; the two-player test passes true and waits for page 2.
        EmbedDoubleVideoActivity screen = open("demo-app-key", false);
        firstPage(screen);
        play(screen, 1);
        // The count shows one second less than the time left: 8 s to watch, none played, 8 − 0 − 1
        // = 7.
        assertEquals("Skip in 7s", text(screen, 1, R.id.skip_button));
        WebViewVideoPlayer.Bridge bridge = player(screen, 1).getBridge();
        // The backend marks a reported video done for the session and answers with the first video
        // not done, here 102.
        bridge.sendError("100");
        Host.waitUntil("the report's next video", () -> "102".equals(page(screen, 1).getCurrentPlayingVideoId()));
        play(screen, 1);
        assertEquals("the next video has the sound", "unMute()", js(screen, 1));
        idle(8000);
        assertEquals("Skip in 1s", text(screen, 1, R.id.skip_button));
        RoundCornerProgressBar bar = (RoundCornerProgressBar) view(screen, 1, R.id.skip_progress);
        // After 8 of 10 s the bar is at 9 and the label at 10 − 8 − 1 = 1; one more second fills
        // the bar, after which the credit is awaited.
        assertEquals(9, bar.getProgress(), 0);
        assertEquals(10, bar.getMax(), 0);
        idle(1000);
        Host.waitUntil("watched", () -> text(screen, 1, R.id.skip_coin).equals("2.00 Gems"));
        assertEquals("Skip video", text(screen, 1, R.id.skip_button));
        assertEquals("Watch on videotasks", text(screen, 1, R.id.open_button));
        tap(screen, 1, R.id.open_container);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://app.videotasks.example/watch/102"), browser.getData());

        bridge.sendStateChange("ended");
        idle(0);
        // Asserted without waiting: 101 and 102 are both done in this session, so 103 is the next
        // video the backend has left.
        assertEquals("103", page(screen, 1).getCurrentPlayingVideoId());
        view(screen, 1, R.id.stop_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoSkipIsStoredAndMovesOnOnceRewarded() {
        EmbedDoubleVideoActivity screen = open("demo-app-key", false);
        firstPage(screen);
        play(screen, 1);
        idle(7000);
        // 101 has 8 s, so at 7 s the bar reaches its max: 8 − 7 − 1 = 0 s left.
        Host.waitUntil("watched", () -> text(screen, 1, R.id.skip_button).equals("Skip video"));
        player(screen, 1).getBridge().sendStateChange("ended");
        idle(0);
        View autoSkip = view(screen, 1, R.id.yt_auto_skip);
        assertTrue("shown while the next video loads", autoSkip.isShown());
        autoSkip.performClick();
        assertTrue(new SharedPreferencesUtil(screen).getBooleanValue(CustomVideoUIController.YT_IS_AUTO_SKIP, false));
        idle(2000);
        play(screen, 1);
        // 102 fills its bar of 10 after 9 s; with auto skip stored, the player moves to 103 once
        // credited, with no ended event sent.
        idle(9000);
        Host.waitUntil("the next video, with no end", () -> "103".equals(page(screen, 1).getCurrentPlayingVideoId()));
        assertNull("no WebView package: one player", page(screen, 2));
    }

    /**
     * Two players: the second gets another video, the next video of each excludes the other's,
     * sound passes to the other player when one moves on, and a skip holds every skip button for
     * 2 s.
     */
    @Test
    public void twoPlayersExcludeEachOtherPassTheSoundAndShareTheSkipHold() {
        EmbedDoubleVideoActivity screen = open("demo-app-key", true);
        firstPage(screen);
        idle(1000);
        Host.waitUntil("the second player", () -> page(screen, 2) != null);
        assertEquals("102", page(screen, 2).getCurrentPlayingVideoId());
        play(screen, 1, 2);
        assertEquals("unMute()", js(screen, 1));
        assertEquals("mute()", js(screen, 2));
        idle(9000);
        Host.waitUntil("both watched", () -> text(screen, 1, R.id.skip_button).equals("Skip video")
                && text(screen, 2, R.id.skip_button).equals("Skip video"));
        // 101 and 102 were both watched, so player 1's skip gives 103 and the sound passes to
        // player 2.
        tap(screen, 1, R.id.skip_container);
        assertEquals("103", page(screen, 1).getCurrentPlayingVideoId());
        assertEquals("unMute()", js(screen, 2));
        // Within 2 s of player 1's skip this tap changes nothing, so player 2 keeps 102.
        tap(screen, 2, R.id.skip_container);
        assertEquals("102", page(screen, 2).getCurrentPlayingVideoId());
        idle(2000);
        // After the hold the skip goes through; 103 is excluded as player 1's video, so player 2
        // gets 104.
        tap(screen, 2, R.id.skip_container);
        assertEquals("104", page(screen, 2).getCurrentPlayingVideoId());
    }

    /**
     * A video of more than 300 s counts down in minutes and offers "Skip video now", which warns
     * that the reward is lost; "Do not ask again" is stored and the skip goes to the backend.
     */
    @Test
    public void longVideoCountsInMinutesAndSkipsWithoutRewardAfterTheWarning() {
        Context app = RuntimeEnvironment.getApplication();
        // The backend accepts a skip only for a gid it issued in the session, so a real answer is
        // fetched and only its watch time is changed.
        EmbedGigsResponse video = (EmbedGigsResponse) firstVideo("demo-app-key").getResult();
        video.video_info.min_watch_time = 400;
        EmbedDoubleVideoActivity screen = Robolectric.buildActivity(EmbedDoubleVideoActivity.class).setup().get();
        screen.onBackgroundTaskCompleted("video_task_init", new Result(null, video));
        firstPage(screen);
        play(screen, 1);
        // 400 s is over 300, so the count is in minutes and seconds: 400 − 0 − 1 = 399 s = 06:39.
        assertEquals("Skip in 06:39", text(screen, 1, R.id.skip_button));
        assertEquals("Skip video now", text(screen, 1, R.id.open_button));
        tap(screen, 1, R.id.open_container);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) warning.findViewById(R.id.skip)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(new SharedPreferencesUtil(app).getBooleanValue("skip_dialog_visiblity", false));
        Host.waitUntil("the skip's next video", () -> "102".equals(page(screen, 1).getCurrentPlayingVideoId()));
    }

    /** The watched report's hsh cipher: text of several-byte characters is padded to whole blocks. */
    @Test
    public void textWithSeveralByteCharactersEncryptsAndReadsBack() throws Exception {
        String text = "caf\u00e9,1797334227";
        // The text is 15 characters but 16 bytes in UTF-8; a pad counted in characters would add 1
        // byte and leave 17, not a whole 16-byte block.
        assertArrayEquals(text.getBytes(), new MCrypt().decrypt(Utils.javaEncrypt(text)));
    }
}
