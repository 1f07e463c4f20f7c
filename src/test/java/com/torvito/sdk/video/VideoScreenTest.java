/*
 * Tests EmbedDoubleVideoActivity and what feeds it: the screen opened by a host or from the wall,
 * its web mode, the retry dialog for app keys without usable videos, GigsApi's request parameters,
 * the host's TorvitoVideo listener, the screen's lifecycle and BackgroundWorker. Most tests start
 * through VideoHost and poll with Host.waitUntil. Some build the screen directly and hand it a
 * Result from firstVideo through onBackgroundTaskCompleted. Where a request must wait,
 * ShadowPausedAsyncTask's executor is swapped for a list, so the test decides when, or whether,
 * the queued work runs.
 */
package com.torvito.sdk.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.Host;
import com.torvito.sdk.Offerwall;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.core.BackgroundWorker;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static com.torvito.sdk.video.VideoHost.EMBED;
import static com.torvito.sdk.video.VideoHost.firstPage;
import static com.torvito.sdk.video.VideoHost.firstVideo;
import static com.torvito.sdk.video.VideoHost.idle;
import static com.torvito.sdk.video.VideoHost.js;
import static com.torvito.sdk.video.VideoHost.open;
import static com.torvito.sdk.video.VideoHost.page;
import static com.torvito.sdk.video.VideoHost.play;
import static com.torvito.sdk.video.VideoHost.player;
import static com.torvito.sdk.video.VideoHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video screen from the host and from the wall, and the host's listener. The
 * stand-in's demo-app-key serves 101..105 in that order (103 is the featured video of category 3)
 * and allows two players.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {

    @BeforeClass
    public static void backend() {
        // Started once; the app key each test passes decides what the backend serves.
        Host.startBackend();
    }

    @Test
    public void hostOpensTwoPlayersWithTheirControls() {
        EmbedDoubleVideoActivity screen = open("demo-app-key", true);
        // The first page plays the first video served, 101.
        assertEquals("101", firstPage(screen).getCurrentPlayingVideoId());
        // The coin label starts at zero.
        assertEquals("0.00 Gems", text(screen, 1, R.id.skip_coin));
        idle(1000);
        // Page 2 is added after page 1 and gets the next video, 102.
        Host.waitUntil("the second player", () -> page(screen, 2) != null);
        assertEquals("102", page(screen, 2).getCurrentPlayingVideoId());
        player(screen, 1).getBridge().sendReady();
        idle(2000);
        // Two seconds after ready, the controller loads 101 from position 0.0.
        assertEquals("loadVideo('https://app.videotasks.example/media/101.mp4', 0.0)", js(screen, 1));
    }

    @Test
    public void webModeLoadsTheStandInPageThatClosesTheScreen() {
        EmbedDoubleVideoActivity screen = open("web-app-key", true);
        FragmentManager fm = screen.getSupportFragmentManager();
        // web-app-key puts a WebviewFragment, not an EmbedVideoFragment, under the first page's
        // tag.
        Host.waitUntil("the web page fragment", () -> fm.findFragmentByTag(EMBED + 1) != null);
        Fragment page = fm.findFragmentByTag(EMBED + 1);
        assertTrue(page instanceof WebviewFragment);
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.web));
        Host.waitUntil("the web page", () -> web.getLastLoadDataWithBaseURL() != null);
        // The page's HTML is loaded as data with a base URL rather than fetched from a URL.
        assertEquals("https://app.videotasks.example/", web.getLastLoadDataWithBaseURL().baseUrl);
        // Splitting on "<video" gives one more piece than there are tags: two tags make three
        // pieces.
        assertEquals("two players", 3, web.getLastLoadDataWithBaseURL().data.split("<video").length);
        ((WebviewFragment.OtherWebViewJavascriptInterface) web.getJavascriptInterface("PlayerBridge")).onFinish();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noVideoShowsTheDialogThatClosesTheScreen() {
        closesWithTheDialog("nogigs-app-key");
    }

    @Test
    public void refusedCredentialOrPoliceShowTheDialog() {
        // Both keys end in the same retry dialog.
        closesWithTheDialog("unknown-app-key");
        closesWithTheDialog("police-app-key");
    }

    @Test
    public void wallOpensTheFeaturedVideosOfACategory() {
        Offerwall.initApp(Host.newHostActivity(), "demo-app-key", "user-6");
        // show starts the OfferwallActivity, whose list is the fragment tagged
        // "offerwall_fragment_tag".
        Offerwall.show();
        OfferwallActivity wall = Host.follow(OfferwallActivity.class);
        Fragment list = wall.getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");
        // openGenericVideo with true and 3 asks for the featured videos of category 3, so the
        // screen's first page plays 103.
        Host.js(list.getView().findViewById(com.torvito.sdk.R.id.web), "gigs", "openGenericVideo", true, 3);
        assertEquals("103", firstPage(Host.follow(EmbedDoubleVideoActivity.class)).getCurrentPlayingVideoId());
    }

    @Test
    public void paramsCarryTheFiltersTheExcludedGidsAndTheOperation() {
        GigsApi api = new GigsApi(RuntimeEnvironment.getApplication());
        Bundle options = new Bundle();
        options.putBoolean("is_featured", true);
        options.putInt("video_category", 3);
        options.putSerializable("exclude_gid", new ArrayList<>(Arrays.asList("101", "102")));
        // Featured gives ft "1", the category goes into cid, and each excluded gid gets an indexed
        // key, exclude_gid[0] and exclude_gid[1].
        HashMap<String, String> params = api.getParams(GigsApi.TASK_GET_YOUTUBE, options);
        assertEquals("get_video", params.get("op"));
        assertEquals("json", params.get("view"));
        assertEquals("1", params.get("ft"));
        assertEquals("3", params.get("cid"));
        assertEquals("101", params.get("exclude_gid[0]"));
        assertEquals("102", params.get("exclude_gid[1]"));
        options = new Bundle();
        options.putBoolean("is_featured", false);
        options.putInt("video_category", 0);
        options.putString("tid", "104");
        // Not featured with category 0 leaves out ft and cid, and the skip operation carries the
        // tid.
        params = api.getParams(GigsApi.TASK_SKIP_VIDEO, options);
        assertEquals("skip", params.get("op"));
        assertEquals("104", params.get("tid"));
        assertNull(params.get("ft"));
        assertNull(params.get("cid"));
    }

    /** The host's listener hears whether a video is there, from the worker thread. */
    @Test
    public void listenerHearsWhetherAVideoIsAvailable() {
        // The answer from the worker thread reaches the listener, and listen waits for it.
        assertEquals("available", listen("demo-app-key"));
        // Another app on a fresh install: the SDK sends the App-Key of the notice it stored.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPreferencesUtil.PREF_NAME, 0)
                .edit().clear().commit();
        // The failure detail follows the "not available: " prefix that recorder adds.
        assertEquals("not available: No video is available right now. Please try again later.",
                listen("nogigs-app-key"));
    }

    /** The host clears its listener before the request's answers are in: nothing is called. */
    @Test
    public void listenerClearedWhileItsRequestRunsHearsNothing() {
        List<Runnable> requests = new ArrayList<>();
        // Requests are collected in the list instead of running, so the first one queued runs only
        // when the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        AtomicReference<String> heard = new AtomicReference<>();
        TorvitoVideo.initApp(Host.newHostActivity(), "demo-app-key", "user-6");
        TorvitoVideo.setVideoListener(recorder(heard));
        // The listener is cleared before that request runs, and neither callback fires.
        TorvitoVideo.setVideoListener(null);
        requests.get(0).run();
        assertNull(heard.get());
    }

    /** The first video's answer comes while the screen is paused: it is asked again on resume. */
    @Test
    public void videoAnsweredWhilePausedIsAskedAgainOnResumeWithoutTheDialog() {
        // The Result is made synchronously, outside any screen.
        Result video = firstVideo("demo-app-key");
        // The screen is built without the host's intent and paused before any answer reaches it.
        ActivityController<EmbedDoubleVideoActivity> screen =
                Robolectric.buildActivity(EmbedDoubleVideoActivity.class).setup().pause();
        Dialog before = ShadowDialog.getLatestDialog();
        // The answer is delivered by hand while the screen is paused.
        screen.get().onBackgroundTaskCompleted("video_task_init", video);
        screen.resume();
        firstPage(screen.get());
        // The same latest dialog object means no new dialog was shown.
        assertSame("no no-video dialog", before, ShadowDialog.getLatestDialog());
    }

    /** The page's view is made again while the page stays: its new player and controls run. */
    @Test
    public void recreatedPageViewDrivesItsNewPlayer() {
        EmbedDoubleVideoActivity screen = open("demo-app-key", false);
        EmbedVideoFragment page = firstPage(screen);
        // Detaching and then attaching with commitNow destroys and recreates the page's view at
        // once, while the fragment instance stays.
        screen.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        idle(0);
        // The countdown text shows that the new view's controls follow the new player.
        play(screen, 1);
        assertEquals("Skip in 7s", text(screen, 1, R.id.skip_button));
    }

    /** Each page's controller has an image loader with its own threads; they end with the screen. */
    @Test
    public void closedScreenLeavesNoImageLoaderThreads() {
        // Threads already alive are recorded so that only the screen's own threads are checked.
        Set<Thread> before = imageLoaderThreads();
        Result video = firstVideo("demo-app-key");
        ActivityController<EmbedDoubleVideoActivity> screen =
                Robolectric.buildActivity(EmbedDoubleVideoActivity.class).setup();
        screen.get().onBackgroundTaskCompleted("video_task_init", video);
        assertEquals("101", firstPage(screen.get()).getCurrentPlayingVideoId());
        Set<Thread> screens = imageLoaderThreads();
        // Only threads that appeared with this screen remain.
        screens.removeAll(before);
        assertFalse(screens.isEmpty());
        screen.pause().stop().destroy();
        // Destroying the screen must end every one of them; the wait polls until none is alive.
        Host.waitUntil("the image loader's threads to end", () -> screens.stream().noneMatch(Thread::isAlive));
    }

    /**
     * A snapshot of the threads alive at the moment of the call; threads started later are not in
     * it.
     */
    private static Set<Thread> imageLoaderThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Picasso-"))
                .collect(Collectors.toSet());
    }

    /** A worker made for a finishing activity has no headless fragment: it takes and keeps nothing. */
    @Test
    public void workerOfAFinishingActivityTakesNoTaskAndKeepsNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The activity is finished before the worker is made, so the worker sees a finishing
        // activity.
        activity.finish();
        BackgroundWorker worker = new BackgroundWorker(activity);
        worker.put("key", "value");
        // None of these calls may throw, and get afterwards returns null, so put kept nothing.
        worker.executeTask("task", null, null);
        worker.executeNewTask("task", null, null);
        worker.remove("key");
        assertNull(worker.get("key"));
    }

    /**
     * A task restarted under its id while the old one runs stays tracked once the old one's cancel
     * callback has run: the id's next task updates it. Tasks wait in a list instead of running.
     */
    @Test
    public void restartedTaskStaysTrackedAfterTheOldOneIsCancelled() {
        List<Runnable> started = new ArrayList<>();
        // Started tasks are collected in the list rather than run, so none of them ever completes.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        EmbedDoubleVideoActivity screen = Robolectric.buildActivity(EmbedDoubleVideoActivity.class).setup().get();
        BackgroundWorker worker = new BackgroundWorker(screen);
        worker.executeTask("video_task_init", null, screen);
        // This starts a second task under the same id, which cancels the first.
        worker.executeNewTask("video_task_init", null, screen);
        // Runs the old task's cancel callback.
        idle(0);
        // The id is still tracked, so this call updates the running task instead of starting a
        // third: 1 + 1 + 0 = 2 tasks started.
        worker.executeTask("video_task_init", null, screen);
        assertEquals(2, started.size());
    }

    private static String listen(String appKey) {
        AtomicReference<String> heard = new AtomicReference<>();
        TorvitoVideo.initApp(Host.newHostActivity(), appKey, "user-6");
        TorvitoVideo.setVideoListener(recorder(heard));
        // Polls until either callback has stored its text.
        Host.waitUntil("the listener", () -> heard.get() != null);
        return heard.get();
    }

    /** A host's listener that keeps what it heard. */
    private static TorvitoVideo.AzRewardedVideoListener recorder(AtomicReference<String> heard) {
        return new TorvitoVideo.AzRewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailable() {
                heard.set("available");
            }

            @Override
            public void onRewardedVideoNotAvailable(String errorDetails) {
                heard.set("not available: " + errorDetails);
            }
        };
    }

    private static void closesWithTheDialog(String appKey) {
        // Kept so that the wait can tell a new dialog from one an earlier call left behind.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity screen = open(appKey, false);
        Host.waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the no_video_retry string.
        assertEquals(screen.getString(R.string.no_video_retry),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before checking that the screen finishes.
        idle(0);
        assertTrue(screen.isFinishing());
    }
}
