/*
 * Robolectric tests of the pages the offerwall opens in SubActivity: a task's item page, a
 * category list, a titled page, the image viewer and the auto-redirect page. Each test opens the
 * wall through Host, calls the wall's "gigs" JavaScript bridge with Host.js, and takes the
 * SubActivity that call started. It then plays the web page's side, reporting finished loads and
 * alerts through Host, and moves the main looper's clock. The assertions read what the Robolectric
 * shadows recorded: the last URL, headers, reload and go-back counts, and dialogs.
 */
package com.torvito.sdk.offerwall;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.sdk.Host;
import com.torvito.sdk.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static com.torvito.sdk.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallPagesTest {

    /**
     * The item page loads this link with "&app_sc=1" appended, which is the URL the waits below
     * compare against.
     */
    private static final String TASK = "https://www.offerwall.example/task/?id=7";
    /** The stand-in's redirect pages p201..p203. */
    private static final String[] PAGES = {"https://www.offerwall.example/deals/spring-sale",
            "https://www.offerwall.example/articles/travel-guide", "https://www.offerwall.example/news/weekly"};

    /**
     * Started once for the class, so every test talks to the same backend.
     */
    @BeforeClass
    public static void backend() {
        Host.startBackend();
    }

    /**
     * setup() runs the activity through create, start and resume; returning the controller rather
     * than the activity lets a test pause and resume it later.
     */
    private static ActivityController<SubActivity> sub(Intent intent) {
        return Robolectric.buildActivity(SubActivity.class, intent).setup();
    }

    @Test
    public void gigItemPageSendsTheSubmittedTaskBackToTheWall() {
        ActivityController<OfferwallActivity> wall = Host.openWall();
        // The history page is opened first so that there is a second SubActivity to observe when
        // the item page later reports an action.
        shadowOf(wall.get()).clickMenuItem(R.id.menu_history);
        ActivityController<SubActivity> history = sub(Host.nextStarted(SubActivity.class));
        Host.waitUntil("the history page", () -> shadowOf(web(history.get())).getLastLoadedUrl() != null);

        // A task link plus a number makes the wall start another SubActivity, the item page.
        Host.js(web(wall.get()), "gigs", "performClick", TASK, 0);
        ActivityController<SubActivity> item = sub(Host.nextStarted(SubActivity.class));
        WebView web = web(item.get());
        Host.waitUntil("the item page", () -> (TASK + "&app_sc=1").equals(shadowOf(web).getLastLoadedUrl()));

        // "open,submitted" reports two actions in one comma-separated string; after it the history
        // page calls reload exactly once when it next resumes.
        Host.js(web, "gigs", "onActionComplete", "open,submitted");
        history.pause().resume();
        assertEquals(1, shadowOf(web(history.get())).getReloadInvocations());

        // the page's answers to the item page's evalJS of gigs_result: none yet, then the task
        Host.loaded(web, TASK + "&app_sc=1");
        // Each answer is an alert whose text the item page reads after a load, and its leading
        // number goes up by one per answer. A null result leaves the page open.
        Host.alert(web, "1|null");
        assertFalse(item.get().isFinishing());
        Host.loaded(web, TASK + "&app_sc=1");
        // A result carrying submitted_id finishes the item page, and the id is kept for the wall.
        Host.alert(web, "2|{\"submitted_id\":\"77\"}");
        assertTrue(item.get().isFinishing());
        // an answer that isn't JSON is caught: it closes the page
        Host.loaded(web, TASK + "&app_sc=1");
        Host.alert(web, "3|{submitted");
        // On resume the wall passes the id from the second answer, 77, to its page's setDraw, so
        // the malformed third answer did not replace it.
        wall.pause().resume();
        Host.waitUntil("setDraw", () -> "javascript:setDraw(\"77\")".equals(shadowOf(web(wall.get())).getLastLoadedUrl()));
    }

    @Test
    public void itemPageBackStepsThroughItsPageUntilAnActionCompletes() {
        ActivityController<OfferwallActivity> wall = Host.openWall();
        WebView wallWeb = web(wall.get());
        // This is the same bridge call as in the previous test, here with 1 as its number.
        Host.js(wallWeb, "gigs", "performClick", TASK, 1);
        SubActivity item = Host.follow(SubActivity.class);
        WebView web = web(item);
        // Two history entries let the WebView go back, so the first back press steps back once and
        // keeps the page open.
        shadowOf(web).pushEntryToHistory(TASK);
        shadowOf(web).pushEntryToHistory(TASK + "&step=2");
        item.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(item.isFinishing());

        // After the page reports "open", the next back press finishes the activity.
        Host.js(web, "gigs", "onActionComplete", "open");
        item.onBackPressed();
        assertTrue(item.isFinishing());
        // "open" reloads the wall's page when the wall comes back (each load passes new headers)
        Map<String, String> before = shadowOf(wallWeb).getLastAdditionalHttpHeaders();
        wall.pause().resume();
        Host.waitUntil("the wall reloads", () -> shadowOf(wallWeb).getLastAdditionalHttpHeaders() != before);
    }

    @Test
    public void categoryLinkOpensTheCategoryPageWithBackNavigation() {
        String category = "https://www.offerwall.example/tasks/?cat=3";
        // A bridge call with only a URL opens the category page.
        Host.js(web(Host.openWall().get()), "gigs", "performClick", category);
        SubActivity page = Host.follow(SubActivity.class);
        WebView web = web(page);
        Host.waitUntil("the category page", () -> category.equals(shadowOf(web).getLastLoadedUrl()));
        // Every load of this page carries the app key in the App-Key header.
        assertEquals("demo-app-key", shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));

        // A task link tapped inside the category page starts a further SubActivity and hands the
        // link over in the "gigs_link" extra.
        Host.js(web, "gigs", "performClick", TASK);
        assertEquals(TASK, Host.nextStarted(SubActivity.class).getStringExtra("gigs_link"));

        // With two entries the first back press goes back one step, and the second finishes the
        // page.
        shadowOf(web).pushEntryToHistory(category);
        shadowOf(web).pushEntryToHistory(category + "&page=2");
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void otherPageShowsItsTitleAndUrlWithTheBridge() {
        String url = "https://www.offerwall.example/rules";
        // A title and a URL open a plain page that shows the title in its action bar.
        Host.js(web(Host.openWall().get()), "gigs", "performClick", "Rules", url);
        SubActivity page = Host.follow(SubActivity.class);
        WebView web = web(page);
        Host.waitUntil("the page", () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("Rules", page.getSupportActionBar().getTitle());
        // The page registers a JavaScript interface under the name "webview".
        assertNotNull(shadowOf(web).getJavascriptInterface("webview"));
    }

    @Test
    public void imageViewerShowsThePicture() throws Exception {
        // viewImage takes the picture as a file URI string.
        Host.js(web(Host.openWall().get()), "gigs", "viewImage", Uri.fromFile(Host.picture()).toString());
        // The viewer is the fragment tagged "image_viewer_page", and its root view is the
        // ImageView itself.
        ImageView image = (ImageView) Host.follow(SubActivity.class)
                .getSupportFragmentManager().findFragmentByTag("image_viewer_page").getView();
        // Picasso batches its results for 200 ms of the clock
        Host.waitUntil("the picture", () -> {
            // The clock moves 200 ms on every poll, so the wait never spins on a frozen clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null;
        });
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
    }

    /** The auto-redirect page opened from the wall, its first page loaded in the WebView. */
    private static ActivityController<SubActivity> autoRedirect() {
        // The wall's bridge call with false opens the auto-redirect page in a new SubActivity.
        Host.js(web(Host.openWall().get()), "gigs", "openAutoRedirectPage", false);
        ActivityController<SubActivity> page = sub(Host.nextStarted(SubActivity.class));
        WebView web = web(page.get());
        Host.waitUntil("the first page", () -> PAGES[0].equals(shadowOf(web).getLastLoadedUrl()));
        // The first load is reported finished before the page is returned, and the countdown
        // assertions in the tests are taken after it.
        Host.loaded(web, PAGES[0]);
        return page;
    }

    private static void seconds(int seconds) {
        // Runs every task that falls due within the given whole seconds of the main looper's
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void autoRedirectPageCountsDownAndMovesOnUntilNoPageIsLeft() {
        SubActivity page = autoRedirect().get();
        WebView web = web(page);
        TextView countdown = page.findViewById(R.id.fab_countdown);
        // These are the three pages' minimum watch times, in order. Right after a load the
        // countdown shows one less, so 5 gives "4s", 4 gives "3s" and 3 gives "2s".
        int[] minWatchTimes = {5, 4, 3};
        for (int i = 0; i < PAGES.length; i++) {
            String url = PAGES[i];
            if (i > 0) {
                // Later pages are loaded by the page itself, so the test waits for each URL before
                // reporting its load finished.
                Host.waitUntil("page " + i, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
                Host.loaded(web, url);
            }
            assertEquals((minWatchTimes[i] - 1) + "s", countdown.getText().toString());
            // then watched (the stand-in checks the hash of tid and ts) and the next page
            seconds(minWatchTimes[i]);
        }
        // Once all three pages are watched, no page is left and a retry dialog appears.
        Host.waitUntil("the no-page dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.no_page_retry),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before checking that the page finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void touchOnTheRedirectPageWaitsForTheButton() {
        SubActivity page = autoRedirect().get();
        WebView web = web(page);
        // A touch-down at (10, 10) with zero times and no meta state stops the automatic move to
        // the next page.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        seconds(5);
        View fab = page.findViewById(R.id.fab);
        // Once the first page's 5 s are up, the button becomes clickable while the page stays on
        // the first URL.
        Host.waitUntil("the button", fab::isClickable);
        assertEquals(PAGES[0], shadowOf(web).getLastLoadedUrl());
        // Only the click moves on to the second page.
        fab.performClick();
        Host.waitUntil("the next page", () -> PAGES[1].equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void redirectCountdownGoesOnOnceAfterAPause() {
        ActivityController<SubActivity> page = autoRedirect();
        TextView countdown = page.get().findViewById(R.id.fab_countdown);
        page.pause().resume();
        // "4s", one tick on resume, then one per second
        seconds(1);
        // The countdown starts at "4s", the resume tick gives "3s", and one second later it reads
        // "2s"; a second running countdown would have ticked further.
        assertEquals("2s", countdown.getText().toString());
    }
}
