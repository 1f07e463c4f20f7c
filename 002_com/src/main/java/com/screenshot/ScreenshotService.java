/*
 * Runs a draggable floating button in an overlay window plus a hidden "remove" target, and decides
 * whether a screenshot task is finished. A local broadcast with notificationClickAction, or a
 * quick tap on the button, leads to a success path or to showTopAppDialog. That dialog checks
 * which app last came to the foreground through usage stats, and either reports success or sends
 * the user back to the required link or app. Long-press then drag onto the remove target reports
 * failure and stops the service. Animator callbacks check isDestroyed so they stop touching
 * windows once onDestroy has begun.
 */
package com.screenshot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.core.Logger;
import com.torvito.util.AppInfoUtils;
import com.torvito.util.PreferenceStore;
import com.torvito.util.ResourceHelper;

import java.util.List;

public class ScreenshotService extends Service implements View.OnTouchListener {

    /**
     * Action that ScreenshotShotterService sends through LocalBroadcastManager when its
     * notification is clicked after its ready delay; screenshotReceiver listens for it.
     */
    public static String notificationClickAction = "notification.screenshot.onclick";

    /**
     * Set to true in onCreate and to false in onDestroy.
     */
    private static boolean isRunning = false;

    private WindowManager windowManager;

    // the single steady FAB view
    private View fabView;
    /**
     * Position of the button window; with TOP|START gravity, x and y are pixel offsets from the
     * top-left corner of the screen.
     */
    private WindowManager.LayoutParams fabParams;

    // remove target view
    private WindowManager.LayoutParams removeParams;

    // touch bookkeeping
    private int touchDownX, touchDownY;
    /**
     * Window position of the button at ACTION_DOWN; drag deltas are added to these values, so the
     * button moves by the same amount as the finger, whatever point of the button was touched.
     */
    private int startLayoutX, startLayoutY;
    /**
     * Filled once in onCreate from the default display; the edge snapping, the clamping and the
     * remove-target geometry all read it.
     */
    private Point screenSize = new Point();

    /**
     * True only after both overlay views were added in onCreate, so onDestroy removes them only
     * when they exist.
     */
    private boolean viewsAttached = false;

    // docked on left or right
    private boolean isDockedLeft = true;

    private View removeView;
    private ImageView removeIcon;

    public static String screenshotSuccessAction = "screenshot.success.receiver";

    private static String[] requiredPermissions = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Copied from start-intent extras; topMostApp is compared whole against a package name in
     * showTopAppDialog and split on commas in isPackageAllowed.
     */
    private String fileName, gigLink, gigFilterLink, topMostApp, openedApp;
    public static String topAppPackageKey = "notification_top_app_package_name";
    /**
     * Set at the start of onDestroy; animator update callbacks and the show/hide helpers return
     * early once it is true, so they never update views that have been removed.
     */
    private boolean isDestroyed;
    /**
     * Handles the notification click forwarded from ScreenshotShotterService: a finished
     * screenshot gives success, otherwise the foreground-app check runs with fromReceiver set to
     * true.
     */
    private final BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // intent should only be broadcast from clicking notification
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isSuccess = ScreenshotController.isScreenshotEnabled(getApplicationContext());
                    if (isSuccess) {
                        notifyResponseAndFinish();
                    } else {
                        showTopAppDialog(true);
                    }
                }
            }, 1500);
        }
    };
    /**
     * isRemoveVisible is true from the long press until ACTION_UP; isOverRemove records whether
     * the last move ended inside the remove target; the base sizes are the icon's layout size
     * captured at ACTION_DOWN.
     */
    boolean isRemoveVisible = false, isOverRemove = false;
    int removeBaseWidth = 0, removeBaseHeight = 0;
    Handler handler = new Handler();
    /**
     * Posted 500 ms after ACTION_DOWN and removed on ACTION_UP, so it runs only when the finger
     * stays down at least that long; it reveals and slides in the remove target.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            isRemoveVisible = true;
            removeView.setVisibility(View.VISIBLE);
            showRemoveView();
        }
    };
    /**
     * Touch-down time used on ACTION_UP to tell a quick tap (under 600 ms) from a long press.
     */
    long lastTouchDownTime = 0, lastTapTime = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each field is overwritten only when its extra is present, so a later start without an
        // extra keeps the value from an earlier start.
        if (intent != null) {
            if (intent.hasExtra("file_name")) {
                fileName = intent.getStringExtra("file_name");
            }
            if (intent.hasExtra("gig_link")) {
                gigLink = intent.getStringExtra("gig_link");
            }
            if (intent.hasExtra("gig_filter_link")) {
                gigFilterLink = intent.getStringExtra("gig_filter_link");
            }
            if (intent.hasExtra("top_most_app")) {
                topMostApp = intent.getStringExtra("top_most_app");
            }
            if (intent.hasExtra("opened_app")) {
                openedApp = intent.getStringExtra("opened_app");
            }
        }
        // START_NOT_STICKY means that after the process is killed the service is not recreated, so
        // a start intent always comes with the extras.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        ResourceHelper.init(getApplicationContext());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        boolean isSuccess = ScreenshotController.isScreenshotEnabled(getApplicationContext());
        // The overlay views are built only while the screenshot is not yet enabled; when it is,
        // only the receiver is registered, and viewsAttached stays false.
        if (!isSuccess) {
            windowManager.getDefaultDisplay().getSize(screenSize);

            // inflate the one window view
            fabView = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);

            // A 52dp square that doesn't take focus; FLAG_NOT_TOUCH_MODAL lets touches outside the
            // button reach the app underneath.
            fabParams = new WindowManager.LayoutParams(
                    AppInfoUtils.dpToPx(52),
                    AppInfoUtils.dpToPx(52),
                    AppInfoUtils.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            fabParams.gravity = Gravity.TOP | Gravity.START;
            // Places the button 62dp from the right edge and 82dp from the bottom; for example, on
            // a 1080 px wide screen where 62dp is 186 px, x is 894.
            fabParams.x = screenSize.x - AppInfoUtils.dpToPx(32) - AppInfoUtils.dpToPx(30);
            fabParams.y = screenSize.y - AppInfoUtils.dpToPx(32) - AppInfoUtils.dpToPx(50);

            windowManager.addView(fabView, fabParams);

            // we add touch listener to fabView only
            fabView.setOnTouchListener(this);

            // inflate remove target view
            removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);
            // FLAG_LAYOUT_NO_LIMITS lets this window sit below the bottom edge, where
            // showRemoveView starts and hideRemoveView ends its slide.
            removeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    AppInfoUtils.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            removeParams.gravity = Gravity.TOP | Gravity.START;
            // Kept GONE until longPressRunnable makes it visible.
            removeView.setVisibility(View.GONE);
            removeIcon = removeView.findViewById(R.id.btn_remove_floating_view);

            windowManager.addView(removeView, removeParams);
            viewsAttached = true;
        }
        // Registered on every create, whatever the screenshot state, and unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(screenshotReceiver, new IntentFilter(ScreenshotService.notificationClickAction));
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
        // Set before the views are removed, so any animation frame still running sees it and skips
        // updateViewLayout.
        isDestroyed = true;

        // remove both views
        if (viewsAttached) {
            windowManager.removeView(fabView);
            windowManager.removeView(removeView);
            viewsAttached = false;
        }
        // Notification id 1 is the foreground notification that ScreenshotShotterService posts; it
        // is cleared here only when the screenshot is enabled.
        boolean isSuccess = ScreenshotController.isScreenshotEnabled(getApplicationContext());
        if (isSuccess) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenshotReceiver);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // This is the same params object the window uses, so changes made here reach the screen
        // with the next updateViewLayout of fabView.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) fabView.getLayoutParams();
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchDownTime = System.currentTimeMillis();
                // Starts the long-press timer; ACTION_MOVE doesn't cancel it, so it fires after
                // 500 ms even while the button is being dragged.
                handler.postDelayed(longPressRunnable, 500);

                // Read on every touch-down, before the icon can be enlarged, so these hold the
                // icon's normal size.
                removeBaseWidth = removeIcon.getLayoutParams().width;
                removeBaseHeight = removeIcon.getLayoutParams().height;

                touchDownX = rawX;
                touchDownY = rawY;
                startLayoutX = lp.x;
                startLayoutY = lp.y;
                // Every branch returns false, so the view's own click handling still gets the
                // event.
                return false;
            case MotionEvent.ACTION_MOVE:
                int dx = rawX - touchDownX;
                int dy = rawY - touchDownY;

                // check if near remove target
                boolean hitRemove = false;
                // The remove target is hit-tested only after a long press has revealed it.
                if (isRemoveVisible) {
                    int centerX = screenSize.x / 2;
                    int targetLeft = centerX - (int) (removeBaseWidth * 3.0);
                    int targetRight = centerX + (int) (removeBaseWidth * 3.0);
                    int targetTop = screenSize.y - (int) (removeBaseHeight * 3.0);

                    // The target zone is 6 icon-widths wide around the screen centre and 3
                    // icon-heights tall above the bottom; for example, with a 1080x2340 screen and
                    // a 60 px icon, rawX must be 360 to 720 and rawY at least 2160.
                    if (rawX >= targetLeft && rawX <= targetRight && rawY >= targetTop) {
                        hitRemove = true;
                    }

                    if (hitRemove) {
                        isOverRemove = true;
                        int targetX = (int) ((screenSize.x - removeBaseHeight * 1.5) / 2.0);
                        int targetY = (int) (screenSize.y - (removeBaseWidth * 1.5 + getBottomPadding() + AppInfoUtils.dpToPx(50) / 2));
                        // The icon is enlarged to 1.5 times its size and the remove window moved
                        // only once on entry; later moves inside the zone see the enlarged height
                        // and skip this.
                        if (removeIcon.getLayoutParams().height == removeBaseHeight) {
                            removeIcon.getLayoutParams().height = (int) (removeBaseHeight * 1.5);
                            removeIcon.getLayoutParams().width = (int) (removeBaseWidth * 1.5);
                            removeParams.x = targetX;
                            removeParams.y = targetY;
                            windowManager.updateViewLayout(removeView, removeParams);
                        }

                        // update layout
                        lp.x = targetX + Math.abs(removeView.getWidth() - fabView.getWidth()) / 2;
                        lp.y = targetY + Math.abs(removeView.getHeight() - fabView.getHeight()) / 2;
                        windowManager.updateViewLayout(fabView, lp);
                        // Returns early so the free-drag code below doesn't pull the button back
                        // under the finger while it is snapped to the target.
                        return false;
                    } else {
                        // Leaving the zone restores the icon's base size and re-centres the remove
                        // window at its resting spot.
                        isOverRemove = false;
                        removeIcon.getLayoutParams().height = removeBaseHeight;
                        removeIcon.getLayoutParams().width = removeBaseWidth;
                        int targetX = (screenSize.x - removeView.getWidth()) / 2;
                        int targetY = (int) (screenSize.y - (removeBaseWidth * 1.5 + getBottomPadding() + AppInfoUtils.dpToPx(50) / 2));
                        removeParams.x = targetX;
                        removeParams.y = targetY;
                        windowManager.updateViewLayout(removeView, removeParams);
                    }
                }

                // normal drag - allow free movement during drag
                lp.x = startLayoutX + dx;
                lp.y = startLayoutY + dy;
                windowManager.updateViewLayout(fabView, lp);
                return false;

            case MotionEvent.ACTION_UP:
                isRemoveVisible = false;
                removeIcon.getLayoutParams().height = removeBaseHeight;
                removeIcon.getLayoutParams().width = removeBaseWidth;

                // Cancels a long press that hasn't fired yet, so a short tap never shows the
                // remove target.
                handler.removeCallbacks(longPressRunnable);
                // A release over the target hides the button, reports failure and stops the
                // service once the slide-out ends.
                if (isOverRemove) {
                    hideRemoveView(true);
                    isOverRemove = false;
                } else {
                    // A tap is a move of under 10 px on each axis; it opens the foreground-app
                    // check only if the finger was down for under 600 ms.
                    boolean isTap = Math.abs(rawX - touchDownX) < 10 && Math.abs(rawY - touchDownY) < 10;
                    if (isTap) {
                        lastTapTime = System.currentTimeMillis();
                        if (lastTapTime - lastTouchDownTime < 600) {
                            showTopAppDialog(false);
                        }
                    }

                    // keep the FAB vertically inside the screen
                    int newY = startLayoutY + (rawY - touchDownY);
                    int barHeight = getBottomPadding();
                    if (newY < 0) newY = 0;
                    else if (newY + (fabView.getHeight() + barHeight) > screenSize.y) {
                        newY = screenSize.y - (fabView.getHeight() + barHeight);
                    }
                    // Not pushed here; the first frame of the snap animation calls
                    // updateViewLayout with this same params object and applies it.
                    lp.y = newY;

                    isOverRemove = false;
                    // snap to nearest horizontal edge with animation
                    snapToEdge(rawX);
                    hideRemoveView(false);
                }
                break;
        }
        return false;
    }

    /**
     * The side is chosen from the finger's X, not the window's x: up to half the screen width
     * docks left, beyond that docks right.
     */
    private void snapToEdge(int touchedRawX) {
        if (touchedRawX <= screenSize.x / 2) {
            isDockedLeft = true;
            snapToLeft(touchedRawX);
        } else {
            isDockedLeft = false;
            snapToRight(touchedRawX);
        }
    }

    private void snapToLeft(int startX) {
        // Animates x from the finger's X to 0 over 300 ms, updating the window on every frame.
        ValueAnimator animator = ValueAnimator.ofFloat(startX, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed) return;
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) fabView.getLayoutParams();
                lp.x = Math.round((Float) animation.getAnimatedValue());
                windowManager.updateViewLayout(fabView, lp);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void snapToRight(int startX) {
        // Animates x from the finger's X to the full screen width over 300 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(startX, screenSize.x);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed) return;
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) fabView.getLayoutParams();
                lp.x = Math.round((Float) animation.getAnimatedValue());
                windowManager.updateViewLayout(fabView, lp);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void showRemoveView() {
        if (isDestroyed) return;
        // Resting spot: centred horizontally, and raised from the bottom by 1.5 icon-widths plus
        // the bottom padding plus half of 50dp.
        int targetX = (screenSize.x - removeView.getWidth()) / 2;
        int targetY = (int) (screenSize.y - (removeBaseWidth * 1.5 + getBottomPadding() + AppInfoUtils.dpToPx(50) / 2));

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) removeView.getLayoutParams();
        lp.x = targetX;
        // Starts just below the bottom edge (allowed by FLAG_LAYOUT_NO_LIMITS), then slides up to
        // the resting spot over 300 ms.
        lp.y = screenSize.y + removeView.getHeight();
        windowManager.updateViewLayout(removeView, lp);
        ValueAnimator animator = ValueAnimator.ofFloat(lp.y, targetY);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed) return;
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) removeView.getLayoutParams();
                lp.y = Math.round((Float) animation.getAnimatedValue());
                windowManager.updateViewLayout(removeView, lp);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    private void hideRemoveView(final boolean notifyResponse) {
        if (isDestroyed) return;
        if (notifyResponse) {
            fabView.setVisibility(View.GONE);
            // The failure response carries screenshot_success_receiver=false;
            // notifyResponseAndFinish sends the same action without that extra.
            Intent intent = new Intent("screenshot_respond_receiver");
            intent.putExtra("screenshot_success_receiver", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) removeView.getLayoutParams();
        windowManager.updateViewLayout(removeView, lp);
        // Slides the remove window from its current y to just below the bottom edge over 500 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(lp.y, screenSize.y + removeView.getHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isDestroyed) return;
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) removeView.getLayoutParams();
                lp.y = Math.round((Float) animation.getAnimatedValue());
                windowManager.updateViewLayout(removeView, lp);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The service stops only after the slide-out has finished, and only on the failure
                // path; a normal release just hides the target.
                if (notifyResponse) {
                    stopService(new Intent(ScreenshotService.this.getApplicationContext(), ScreenshotService.class));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * True when packageName can open link through ACTION_VIEW, or when it appears in the
     * comma-separated topMostApp list. Any exception, such as a null packageName, gives false.
     */
    public boolean isPackageAllowed(Context context, String link, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            // Lists the activities that can open the link with ACTION_VIEW; a match on the
            // foreground package is accepted at once.
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo rInfo : resolveInfos) {
                if (packageName.equals(rInfo.activityInfo.packageName)) {
                    return true;
                }
            }
            if(topMostApp != null) {
                // The trimmed value is written back to the field; trim only strips the ends, so a
                // space after a comma stays part of the next name and that name won't match.
                topMostApp = topMostApp.trim();
                String[] packageNames = topMostApp.split(",");
                for(String pn : packageNames) {
                    if(pn.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Needs usage-access permission; without it the user is sent to the usage access settings
     * screen. With it, the last app that came to the foreground decides between success and a
     * dialog that points back to the required content.
     */
    private void showTopAppDialog(boolean fromReceiver) {
        boolean hasUsagePermissionGranted = hasUsageStatsPermission(getApplicationContext());
        if (hasUsagePermissionGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String topPackageName = "";
                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Looks back 100000 ms (100 s); the loop keeps the last MOVE_TO_FOREGROUND event,
                // so the result is the latest app to come to the front.
                UsageEvents uEvents = usageStatsManager.queryEvents(time - 100000, time);
                UsageEvents.Event lastEvent = new UsageEvents.Event();
                while (uEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    uEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastEvent = event;
                    }
                }
                // If no foreground event is in the window, the method returns without success and
                // without a dialog.
                if (lastEvent.getPackageName() != null && !lastEvent.getPackageName().isEmpty()) {
                    topPackageName = lastEvent.getPackageName();
                } else {
                    return;
                }
                Logger.e("topPackageName:" + topPackageName);
                String installedApp = null;
                if(getApplicationContext() != null) {
                    // allowApp is topMostApp only when that package is installed; the dialog's
                    // button uses it to relaunch that app.
                    if (AppInfoUtils.isAppInstalled(getApplicationContext(), topMostApp))
                        installedApp = topMostApp;
                }
                final String allowApp = installedApp;

                // Success when openedApp is an http(s) link the foreground package can open (or is
                // listed in topMostApp), or when topMostApp names the foreground package exactly.
                if ((URLUtil.isNetworkUrl(openedApp) && isPackageAllowed(getApplicationContext(), openedApp, topPackageName))
                        || (topMostApp != null && topMostApp.equals(topPackageName))) {
                    notifyResponseAndFinish();
                } else {
                    // show dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog);
                    builder.setMessage(R.string.screenshot_error)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The OK button reopens a web link, or else launches the
                                    // installed allowApp unless it is the Play Store package, or
                                    // else opens the store page for openedApp.
                                    if (URLUtil.isNetworkUrl(openedApp)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(openedApp));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        if (allowApp != null && !allowApp.equals("com.android.vending")) {
                                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(allowApp);
                                            if (launchIntent != null) {
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(launchIntent);
                                                return;
                                            }
                                        }
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Reached when allowApp is null, is the Play Store
                                        // package, or has no launch intent.
                                        intent.setData(Uri.parse("market://details?id=" + openedApp));
                                        startActivity(intent);
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.getWindow().setType(AppInfoUtils.getOverlayWindowType());
                    alert.show();
                }
            }
        } else {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * True only on Lollipop or later, when the usage-stats app op is MODE_ALLOWED and a daily
     * stats query actually returns data.
     */
    public static boolean hasUsageStatsPermission(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }

        int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.getPackageName()
        );

        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        // 1000 * 1000 ms is about 16.7 minutes; an empty result counts as no permission, even when
        // the app op is allowed.
        long time = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time
        );
        return stats != null && !stats.isEmpty();
    }

    /**
     * 25dp rounded up to whole pixels; for example, at density 2.75 that is 68.75, which becomes
     * 69 px.
     */
    private int getBottomPadding() {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /**
     * After 1500 ms: shows a toast, clears notification 1, stores both gig links, opens the
     * Offerwall child class on top of its parent stack if there is one, and then stops this
     * service.
     */
    private void showSuccessAndOpen() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScreenshotService.this, R.string.screenshot_success, Toast.LENGTH_SHORT).show();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }
                Class<?> childClass = Offerwall.getChildClass();
                if (childClass != null) {
                    Intent newIntent = new Intent(ScreenshotService.this.getApplicationContext(), childClass);
                    PreferenceStore preferenceStore = new PreferenceStore(ScreenshotService.this.getApplicationContext());
                    preferenceStore.putString("gigs_filter_link", gigFilterLink);
                    preferenceStore.putString("gigs_link", gigLink);
                    newIntent.putExtra("az_screenshot", true);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(ScreenshotService.this.getApplicationContext());
                    taskStackBuilder.addNextIntentWithParentStack(newIntent);
                    taskStackBuilder.startActivities();
                }
                stopService(new Intent(ScreenshotService.this.getApplicationContext(), ScreenshotService.class));
            }
        }, 1500);
    }

    /**
     * Sends the response broadcast without a success extra, then starts the delayed success flow.
     */
    final void notifyResponseAndFinish(){
        Intent intent = new Intent("screenshot_respond_receiver");
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .sendBroadcast(intent);
        showSuccessAndOpen();
    }

}
