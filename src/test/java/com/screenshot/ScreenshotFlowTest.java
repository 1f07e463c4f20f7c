/*
 * Exercises the screenshot task from end to end against Robolectric shadows. A gig page's script
 * calls the "gigs" interface, and the chain then asks for overlay, usage access and storage in
 * turn. It then opens the target app and starts ScreenshotService, whose floating button checks
 * the app in front before ScreenshotActivity captures and saves screenshot_<id>.jpg and brings the
 * host back. Helpers fake the device state: grant sets the three permissions, usedLast decides the
 * app in front, install registers apps, and next drains started activities, so each assertion sees
 * only what the last step started.
 */
package com.screenshot;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.Host;
import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.backend.GigsApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotFlowTest {

    /**
     * The app a task asks to capture; device installs it with a launcher activity.
     */
    private static final String TARGET = "com.target.app";
    /**
     * The extra under which a permission request intent lists the names asked for; answer copies
     * it back into the result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * The gig item link. After a capture, the flow expects it back with "&app_sc=1" appended.
     */
    private static final String LINK = "https://www.offerwall.example/gigs/?ty=2&id=7";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each usedLast moves this 1 s later, so the package passed last always has the newest use
     * time. Starting a minute back keeps these times before now.
     */
    private long lastUse = System.currentTimeMillis() - 60000;

    @Before
    public void device() {
        Host.startBackend();
        // On a device the first WebView makes this instance available.
        CookieSyncManager.createInstance(app);
        // openScreenshotService opens TARGET through its launcher activity. A package that is not
        // installed goes to its store page instead.
        install(TARGET, Intent.ACTION_MAIN);
    }

    @Test
    public void screenshotTaskFromTheGigPage() throws Exception {
        // With all three permissions granted and TARGET in front, neither the chain nor the tap
        // stops early.
        grant(true, true, true);
        usedLast(TARGET);
        Activity host = Host.newHostActivity();
        Offerwall.initApp(host, "demo-app-key", "user-1");
        Offerwall.show();
        Fragment wall = Host.follow(OfferwallActivity.class).getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");
        // Waits for the wall's WebView to load a page before its script is played.
        Host.waitUntil("the category page", () -> web(wall).getUrl() != null);
        // Plays the category page opening the gig item. idle runs what the click posts before
        // SubActivity is looked for.
        js(wall, "performClick", LINK, 0);
        idle();
        Fragment item = page(Host.follow(SubActivity.class));

        js(item, "openScreenshotService", "42", TARGET);
        // The target app is opened first. The service start is read separately, from the
        // started-service queue.
        assertEquals(TARGET, next().getComponent().getPackageName());
        ServiceController<ScreenshotService> service = service(shadowOf(app).getNextStartedService());
        // The first overlay is the floating button, and a tap with TARGET in front opens
        // ScreenshotActivity.
        tap(overlays().get(0));
        ScreenshotActivity shot = Host.follow(ScreenshotActivity.class);
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(capturing(next()));
        // MediaProjection gives no frame under Robolectric: the device's frame is handed on here.
        shot.onFrame(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The id passed to openScreenshotService, 42, names the file screenshot_42.jpg.
        assertTrue(new File(ScreenshotManager.screenshotDir, "screenshot_42.jpg").exists());
        // Saving ends the task: the host is started again with az_screenshot, and the service is
        // stopped.
        Intent reopen = next();
        assertEquals(Activity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("az_screenshot", false));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Destroying the service must remove both overlay windows.
        service.destroy();
        assertTrue(overlays().isEmpty());

        // Drops anything still queued, so the reopened wall's starts are read on their own.
        shadowOf(app).clearNextStartedActivities();
        Offerwall.show();
        Host.follow(OfferwallActivity.class);
        // After a capture, the wall goes on by itself to the gig list and then to the item, with
        // app_sc=1 added to its link.
        String list = Host.follow(SubActivity.class).getIntent().getStringExtra("gigs_cat_link");
        assertTrue(list, list.startsWith("https://www.offerwall.example/gigs/?"));
        Fragment again = page(Host.follow(SubActivity.class));
        assertEquals(LINK + "&app_sc=1", again.getArguments().getString("gigs_link"));
        Offerwall.show();
        Host.follow(OfferwallActivity.class);
        // The return to the item happens only once, so a second show stops at the wall.
        assertNull(next());

        // The page can read the saved picture back as JSON with an image field. After
        // deleteScreenshot, the same call returns null.
        JSONObject picture = new JSONObject((String) js(again, "getScreenshotBase64", "42"));
        assertTrue(picture.getString("image").startsWith("/9j/"));
        js(again, "deleteScreenshot", "42");
        assertNull(js(again, "getScreenshotBase64", "42"));
    }

    @Test
    public void permissionChainResumesAtEachCallback() throws Exception {
        // With nothing granted, each step of the chain is asked for in turn.
        grant(false, false, false);
        ActivityController<SubActivity> sub = itemPage();
        js(page(sub.get()), "openScreenshotService", "7", TARGET);
        // The first dialog explains the permission, and Enable leads to the overlay settings
        // screen.
        assertEquals(app.getString(R.string.screenshot_permission), enable());
        Intent overlay = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // When the result comes back with overlay still refused, the chain stops and nothing is
        // started.
        shadowOf(sub.get()).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertNull(next());

        js(page(sub.get()), "openScreenshotService", "7", TARGET);
        enable();
        overlay = next();
        // Overlay is granted while settings are open. The result code is cancelled, yet the chain
        // goes on to usage access, so the permission itself is checked again.
        grant(true, false, false);
        shadowOf(sub.get()).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());
        // Usage access is checked again when the page resumes; while it is still refused, nothing
        // is started.
        sub.pause().resume();
        assertNull(next());

        grant(true, true, false);
        usedLast(TARGET);
        // With usage granted, the next resume goes on to the runtime storage request.
        sub.pause().resume();
        Intent storage = next();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, storage.getStringArrayExtra(NAMES));
        // Denying storage ends the chain without opening the app or starting the service.
        answer(sub.get(), storage, PERMISSION_DENIED);
        assertNull(next());
        assertNull(shadowOf(app).getNextStartedService());

        js(page(sub.get()), "openScreenshotService", "7", TARGET);
        enable();
        // Overlay and usage are already held, so Enable goes straight to the storage request.
        storage = next();
        grant(true, true, true);
        answer(sub.get(), storage, PERMISSION_GRANTED);
        assertEquals(TARGET, next().getComponent().getPackageName());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("7", started.getStringExtra("file_name"));
        // The service gets the id and the item link with app_sc=1 appended.
        assertEquals(LINK + "&app_sc=1", started.getStringExtra("gig_link"));
    }

    /** A host that declares only storage: storage dialog, an existing picture, the tutorial once. */
    @Test
    public void storageOnlyHostShowsTheTutorialOnce() throws Exception {
        // The host declares only storage, so the dialog asks for storage alone and the chain never
        // asks for overlay or usage.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[]{WRITE_EXTERNAL_STORAGE};
        grant(false, false, false);
        ActivityController<SubActivity> sub = itemPage();
        WebView web = web(page(sub.get()));
        // Waits for the first load, so the reload count below is measured from it.
        Host.waitUntil("the gig page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // A picture already on disk for id 7 changes what granting storage does.
        File old = new File(ScreenshotManager.screenshotDir, "screenshot_7.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();
        js(page(sub.get()), "openScreenshotService", "7", TARGET);
        assertEquals(app.getString(R.string.screenshot_storage_permission), enable());
        Intent storage = next();
        grant(false, false, true);
        answer(sub.get(), storage, PERMISSION_GRANTED);
        // With a picture present, the page is reloaded once and no new task starts.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertNull(next());
        assertNull(shadowOf(app).getNextStartedService());

        assertTrue(old.delete());
        // With the picture gone, the first task shows the tutorial before anything else.
        js(page(sub.get()), "openScreenshotService", "7", TARGET);
        Intent tutorial = next();
        ScreenshotTutorialActivity shown = Robolectric.buildActivity(ScreenshotTutorialActivity.class, tutorial).setup().get();
        shown.findViewById(R.id.tutorial_button).performClick();
        // The tutorial's button starts nothing by itself; the chain goes on only when the
        // tutorial's result reaches the page.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(sub.get()).receiveResult(tutorial, shadowOf(shown).getResultCode(), null);
        assertEquals(TARGET, next().getComponent().getPackageName());
        assertNotNull(shadowOf(app).getNextStartedService());

        // A second task skips the tutorial and opens the app at once.
        js(page(sub.get()), "openScreenshotService", "7", TARGET);
        assertEquals(TARGET, next().getComponent().getPackageName());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutOverlayTheNotificationLeadsToTheCaptureAndBackThroughHistory() {
        // With a storage-only host and nothing granted, the service adds no overlays and posts a
        // notification instead.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[]{WRITE_EXTERNAL_STORAGE};
        grant(false, false, false);
        Offerwall.initApp(Host.newHostActivity(), "demo-app-key", "user-1");
        // The task's filter link is the history URL, which later decides the page the wall returns
        // to.
        service(task("9", TARGET, TARGET).putExtra("gig_link", LINK).putExtra("gig_filter_link", GigsApi.getHistoryUrl()));
        assertTrue(overlays().isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's content intent is what opens the capture screen here.
        ScreenshotActivity shot = Robolectric.buildActivity(ScreenshotActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Intent storage = next();
        // Storage is still missing, so ScreenshotActivity asks for it before capturing.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, storage.getStringArrayExtra(NAMES));
        grant(false, false, true);
        answer(shot, storage, PERMISSION_GRANTED);
        assertTrue(capturing(next()));
        shot.onFrame(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(new File(ScreenshotManager.screenshotDir, "screenshot_9.jpg").exists());
        // Saving removes the notification and reopens the host.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(next().getBooleanExtra("az_screenshot", false));

        Offerwall.show();
        Host.follow(OfferwallActivity.class);
        // The history filter link makes the wall return to the history page, and the item link is
        // kept without app_sc=1.
        assertEquals(SubActivity.HISTORY_PAGE, Host.follow(SubActivity.class).getIntent().getStringExtra(SubActivity.TYPE));
        assertEquals(LINK, Host.nextStarted(SubActivity.class).getStringExtra("gigs_link"));
    }

    @Test
    public void targetAppWebPageOrStorePageOpens() throws Exception {
        grant(true, true, true);
        usedLast(TARGET);
        Fragment item = page(itemPage().get());
        // A URL target is opened as a link, and the service then expects any browser in front.
        js(item, "openScreenshotService", "1", "https://shop.example/p");
        assertEquals(Uri.parse("https://shop.example/p"), next().getData());
        assertEquals("browser", shadowOf(app).getNextStartedService().getStringExtra("top_most_app"));
        js(item, "openPlaystoreScreenshotService", "2", TARGET);
        // The store variant opens the store page for the package, and the service expects the
        // store's package in front.
        assertEquals(Uri.parse("market://details?id=" + TARGET), next().getData());
        assertEquals("com.android.vending", shadowOf(app).getNextStartedService().getStringExtra("top_most_app"));
        js(item, "openScreenshotService", "3", "com.not.installed");
        // A package that is not installed is sent to its store page.
        assertEquals(Uri.parse("market://details?id=com.not.installed"), next().getData());
    }

    @Test
    public void tapChecksTheAppInFront() throws Exception {
        // Without usage access, a tap cannot tell which app is in front, so it opens the usage
        // access settings.
        grant(true, false, true);
        ServiceController<ScreenshotService> service = service(task("7", TARGET, TARGET));
        View fab = overlays().get(0);
        tap(fab);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());

        grant(true, true, true);
        usedLast("com.other.app");
        tap(fab);
        // With another app in front, the tap shows a dialog of the overlay window type, so it can
        // appear over that app. Its positive button opens TARGET again.
        AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ScreenshotManager.getOverlayWindowType(), wrong.getWindow().getAttributes().type);
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TARGET, next().getComponent().getPackageName());
        usedLast(TARGET);
        tap(fab);
        assertEquals("7", Host.nextStarted(ScreenshotActivity.class).getStringExtra("file_name"));

        // A web page task: any browser in front passes.
        install("com.some.browser", Intent.ACTION_VIEW);
        // A new start command with start id 2 replaces the task on the running service, as the
        // next tap's file_name shows.
        service.withIntent(task("8", "https://shop.example/p", "browser")).startCommand(0, 2);
        usedLast("com.some.browser");
        tap(fab);
        assertEquals("8", Host.nextStarted(ScreenshotActivity.class).getStringExtra("file_name"));
    }

    @Test
    public void buttonDragsAndStopsOnTheRemoveTarget() {
        grant(true, true, true);
        service(task("7", TARGET, TARGET));
        View fab = overlays().get(0);
        View remove = overlays().get(1);
        // The button window's layout params are changed in place while dragging, so reading them
        // after each event shows the new position.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) fab.getLayoutParams();
        int x = at.x;
        int y = at.y;
        touch(fab, ACTION_DOWN, 100, 100);
        touch(fab, ACTION_MOVE, 150, 130);
        // A move of (50, 30) from the down point moves the window by the same amount.
        assertEquals(x + 50, at.x);
        assertEquals(y + 30, at.y);
        touch(fab, ACTION_UP, 150, 130);
        idleFor(400);
        // 400 ms after release, the button has settled at x 0. The remove target stays hidden, and
        // a drag does not count as a tap.
        assertEquals(0, at.x);
        assertEquals(View.GONE, remove.getVisibility());
        assertNull(next());

        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        touch(fab, ACTION_DOWN, 10, 100);
        // Holding the button down for 600 ms shows the remove target.
        idleFor(600);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Dropping the button at the bottom centre of the screen, over the remove target, hides
        // the button.
        touch(fab, ACTION_MOVE, screen.x / 2, screen.y - 5);
        touch(fab, ACTION_UP, screen.x / 2, screen.y - 5);
        assertEquals(View.GONE, fab.getVisibility());
        // The service stops only after a further delay, not at the moment of release.
        assertNull(shadowOf(app).getNextStoppedService());
        idleFor(600);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    private ActivityController<SubActivity> itemPage() {
        // Opens SubActivity directly as the item page of LINK and takes it through setup to
        // resumed.
        Intent intent = new Intent(app, SubActivity.class).putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE).putExtra("gigs_link", LINK);
        return Robolectric.buildActivity(SubActivity.class, intent).setup();
    }

    private Intent task(String file, String openedApp, String topMostApp) {
        return new Intent(app, ScreenshotService.class).putExtra("file_name", file)
                .putExtra("opened_app", openedApp).putExtra("top_most_app", topMostApp);
    }

    private static ServiceController<ScreenshotService> service(Intent intent) {
        // Creates the service and delivers the task with flags 0 and start id 1.
        return Robolectric.buildService(ScreenshotService.class, intent).create().startCommand(0, 1);
    }

    /** The activity started last, if any was since the last call. */
    private Intent next() {
        Intent last = shadowOf(app).getNextStartedActivity();
        // Clearing after the read drops any earlier starts, so the next call sees only later ones;
        // null when nothing was started.
        shadowOf(app).clearNextStartedActivities();
        return last;
    }

    private boolean capturing(Intent intent) {
        return intent.filterEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent());
    }

    private static void idle() {
        // Runs only the tasks due now, without moving the clock; idleFor is used where delays
        // matter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers a permission request as the system's dialog does. */
    private static void answer(Activity activity, Intent request, int result) {
        // The result code is always RESULT_OK, and granted or denied is carried in the results
        // array, as the platform's permission screen reports it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, request.getStringArrayExtra(NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Clicks "Enable" on the dialog shown last and answers its message. */
    private static String enable() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets what the click posts, such as starting a settings screen, run before the
        // caller reads next().
        idle();
        return message;
    }

    /** The overlay views in the order added: the button, then the remove target. */
    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View v : wm.getViews()) {
            // Views whose windows have any other type are left out.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == ScreenshotManager.getOverlayWindowType()) {
                views.add(v);
            }
        }
        return views;
    }

    private static void touch(View fab, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The touch listener is called directly, so the event skips view dispatch and carries
        // exactly the given x and y.
        shadowOf(fab).getOnTouchListener().onTouch(fab, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View fab) {
        // A down and an up at the same point, with no move between them, is read as a tap.
        touch(fab, ACTION_DOWN, 100, 100);
        touch(fab, ACTION_UP, 100, 100);
        idle();
    }

    private void grant(boolean overlay, boolean usage, boolean storage) {
        // Overlay is set through both Settings.canDrawOverlays and the matching app op, so both
        // report the same answer.
        ShadowSettings.setCanDrawOverlays(overlay);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(),
                overlay ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        if (storage) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
    }

    /** An installed app: with ACTION_MAIN a launcher activity, with ACTION_VIEW a browser. */
    private void install(String pkg, String action) {
        // The activity is registered once per package, so a second install of the same package
        // adds only its filter.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(action.equals(Intent.ACTION_MAIN) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_VIEW)) {
            // The https scheme makes the activity match web links, as a browser's does.
            filter.addDataScheme("https");
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The app in front is the one used last. */
    private void usedLast(String pkg) {
        lastUse += 1000;
        // Daily stats whose last use is lastUse, one second after their first time stamp.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(lastUse - 1000)
                        .setLastTimeStamp(lastUse).setLastTimeUsed(lastUse).build());
    }

    private static Fragment page(SubActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private static WebView web(Fragment page) {
        return page.getView().findViewById(R.id.web);
    }

    /** Calls the page's "gigs" interface as the page script would. */
    private static Object js(Fragment page, String name, Object... args) {
        // Returns what the interface method returns, which the tests read as JSON text or null.
        return Host.js(web(page), "gigs", name, args);
    }
}
