/*
 * State is shared across calls. screens numbers the PNGs, while toasts and dialog remember what
 * was already reported, so each is printed once. follow drains the started-activity queue and
 * recurses into toolbar menu items at most three levels deep. show always settles first, so posted
 * work has run before anything is printed or drawn.
 */
package com.torvito.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torvito.sdk.R;
import com.torvito.sdk.video.player.WebViewVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the example (see README): starts the backend stand-in and HostActivity
 * with -Dkey and -Duser, taps its -Dopen=wall|video button, follows the activities started (and
 * the wall's menu items), and for each screen prints what it shows and writes
 * target/example/NN-Activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File("target/example");
    /**
     * Counts the screens shown, so the first PNG is 01-HostActivity and the next one starts with
     * 02.
     */
    private int screens;
    /**
     * Toasts already reported; only the latest one is printed once the count grows.
     */
    private int toasts;
    /**
     * The dialog already reported, so the same dialog is not printed again on every later screen.
     */
    private Dialog dialog;

    @Test
    public void run() throws Exception {
        BackendStub.start();
        // Both are set before the activity is built, since HostActivity reads them in onCreate.
        HostActivity.appKey = System.getProperty("key", HostActivity.appKey);
        HostActivity.userId = System.getProperty("user", HostActivity.userId);
        // installed as the host app would be, so that the SDK can start it again
        ActivityInfo info = new ActivityInfo();
        info.name = HostActivity.class.getName();
        info.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        dir.mkdirs();
        // Old PNGs are removed, so numbering starts over from 01 and nothing from an earlier run
        // remains.
        for (File old : dir.listFiles()) {
            old.delete();
        }

        Activity host = show(Robolectric.buildActivity(HostActivity.class).setup().get());
        // The open property must be a tag HostActivity gave a button, "wall" or "video".
        host.getWindow().getDecorView().findViewWithTag(System.getProperty("open", "wall")).performClick();
        follow(0);
        settle();
        System.out.println("\nhost: " + ((TextView) host.getWindow().getDecorView().findViewWithTag("status")).getText());
    }

    /** Shows each activity started, and what each shown menu item of its action bar opens. */
    private void follow(int depth) throws Exception {
        Intent next;
        // Depth 3 bounds the recursion through menu items. At each level the loop runs until no
        // started activity is left queued.
        while (depth < 3 && (next = shadowOf(app).getNextStartedActivity()) != null) {
            // The started intent's component names the class to build, and the same intent is
            // passed so the activity sees its extras.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = show(Robolectric.buildActivity(cls, next).setup().get());
            List<WebViewVideoPlayer> players = new ArrayList<>();
            find(screen.getWindow().getDecorView(), players);
            if (!players.isEmpty()) {
                // no page script runs here: play the player pages' part, as they would report
                System.out.println("\n-> player pages report ready, then playing");
                for (WebViewVideoPlayer player : players) {
                    // Ready goes to every player and is settled before any state change, the order
                    // in which a page would report.
                    player.getBridge().sendReady();
                }
                settle();
                for (WebViewVideoPlayer player : players) {
                    player.getBridge().sendStateChange("playing");
                }
                // The screen is shown again, so its second PNG shows the playing state.
                show(screen);
            }
            View bar = screen.findViewById(R.id.action_bar);
            // Only a Toolbar used as the action bar yields a menu; other screens get no menu walk.
            Menu menu = bar instanceof Toolbar ? ((Toolbar) bar).getMenu() : null;
            for (int i = 0; menu != null && i < menu.size(); i++) {
                // Hidden items are skipped. Each visible item is invoked, and whatever it starts
                // is followed one level deeper.
                if (menu.getItem(i).isVisible()) {
                    System.out.println("\n-> menu " + menu.getItem(i).getTitle());
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    follow(depth + 1);
                }
            }
        }
    }

    private Activity show(Activity screen) throws Exception {
        settle();
        String name = String.format("%02d-%s", ++screens, screen.getClass().getSimpleName());
        System.out.println("\n== " + name);
        print(screen.getWindow().getDecorView(), "  ");
        png(screen.getWindow().getDecorView(), name);
        // A dialog is reported only when the latest one differs from the one reported last and is
        // still showing. If no dialog was ever shown, both are null and the check stops at its
        // first test.
        if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
            dialog = ShadowDialog.getLatestDialog();
            print(dialog.getWindow().getDecorView(), "  dialog ");
            png(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // If several toasts appeared since the last screen, only the latest text is printed.
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        return screen;
    }

    private static void find(View v, List<WebViewVideoPlayer> players) {
        if (v instanceof WebViewVideoPlayer) {
            players.add((WebViewVideoPlayer) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), players);
            }
        }
    }

    private static void print(View v, String prefix) {
        // A hidden view is left out together with its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            // A Robolectric WebView renders nothing, so its shadow's record of the last URL,
            // headers, HTML base URL and evaluated script stands for its content.
            System.out.println(prefix + "web view: " + web.getLastLoadedUrl() + " headers " + web.getLastAdditionalHttpHeaders()
                    + (web.getLastLoadDataWithBaseURL() == null ? "" : "; html at " + web.getLastLoadDataWithBaseURL().baseUrl)
                    + (web.getLastEvaluatedJavascript() == null ? "" : "; script " + web.getLastEvaluatedJavascript()));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String parent = v.getParent().getClass().getSimpleName();
            // The parent's class name tells a toolbar title and action menu entries apart from
            // buttons and plain text.
            String kind = parent.equals("Toolbar") ? "title" : parent.equals("ActionMenuView") ? "menu"
                    : v instanceof Button ? "button" : "text";
            System.out.println(prefix + kind + ": " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), prefix);
            }
        }
    }

    private void png(View v, String name) throws Exception {
        // Bitmap.createBitmap rejects a width or height of 0, so a view not yet laid out still
        // gets a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes draw fill the bitmap with real pixels.
        v.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file);
    }

    /** Lets background work finish and the main looper run what it posts (2 s). */
    private static void settle() throws InterruptedException {
        // Each round advances the main looper's clock by 50 ms, running the tasks due by then. It
        // also sleeps the same real time, so background threads can post results for the next
        // round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
