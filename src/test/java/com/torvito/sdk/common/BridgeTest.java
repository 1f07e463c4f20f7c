/*
 * Robolectric tests of what a page's script can ask of the SDK through the interfaces named gigs
 * and webview, and of the SDK parts behind them: links and external apps, dialogs, toasts and
 * snackbars, callbacks between pages, image picking, progress, page errors, cookies, the
 * background worker, the cipher and app-usage access. Most tests open the wall with Host.openWall
 * and call an interface method with Host.js. They then read what the SDK did from Robolectric's
 * shadows: the next started intent, the latest dialog or toast, or the web view's last loaded URL,
 * where a javascript: URL is the SDK calling back into the page. BackendStub is started once for
 * the class.
 */
package com.torvito.sdk.common;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.Host;
import com.torvito.sdk.R;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.MCrypt;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static com.torvito.sdk.Host.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static final String GAME = "com.example.game";
    /**
     * The game's package and its store web link. Once an app takes the market scheme,
     * linksOpenTheAppThatTakesThemElseTheWeb expects this link to be rewritten to it.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=" + GAME;

    @BeforeClass
    public static void backend() {
        Host.startBackend();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent next() {
        // Takes the next started intent off Robolectric's record; null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String dialogMessage() {
        // Reads the standard message text view of the dialog shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The other page, as the wall's performClick(title, url) opens it, loaded. */
    private static SubActivity otherPage(WebView wall, String url) {
        // The wall's performClick with a title and a URL opens that URL in a SubActivity; the wait
        // ends only when that exact URL has been loaded.
        Host.js(wall, "gigs", "performClick", "Terms", url);
        SubActivity page = Host.follow(SubActivity.class);
        Host.waitUntil("the page", () -> url.equals(shadowOf(web(page)).getLastLoadedUrl()));
        return page;
    }

    /** Plays an app installed on the device that opens VIEW links of that scheme. */
    private static void installViewer(String pkg, String scheme) throws Exception {
        // Registers an activity with a VIEW filter in the default category for that scheme, so
        // intents carrying such data resolve to it once activity checks are on.
        ComponentName viewer = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void confirmDialogRunsThePageCallbackOnYes() {
        WebView web = web(Host.openWall().get());
        // The third argument is the script the wall runs when the user agrees.
        Host.js(web, "gigs", "confirmDialog", "Leave?", "Your answers are kept.", "onLeave()");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your answers are kept.", dialogMessage());
        // Clicking the positive button and then idling makes the wall load the callback as a
        // javascript: URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onLeave()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheAppThatTakesThemElseTheWeb() throws Exception {
        ActivityController<OfferwallActivity> wall = Host.openWall();
        WebView web = web(wall.get());
        // With activity checks on, startActivity fails for intents that no installed activity
        // takes, so each link below must reach an app that resolves it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("com.example.browser", "https");
        Host.js(web, "gigs", "openLink", STORE_LINK);
        // With only a browser for https, the store link is opened as it is.
        assertEquals(STORE_LINK, next().getDataString());
        // Opening a link clears FLAG_SECURE on the wall's window; the resume at the end checks
        // that it is set again.
        assertEquals(0, wall.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Host.js(web, "gigs", "openExternalApp", "https://www.example.com/game", "examplegame://open");
        // No app takes the deep link's scheme yet, so openExternalApp opens the web URL instead.
        assertEquals("https://www.example.com/game", next().getDataString());

        installViewer("com.example.store", "market");
        installViewer(GAME, "examplegame");
        Host.js(web, "gigs", "openLink", STORE_LINK);
        // With an app for the market scheme, the same store link is rewritten to a market details
        // link for the package.
        assertEquals("market://details?id=" + GAME, next().getDataString());
        Host.js(web, "gigs", "openLink", "market://details?id=" + GAME);
        // A link that already uses the market scheme is started in a new task.
        assertTrue((next().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Host.js(web, "gigs", "openExternalApp", "https://www.example.com/game", "examplegame://open");
        // The game's scheme now resolves, so the deep link wins over the web page.
        assertEquals("examplegame://open", next().getDataString());
        // back from the link, the wall blocks screenshots again
        wall.pause().resume();
        assertTrue((wall.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void popUpSnackbarAndSupportShowWhatThePageAsks() {
        OfferwallActivity wall = Host.openWall().get();
        Host.js(web(wall), "gigs", "popUp", "Saved");
        // On the wall, popUp shows a toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // the item page's popUp is a dialog
        Host.js(web(wall), "gigs", "performClick", "https://www.offerwall.example/task/?id=7", 0);
        SubActivity item = Host.follow(SubActivity.class);
        Host.js(web(item), "gigs", "popUp", "Task saved");
        // On the item page, popUp shows a dialog instead, read here through its message view.
        assertEquals("Task saved", dialogMessage());
        Host.js(web(wall), "gigs", "showSnackbar", "Copied");
        // The snackbar's text is found by the design library's id inside the wall's views.
        assertEquals("Copied", ((TextView) wall.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        Host.js(web(wall), "gigs", "callSupport");
        // callSupport starts a SubActivity whose page_type extra is help_page.
        assertEquals("help_page", Host.nextStarted(SubActivity.class).getStringExtra("page_type"));
    }

    @Test
    public void callbackListenerRunsWhatAnotherPageSends() {
        WebView wall = web(Host.openWall().get());
        // Registers survey_done on the wall; that name is what links it to the trigger below.
        Host.js(wall, "gigs", "createCallbackListener", "survey_done");
        SubActivity survey = otherPage(wall, "https://www.offerwall.example/survey");
        // The other page goes through its webview interface and passes the script first, then the
        // listener name.
        Host.js(web(survey), "webview", "triggerCallbackListener", "refresh(3)", "survey_done");
        assertEquals("javascript:refresh(3)", shadowOf(wall).getLastLoadedUrl());
        // The wall runs the script as a javascript: URL, and the page that triggered it finishes.
        assertTrue(survey.isFinishing());
    }

    @Test
    public void pickedImagesGoBackToThePage() throws Exception {
        OfferwallActivity wall = Host.openWall().get();
        WebView web = web(wall);
        File file = Host.picture();
        Host.js(web, "gigs", "openGallery", "uploaded");
        // openGallery starts a picker for a result; its intent is taken so the result can be sent
        // back to that same request.
        Intent pick = shadowOf(wall).getNextStartedActivityForResult().intent;
        shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String call = shadowOf(web).getLastLoadedUrl();
        // the picture as JPEG in base64, and its size in KB
        assertTrue(call, call.startsWith("javascript:uploaded(\"/9j/"));
        // file.length() / 1024 is whole kilobytes, written as a decimal; a 1500-byte file, for
        // example, would end the call with ,1.0).
        assertTrue(call, call.endsWith("\"," + (file.length() / 1024) + ".0)"));
        // a gallery's content URI, with no file path behind it
        ContentProvider gallery = new ContentProvider() {
            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return "image/png"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "gallery";
        gallery.attachInfo(app(), info);
        // Ties the gallery authority to this provider, so content URIs under that authority reach
        // it.
        ShadowContentResolver.registerProviderInternal("gallery", gallery);
        Host.js(web, "gigs", "openGallery", "uploaded");
        pick = shadowOf(wall).getNextStartedActivityForResult().intent;
        shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
        // The content URI is expected to give the same call as the file URI: the same image and
        // the same size.
        assertEquals(call, shadowOf(web).getLastLoadedUrl());

        // One slot per chooser round, each written by the callback handed to onShowFileChooser.
        Uri[][] chosen = new Uri[2][];
        // Passing null file-chooser params; the wall starts a chooser for a result and hands the
        // picked URI to the callback.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        Intent choose = shadowOf(wall).getNextStartedActivityForResult().intent;
        shadowOf(wall).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertArrayEquals(new Uri[]{Uri.fromFile(file)}, chosen[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[1] = uris, null);
        choose = shadowOf(wall).getNextStartedActivityForResult().intent;
        shadowOf(wall).receiveResult(choose, Activity.RESULT_CANCELED, null);
        // A cancelled chooser with no data leaves the second slot null.
        assertNull(chosen[1]);
    }

    @Test
    public void progressHistoryAndEvalResultsFollowThePage() {
        OfferwallActivity wall = Host.openWall().get();
        WebView web = web(wall);
        SwipeRefreshLayout swipe = wall.findViewById(R.id.swipeContainer);
        Host.js(web, "gigs", "setLoading", false);
        // setLoading(false) stops the swipe indicator.
        assertFalse(swipe.isRefreshing());
        Host.js(web, "gigs", "showProgress", true);
        // showProgress(true) starts the swipe indicator again.
        assertTrue(swipe.isRefreshing());

        Host.js(web, "gigs", "clearHistory");
        Host.loaded(web, web.getUrl());
        // After the page asks to clear history and a load finishes, the web view's history has
        // been cleared.
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        // the page's answer to evalJS("available"); a plain alert and a second answer change nothing
        Host.alert(web, "Welcome");
        Host.alert(web, "1|1");
        Host.alert(web, "1|0");
        shadowOf(wall).clickMenuItem(R.id.menu_help);
        // The first answer of 1 is kept and the later 0 is ignored, so help starts with gig true.
        assertTrue(Host.nextStarted(SubActivity.class).getBooleanExtra("gig", false));
    }

    @Test
    public void pageErrorShowsTheErrorViewAndRetryReloads() {
        // A page outside the wall's domain, opened through otherPage.
        String url = "https://www.sdk-vendor.example/terms";
        SubActivity page = otherPage(web(Host.openWall().get()), url);
        WebView web = web(page);
        View error = page.findViewById(R.id.error);
        // 404 is not one of WebViewClient's negative error codes, so once the load finishes the
        // error view stays hidden.
        shadowOf(web).getWebViewClient().onReceivedError(web, 404, "Not Found", url);
        Host.loaded(web, url);
        assertEquals(View.GONE, error.getVisibility());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; once the load finishes, the web view is hidden
        // and the error view shows the description.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "Host not found", url);
        Host.loaded(web, url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("Host not found", ((TextView) page.findViewById(R.id.error_label)).getText().toString());
        page.findViewById(R.id.retry).performClick();
        // Retry reloads exactly once and hides the error view again.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void cookiesOfThePagesAreKeptAndPutBack() {
        // the SDK's HTTP clients are static: make them meet this test's Android (cookie store, prefs)
        com.torvito.sdk.video.core.Http.destroy();
        Http.init(app());
        WebView wall = web(Host.openWall().get());
        // the notice's session cookie, from OkHttp into the WebView's store
        assertTrue(CookieManager.getInstance().getCookie("https://www.sdk-vendor.example/").contains("stub_sid="));

        // A value that itself contains = must come back whole, which the last assert checks.
        CookieManager.getInstance().setCookie(wall.getUrl(), "ticket=a1=b2");
        Host.loaded(wall, wall.getUrl());
        // After the load finishes, the SDK saves the wall's cookies in PreferenceStore under
        // set-cookie; the wait covers a write made in the background.
        Host.waitUntil("the cookie stored", () -> new PreferenceStore(app()).getString("set-cookie", "").contains("ticket"));
        // With the WebView store emptied, only the saved copy can bring the cookie back.
        CookieManager.getInstance().removeAllCookies(null);
        // Opening another page puts the saved cookies back before that page loads.
        otherPage(wall, "https://www.offerwall.example/faq");
        // set for the wall's domain (Robolectric's store keeps it under that name)
        assertEquals("ticket=a1=b2", CookieManager.getInstance().getCookie(".offerwall.example"));
    }

    @Test
    public void workerKeepsTheTaskThatReplacedACancelledOneAndSkipsAFinishingActivity() {
        OfferwallActivity wall = Host.openWall().get();
        // tasks wait in a list instead of running
        List<Runnable> started = new ArrayList<>();
        // Tasks go into the list instead of running, so its size counts the tasks actually
        // started.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        BackgroundWorker worker = new BackgroundWorker(wall);
        // executeTask starts load as the first task; executeNewTask cancels it and starts a
        // replacement as the second.
        worker.executeTask("load", null, null);
        worker.executeNewTask("load", null, null);
        // the first one's cancel callback; the second keeps its id and takes the next call
        shadowOf(Looper.getMainLooper()).idle();
        worker.executeTask("load", null, null);
        // Two entries: the last executeTask found the replacement under load and started no third
        // task.
        assertEquals(2, started.size());

        FragmentActivity closing = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        closing.finish();
        // A worker on a finishing activity; the test requires only that executeTask returns
        // without throwing.
        new BackgroundWorker(closing).executeTask("load", null, null);
    }

    @Test
    public void cryptTakesTextOfAnyLanguage() throws Exception {
        MCrypt crypt = new MCrypt();
        // Encrypts, turns the bytes into hex, then decrypts from hex; the bytes must decode as
        // UTF-8 to the same text, accent and symbol included.
        String hex = MCrypt.bytesToHex(crypt.encrypt("Café ☕ 42"));
        assertEquals("Café ☕ 42", new String(crypt.decrypt(hex), "UTF-8"));
    }

    /** Plays the device's usage-access setting for this app. */
    private static void usageAccess(int mode) {
        // Sets the usage-stats app-ops mode for this process's uid and package, the setting the
        // tests below switch between default and allowed.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app().getPackageName(), mode);
    }

    @Test
    public void appUsageCallbackRunsOnReturnWhenGrantedAndUsageIsAnswered() throws Exception {
        ActivityController<OfferwallActivity> wall = Host.openWall();
        WebView web = web(wall.get());
        usageAccess(AppOpsManager.MODE_DEFAULT);
        Host.js(web, "gigs", "enableAppUsagePermission", "usageOn()");
        // MODE_DEFAULT counts as not granted, so the page's request opens the usage-access
        // settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        wall.pause().resume();
        // Granting access and coming back through pause and resume makes the wall run the stored
        // callback.
        assertEquals("javascript:usageOn()", shadowOf(web).getLastLoadedUrl());

        // year is 365 days in milliseconds; the game was installed 400 days ago, so its usage
        // spans two yearly buckets.
        long year = 365 * 86400000L, installed = System.currentTimeMillis() - 400 * 86400000L;
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.firstInstallTime = installed;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        shadowOf(app().getPackageManager()).installPackage(game);
        // two yearly buckets: their times add up
        for (long from : new long[] {installed, installed + year}) {
            shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(GAME)
                            .setFirstTimeStamp(from).setLastTimeStamp(from + 7200000L).setLastTimeUsed(from + 7200000L)
                            .setTotalTimeInForeground(from == installed ? 3600000L : 1200000L).build());
        }
        JSONObject usage = new JSONObject((String) Host.js(web, "gigs", "checkAppUsage", GAME));
        assertTrue(usage.getBoolean("enabled"));
        // 3600000 + 1200000 = 4800000 ms, 80 minutes in all.
        assertEquals(4800000L, usage.getLong("appUsageTime"));
        // The install time reported is the package's firstInstallTime.
        assertEquals(installed, usage.getLong("appInstalledTime"));
    }

    @Test
    public void appUsageWithoutPermissionRunsNoCallbackAndAnswersNothing() throws Exception {
        ActivityController<OfferwallActivity> wall = Host.openWall();
        WebView web = web(wall.get());
        // Kept so the test can check that no callback was loaded afterwards.
        String page = shadowOf(web).getLastLoadedUrl();
        usageAccess(AppOpsManager.MODE_DEFAULT);
        Host.js(web, "gigs", "enableAppUsagePermission", "usageOn()");
        wall.pause().resume();
        // Without access granted, coming back loads nothing new.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        JSONObject usage = new JSONObject((String) Host.js(web, "gigs", "checkAppUsage", GAME));
        // checkAppUsage still answers with JSON: enabled is false and both times are 0.
        assertFalse(usage.getBoolean("enabled"));
        assertEquals(0, usage.getLong("appUsageTime"));
        assertEquals(0, usage.getLong("appInstalledTime"));
    }
}
