/*
 * Runs a draggable floating button and a hidden drop target as overlay windows while a screenshot
 * task is under way. onCreate adds both windows only when ScreenshotManager reports the needed
 * permissions. onStartCommand copies the intent extras (file name, links, expected app) into
 * fields, and may post a notification that reopens ScreenshotActivity. Touch events on the button
 * handle dragging, a long-press timer that reveals the drop target, edge snapping, and a tap that
 * calls openTopApp. ScreenshotActivity reports back through onScreenshotSaved, which cancels the
 * notification, stores the links, opens the offerwall child screen and stops the service.
 */
package com.screenshot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.util.AppUtils;
import com.torvito.util.PreferenceStore;
import com.torvito.sdk.video.utils.ResourcesUtil;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Serves as the touch listener for the button window and as ScreenshotActivity's callback target.
 * onCreate stores this instance in the static sCallback field.
 */
public class ScreenshotService extends Service implements View.OnTouchListener,
        ScreenshotActivity.ScreenshotCallback {
    
    /*
    Touch state used to detect taps, long presses and the remove zone.
     */
    long touchDownTime = 0;
    /**
     * Set only when a release moves less than 10 px. It is then compared with touchDownTime
     * against the 600 ms tap limit.
     */
    long lastTouchUpTime = 0;
    /**
     * Set by longPressRunnable and cleared on ACTION_UP. The remove-zone test in ACTION_MOVE runs
     * only while it is true.
     */
    boolean longPressed = false;
    /**
     * True while the finger is inside the remove zone. ACTION_UP then dismisses the target and
     * stops the service instead of snapping the button to an edge.
     */
    boolean inRemoveZone = false;
    /**
     * Captured from removeImage's layout params on every ACTION_DOWN, while the icon is still at
     * its normal size. It is the baseline used to restore the icon after the 1.5x hover
     * enlargement.
     */
    int removeIconWidth = 0;
    int removeIconHeight = 0;
    /**
     * The no-argument Handler binds to the looper of the creating thread, so longPressRunnable
     * runs on the same thread that delivers touch events.
     */
    Handler handler = new Handler();
    /**
     * Posted 500 ms after ACTION_DOWN and removed on ACTION_UP, so it runs only when the finger is
     * held for at least 500 ms.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            // Made visible before showRemoveView, which first parks the view just below the screen
            // and then slides it up.
            removeView.setVisibility(View.VISIBLE);
            showRemoveView();
        }
    };

    /**
     * Hosts both overlay windows. Every position change goes through updateViewLayout on it.
     */
    private WindowManager windowManager;
    
    /*
The root view of the FAB.
*/
    private View fabView;
    /*
    Layout parameters for fabView.
     */
    private WindowManager.LayoutParams fabParams;
    /**
     * FLAG_LAYOUT_NO_LIMITS lets y go past the bottom of the screen, so the drop target can be
     * parked off screen and animated in and out.
     */
    private WindowManager.LayoutParams removeParams;
    /*
    Record the original positions of the FAB view and the initial touch positions so that the FAB
    view can move with the user's finger along with the movement of the user's touch.
     */
    private int touchStartX;
    /**
     * touchStart values are raw screen coordinates of the finger. fabStart values are the window's
     * x and y at ACTION_DOWN. Moves add the finger delta to the window start.
     */
    private int touchStartY;
    private int fabStartX;
    private int fabStartY;
    /**
     * Filled once in onCreate from the default display. It is the bounds for the remove zone, the
     * clamping and the snap decision.
     */
    private Point screenSize = new Point();
    /**
     * Records which edge snapToSide chose last.
     */
    private boolean onLeftSide = true;
    private View removeView;
    private ImageView removeImage;
    /**
     * Forwarded as the "file_name" extra whenever ScreenshotActivity is started.
     */
    private String fileName;
    /**
     * Written to PreferenceStore under "gigs_link" in onScreenshotSaved.
     */
    private String gigLink;
    /**
     * Expected package, compared exactly with the most recently used package. isBrowserApp also
     * trims it in place and splits it on commas.
     */
    private String topMostApp;
    /**
     * Either a network URL, which selects the browser check and is opened on the dialog's OK, or a
     * package name, which is used to build a market link.
     */
    private String openedApp;
    private String gigFilterLink;
    /**
     * Set in onDestroy. Animation callbacks check it so they stop updating windows that have been
     * removed.
     */
    private boolean destroyed;
    /**
     * True only after both windows have been added. It gates their removal in onDestroy.
     */
    private boolean viewsAdded;

    /**
     * The service is started, never bound, so it returns no binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before anything else, because onStartCommand reads the notification text
        // through ResourcesUtil.
        ResourcesUtil.init(getApplicationContext());
        // Any later instance overwrites this static reference, so ScreenshotActivity calls back
        // the most recently created service.
        ScreenshotActivity.sCallback = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without the permissions, no window is added and viewsAdded stays false. Touch handling
        // and window removal then never run, but onStartCommand can still post the permission
        // notification.
        if (ScreenshotManager.hasRequiredPermissions(getApplicationContext())) {
            // Screen size is read only here. All later layout maths depends on it.
            windowManager.getDefaultDisplay().getSize(screenSize);
            
            //Set the root view of the FAB from the layout xml.
            fabView = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);
            
            //Initialize layout parameters for fabView.
            fabParams = new WindowManager.LayoutParams(AppUtils.toPixels(52), AppUtils.toPixels(52),
                    ScreenshotManager.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // TOP|START makes x and y offsets from the top-left corner, which every position
            // calculation in this class assumes.
            fabParams.gravity = Gravity.TOP | Gravity.START;
            
            //Set the default position to bottom right of the screen.
            fabParams.x = screenSize.x - AppUtils
                    .toPixels(32) - AppUtils.toPixels(30);
            fabParams.y = screenSize.y - AppUtils
                    .toPixels(32) - AppUtils.toPixels(50);
            //Add the root view of the FAB to window manager to make it visible to the user.
            windowManager.addView(fabView, fabParams);
            //Register a listener to receive touch events from the FAB.
            fabView.setOnTouchListener(this);
            
            
            //Set the root view of the Remove View from the layout xml.
            removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);
    /*
    Initialize layout parameters for removeView.
     */
            removeParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    ScreenshotManager.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // The same top-left origin as the button, so the two windows share one coordinate
            // system.
            removeParams.gravity = Gravity.TOP | Gravity.START;
            //Make the remove view invisible at start
            removeView.setVisibility(View.GONE);
            // Only this inner icon is resized for the hover state. The remove window itself keeps
            // WRAP_CONTENT.
            removeImage = removeView.findViewById(R.id.btn_remove_floating_view);
            //Add the root view of the remove button to window manager to make it visible to the user.
            windowManager.addView(removeView, removeParams);
            // Set only after both addView calls, so onDestroy never removes a window that was not
            // added.
            viewsAdded = true;
        }
        
    }

    /**
     * Each start may update the stored extras. The returned flag keeps the system from restarting
     * the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An extra overwrites its field only when the key is present, so a later start keeps
        // earlier values for any missing keys.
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
        
        
        // The notification is posted only when storage permission was already requested but the
        // required permissions are still not all granted.
        if (ScreenshotManager.hasStoragePermissionRequested(getApplicationContext()) && !ScreenshotManager.hasRequiredPermissions(getApplicationContext())) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                    .NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel;
            String CHANNEL_ID ="screenshot_channel_1";
            String CHANNEL_NAME = "Screenshot Notifications";
            String CHANNEL_DESCRIPTION = "Screenshot related app/browser to prevent spam";
            int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

            // Channels exist only from Android O. On older versions the builder ignores the
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        notificationImportance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{500});
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // CLEAR_TOP together with NEW_TASK reuses an existing ScreenshotActivity instead of
            // stacking a second one.
            Intent launchIntent = new Intent(this, ScreenshotActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("file_name", fileName);
            // Triggers the storage-permission request right away, in addition to posting the
            // notification that can reopen ScreenshotActivity.
            ScreenshotActivity.requestStoragePermission(this);
            // FLAG_ONE_SHOT makes the PendingIntent usable once; Android 12 needs it immutable for
            // hosts that target it. Request code 0 means each new notification reuses the same slot.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent
                    .FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // The channel id must match the channel created above for the notification to show on
            // Android O and later.
            NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID);

            b.setAutoCancel(true)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.az_small_icon)
                    .setTicker("AZ Screenshot")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentTitle(ResourcesUtil.getString(R.string
                            .screenshot_notification_title))
                    .setContentText(ResourcesUtil.getString(R.string
                            .screenshot_notification_content))
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary))
                    .setContentIntent(pendingIntent)
                    .setContentInfo("Info");
            // Id 1 is the same id that onScreenshotSaved cancels.
            if (notificationManager != null)
                notificationManager.notify(1, b.build());
        }
        // START_NOT_STICKY: the service is not recreated after its process is killed until it is
        // started again.
        return START_NOT_STICKY;
    }

    /**
     * Removes the overlay windows only if onCreate added them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewsAdded) {
            windowManager.removeView(fabView);
            windowManager.removeView(removeView);
            viewsAdded = false;
            // Set here, so any slide animation still running skips its window updates from now on.
            destroyed = true;
        }
    }

    /*
Detect the touches on the FAB button by attaching OnTouchListener to fabView.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //get the latest layout parameter of the FAB view.
        WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) fabView
                .getLayoutParams();
        //device screen's X,Y position in pixels.
        int touchX = (int) event.getRawX();
        // Raw coordinates are screen-based, so they stay stable while the window itself moves
        // under the finger.
        int touchY = (int) event.getRawY();
        // Every branch ends by returning false, so the event is never consumed here.
        switch (event.getAction()) {
        //handle the initial touch on the FAB
            case MotionEvent.ACTION_DOWN: {
                // Start time for the 600 ms tap limit checked on ACTION_UP.
                touchDownTime = System.currentTimeMillis();
                // Starts the long-press timer. ACTION_UP cancels it.
                handler.postDelayed(longPressRunnable, 500);
                // Saves the icon's current size as the baseline for the zone enlargement and the
                // later restore.
                removeIconWidth = removeImage.getLayoutParams().width;
                removeIconHeight = removeImage.getLayoutParams().height;
                touchStartX = touchX;
                touchStartY = touchY;
                fabStartX = currentParams.x;
                fabStartY = currentParams.y;
                // Saves where the finger and the window started, so later moves can be applied as
                // deltas.
                return false;
            }
            // handle the FAB moved by the user and remove button if visible.
            case MotionEvent.ACTION_MOVE: {
                //Update the X and Y positions of the FAB based on initial touched position and current moved position.
                int touchDiffX = touchX - touchStartX;
                // Example: touch down at (500,800) with the window at (400,700), then moving to
                // (540,760) gives a target of (440,660).
                int touchDiffY = touchY - touchStartY;
                int targetX = fabStartX + touchDiffX;
                int targetY = fabStartY + touchDiffY;
                if (longPressed) {
                    // The zone spans three icon widths either side of the screen centre and the
                    // bottom three icon heights. Example: a 1080x1920 screen with a 60x60 icon
                    // accepts x from 360 to 720 and y of 1740 or more.
                    int startRemoveZoneX = (screenSize.x / 2) - (int) (removeIconWidth * 3.0);
                    int endRemoveZoneX = (screenSize.x / 2) + (int) (removeIconWidth * 3.0);
                    int startRemoveZoneY = screenSize.y - (int) (removeIconHeight * 3.0);
                    if (touchX >= startRemoveZoneX && touchX <= endRemoveZoneX && touchY >= startRemoveZoneY) {
                        inRemoveZone = true;
                        // Centres the 1.5x icon horizontally. With a 60 px icon on a 1080 px
                        // screen: (1080 - 90) / 2 = 495.
                        int targetRemoveX = (int) ((screenSize.x - removeIconHeight * 1.5) / 2);
                        // Same vertical formula as in the else branch below and in showRemoveView. Changing
                        // only one of them makes the remove view jump between states.
                        int targetRemoveY = (int) (screenSize.y - (removeIconWidth * 1.5 + getBottomOffset() + AppUtils.toPixels(50) / 2));
                        // Enlarges the icon only while it is still at baseline size, so repeated
                        // moves inside the zone do not grow it again.
                        if (removeImage.getLayoutParams().height == removeIconHeight) {
                            removeImage.getLayoutParams().height = (int) (removeIconHeight * 1.5);
                            removeImage.getLayoutParams().width = (int) (removeIconWidth * 1.5);
                            removeParams.x = targetRemoveX;
                            removeParams.y = targetRemoveY;
                            windowManager.updateViewLayout(removeView, removeParams);
                        }
                        // Centres the button over the drop target by offsetting it by half the
                        // size difference between the two windows.
                        currentParams.x = targetRemoveX + Math.abs(removeView.getWidth() - fabView.getWidth()) / 2;
                        currentParams.y = targetRemoveY + Math.abs(removeView.getHeight() - fabView.getHeight()) / 2;
                        windowManager.updateViewLayout(fabView, currentParams);
                        // Exits before the finger-following update below, so the button stays
                        // locked onto the target while inside the zone.
                        break;
                    } else {
                        // On leaving the zone, the icon returns to its baseline size and the
                        // target is re-centred at its resting height.
                        inRemoveZone = false;
                        removeImage.getLayoutParams().height = removeIconHeight;
                        removeImage.getLayoutParams().width = removeIconWidth;
                        // Uses the measured view width, unlike targetRemoveX above, which uses the icon size.
                        removeParams.x = (screenSize.x - removeView.getWidth()) / 2;
                        removeParams.y = (int) (screenSize.y - (removeIconWidth * 1.5 + getBottomOffset() + AppUtils.toPixels(50) / 2));
                        windowManager.updateViewLayout(removeView, removeParams);
                    }
                }
                // Outside the zone, or before a long press, the button follows the finger by the
                // accumulated delta.
                currentParams.x = targetX;
                currentParams.y = targetY;
                windowManager.updateViewLayout(fabView, currentParams);
                break;
                
            }
            // Release: it resets the long-press state, then either removes the button or treats
            // the touch as a tap or drag and snaps to an edge.
            case MotionEvent.ACTION_UP: {
                longPressed = false;
                removeImage.getLayoutParams().height = removeIconHeight;
                removeImage.getLayoutParams().width = removeIconWidth;
                // Cancelling here means a touch shorter than 500 ms never shows the drop target.
                handler.removeCallbacks(longPressRunnable);
                // A release inside the zone hides the button and stops the service once the
                // slide-down ends. No snapping happens.
                if (inRemoveZone) {
                    dismissRemoveView(true);
                    inRemoveZone = false;
                    break;
                }
                //Update the X and Y positions of the FAB based on initial touched position and current touched position.
                int touchDiffX = touchX - touchStartX;
                int touchDiffY = touchY - touchStartY;
                //Only treat it as a tap if the finger moved less than 10 pixels.
                if (Math.abs(touchDiffX) < 10 && Math.abs
                        (touchDiffY) < 10) {
                    //A tap also has to be released within 600ms of touching down.
                    lastTouchUpTime = System.currentTimeMillis();
                    // Example: a release 450 ms after touch down that moved 5 px counts as a tap.
                    // The same release after 700 ms does not.
                    if ((lastTouchUpTime - touchDownTime) < 600) {
                        openTopApp();
                    }
                }
                // Clamps y to the range 0 to screen height minus button height minus bottom
                // offset. Example: 1920, 104 and 66 limit a target of 1800 to 1750.
                int targetY = fabStartY + touchDiffY;
                int bottomMargin = getBottomOffset();
                if (targetY < 0)
                    targetY = 0;
                else if (targetY + (fabView
                        .getHeight() + bottomMargin) > screenSize.y)
                    targetY = screenSize.y - (fabView
                            .getHeight() + bottomMargin);
                // Only the params object is changed here. The clamped y takes effect with the
                // updateViewLayout calls that the snap animation makes on the same object.
                currentParams.y = targetY;
                inRemoveZone = false;
                // Snapping uses the finger's raw x at release, not the window's x.
                snapToSide(touchX);
                // Slides the drop target away even if it was never shown, so it always ends parked
                // below the screen.
                dismissRemoveView(false);
                break;
            }
            default:
                break;
        }
        return false;
    }

/*
Slide the FAB button to the left edge of the screen.
 */

    private void slideToLeft(int currentX) {
        // Animates x from the given start to 0 over 300 ms, writing each frame into the button's
        // current layout params.
        final ValueAnimator slideLeftAnimator = ValueAnimator.ofFloat
                (currentX, 0);
        slideLeftAnimator.addUpdateListener(new ValueAnimator
                .AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stops updating once onDestroy has removed the windows, because the animator can
                // still be running.
                if (!destroyed) {
                    WindowManager.LayoutParams layoutParams =
                            (WindowManager
                                    .LayoutParams) fabView.getLayoutParams();
                    
                    layoutParams.x = Math.round((float) animation.getAnimatedValue
                            ());
                    
                    windowManager.updateViewLayout(fabView, layoutParams);
                }
            }
        });
        // The animator is not stored, so it cannot be cancelled. The destroyed check inside the
        // update listener is what stops its updates.
        slideLeftAnimator.setDuration(300);
        slideLeftAnimator.start();
    }


/*
Slide the FAB button to the right side of the screen overlapping the edge.
 */

    private void slideToRight(int currentX) {
        // Ends at the full screen width. With top-left gravity, that puts the button's left edge
        // at the right edge of the screen.
        final ValueAnimator slideRightAnimator = ValueAnimator
                .ofFloat(currentX, screenSize.x);
        slideRightAnimator.addUpdateListener(new ValueAnimator
                .AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!destroyed) {
                    WindowManager.LayoutParams layoutParams =
                            (WindowManager
                                    .LayoutParams) fabView.getLayoutParams();
                    layoutParams.x = Math.round((float) animation.getAnimatedValue
                            ());
                    windowManager.updateViewLayout(fabView, layoutParams);
                }
            }
        });
        slideRightAnimator.setDuration(300);
        slideRightAnimator.start();
    }

/*
Depending on the finger release point, slide the FAB button to the supported side edge.
 */

    private void snapToSide(final int currentX) {
        // Example on a 1080 px screen: a release at x = 600 goes right. A release at exactly 540
        // goes left, because the comparison is strict.
        if (currentX > screenSize.x / 2) {
            onLeftSide = false;
            slideToRight(currentX);
        } else {
            onLeftSide = true;
            slideToLeft(currentX);
        }
    }


/*
Slide the remove button up from below the screen.
 */

    private void showRemoveView() {
        // Skipped after destroy, because the remove window would no longer be attached.
        if (!destroyed) {
            final int targetX = (screenSize.x - removeView.getWidth()) / 2;
            // Resting height. Example: screen 1920, icon width 60, bottom offset 50 and
            // toPixels(50) = 100 give 1920 - (90 + 50 + 50) = 1730. The toPixels(50)/2 integer
            // division happens first.
            final int targetY = (int) (screenSize.y - (removeIconWidth * 1.5 + getBottomOffset() +
                            AppUtils.toPixels(50) / 2));
            WindowManager.LayoutParams removeViewLayoutParams = (WindowManager
                    .LayoutParams) removeView.getLayoutParams();
            removeViewLayoutParams.x = targetX;
            // Parks the view one view height below the bottom edge, so the slide-up starts off
            // screen.
            removeViewLayoutParams.y = screenSize.y + removeView.getHeight();
            windowManager.updateViewLayout(removeView, removeViewLayoutParams);
            final ValueAnimator slideUpAnimator = ValueAnimator
                    .ofFloat(removeViewLayoutParams.y, targetY);
            slideUpAnimator.addUpdateListener(new ValueAnimator
                    .AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!destroyed) {
                        WindowManager.LayoutParams layoutParams =
                                (WindowManager
                                        .LayoutParams) removeView
                                .getLayoutParams();
                        layoutParams.y = Math.round((float) animation.getAnimatedValue
                                ());
                        windowManager.updateViewLayout(removeView,
                                layoutParams);
                    }
                }
            });
            slideUpAnimator.setDuration(300);
            slideUpAnimator.start();
        }
    }

/*
Slide the remove button back below the screen. If hideFABBeforeRemove is set, the FAB is hidden
and the service is stopped when the animation ends.
 */

    private void dismissRemoveView(final boolean hideFABBeforeRemove) {
        // hideFABBeforeRemove is true only for a release inside the remove zone.
        if (!destroyed) {
            if (hideFABBeforeRemove) {
                // Hides the button right away, so it disappears before the 500 ms slide ends.
                fabView.setVisibility(View.GONE);
            }
            WindowManager.LayoutParams removeViewLayoutParams = (WindowManager
                    .LayoutParams) removeView.getLayoutParams();
            windowManager.updateViewLayout(removeView, removeViewLayoutParams);
            // Slides from the current y to one view height below the screen, which is the same
            // parking spot that showRemoveView starts from.
            final ValueAnimator slideDownAnimator = ValueAnimator
                    .ofFloat(removeViewLayoutParams.y, screenSize.y + removeView
                            .
                                    getHeight());
            slideDownAnimator.addUpdateListener(new ValueAnimator
                    .AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!destroyed) {
                        WindowManager.LayoutParams layoutParams =
                                (WindowManager
                                        .LayoutParams) removeView
                                .getLayoutParams();
                        layoutParams.y = Math.round((float) animation.getAnimatedValue
                                ());
                        windowManager.updateViewLayout(removeView,
                                layoutParams);
                    }
                }
            });
            slideDownAnimator.addListener(new Animator
                    .AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
            
                }
        
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The service stops itself only on this path. The resulting onDestroy removes
                    // both windows.
                    if (hideFABBeforeRemove) {
                        stopService(new Intent(getApplicationContext(), ScreenshotService.class));
                    }
                }
        
                @Override
                public void onAnimationCancel(Animator animation) {
            
                }
        
                @Override
                public void onAnimationRepeat(Animator animation) {
            
                }
            });
            // Slides down in 500 ms, slower than the 300 ms slide-up.
            slideDownAnimator.setDuration(500);
            slideDownAnimator.start();
        }
    }

    private void openTopApp() {
        // Without usage access, a tap opens the usage-access settings screen instead.
        if (hasUsageAccess(getApplicationContext())) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String topPackageName;
                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Looks back 100 seconds (1000 * 100 ms). If no stats are found, or only "android"
                // entries, the tap does nothing.
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 100, time);
                if (stats != null && !stats.isEmpty()) {
                    // Keyed by last-used time, so lastKey is the most recently used package.
                    // Packages with equal times overwrite one another, and the later one in the
                    // list wins.
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                    for (UsageStats usageStats : stats) {
                        if (!usageStats.getPackageName().equals("android"))
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!mySortedMap.isEmpty()) {
                        topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    } else {
                        return;
                    }
                } else {
                    return;
                }

        /*
        * Package name of the allowed app, if it is installed on the user's device.
        * */
                String userDevicePackageName = null;

                // Stays null unless topMostApp is installed. The dialog then falls back to the
                // market link.
                if (getApplicationContext() != null && AppUtils.isInstalled(getApplicationContext(), topMostApp)) {
                    userDevicePackageName = topMostApp;
                }
                // Opens ScreenshotActivity when openedApp is a web URL and the top package handles
                // web links or is listed, or when the top package equals topMostApp exactly. If
                // openedApp is a URL, isBrowserApp runs first and trims topMostApp before the
                // exact comparison.
                if ((URLUtil.isNetworkUrl(openedApp) && isBrowserApp(getApplicationContext(), openedApp, topPackageName))
                        || (topMostApp != null && topPackageName != null && topMostApp.equals(topPackageName))) {

                    Intent intent = new Intent(this, ScreenshotActivity.class);
                    intent.putExtra("file_name", fileName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ScreenshotActivity.requestStoragePermission(this);
                    startActivity(intent);
                } else {
                    // Built from the application context, so it has no activity window: the overlay
                    // window type must be set before show().
                    AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(),
                            R.style.Theme_AppCompat_Light_Dialog);
                    // Otherwise a system-overlay dialog shows the error. Its OK button opens the
                    // expected destination.
                    builder.setMessage(R.string.screenshot_error);
                    // A final copy, so the anonymous click listener can capture it.
                    final String installedPackageName = userDevicePackageName;
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For a URL, OK opens it with ACTION_VIEW. The NEW_TASK flag is needed
                            // because the start comes from a service.
                            if (URLUtil.isNetworkUrl(openedApp)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(openedApp));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // The installed app is launched directly unless it is the excluded
                                // package or has no launch intent. In both of those cases it falls
                                // through to the market link.
                                if (installedPackageName != null && !installedPackageName.equals("com.android.vending")) {
                                    Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(installedPackageName);
                                    if (intent != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        return;
                                    }
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("market://details?id=" + openedApp));
                                startActivity(intent);
                            }
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.getWindow().setType(ScreenshotManager.getOverlayWindowType());
                    alert.show();
            
                }
            }
        } else {
            // NEW_TASK is needed to start an activity from a service context.
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Returns 25 dp in pixels, rounded up. Example: density 2.625 gives 65.625, which becomes 66.
     */
    private int getBottomOffset() {
        return (int) Math.ceil(25 *
                getApplicationContext().getResources()
                        .getDisplayMetrics().density);
    }
    
    /**
     * Access counts only when the app-op is MODE_ALLOWED and a daily query over the last 1,000,000
     * ms returns at least one entry.
     */
    public static boolean hasUsageAccess(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) //PACKAGE_USAGE_STATS is API level 21
            return false;
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
        // A missing AppOpsManager is treated as no access.
        if (appOpsManager == null)
            return false;
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os
                        .Process
                        .myUid(),
                context.getPackageName());

        // Any mode other than allowed, including default, returns false.
        if (mode != AppOpsManager.MODE_ALLOWED)
            return false;

        long time = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
        // An empty result is treated as no access, even when the app-op is allowed.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        if (stats == null || stats.isEmpty())
            return false;
        return true;
    }
    
    /**
     * Called by ScreenshotActivity through sCallback after the capture is saved.
     */
    @Override
    public void onScreenshotSaved(String filepath) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Id 1 matches the permission notification posted in onStartCommand.
            notificationManager.cancel(1);
        }
        // If no child class is set, no screen opens, but the service still stops below.
        Class cls = Offerwall.getChildClass();
        if (cls != null) {
            Intent gigIntent = new Intent(this, cls);
            PreferenceStore preferenceStore = new PreferenceStore(this);
            // The links are stored before the launch, so the opened screen can read them from
            // preferences.
            preferenceStore.putString("gigs_filter_link", gigFilterLink);
            preferenceStore.putString("gigs_link", gigLink);
            gigIntent.putExtra("az_screenshot", true);
            gigIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // addNextIntentWithParentStack also starts the declared parent activities, so Back
            // leads to them.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(gigIntent);
            stackBuilder.startActivities();
        }
        // Stopping triggers onDestroy, which removes the overlay windows.
        Intent stopServiceIntent = new Intent(this, ScreenshotService.class);
        stopService(stopServiceIntent);
    }

    /*
    Returns true if the package can open web links, or is listed in the comma-separated topMostApp.
     */
    public boolean isBrowserApp(Context context, String url, String packageName) {
        // Any exception, such as a null packageName, results in false.
        try {
            // A fixed web URL is resolved only to list the activities that can open web links.
            final String testUrl = "https://www.google.com";
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(testUrl));
            final List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Matches against the package of every default handler for the test URL.
            for (ResolveInfo info : infos) {
                if (packageName.equals(info.activityInfo.packageName))
                    return true;
            }
            if (topMostApp != null) {
                // Overwrites the field with its trimmed value, which also changes the later exact
                // comparison in openTopApp.
                topMostApp = topMostApp.trim();
                String[] allowedPackages = topMostApp.split(",");
                for (String s : allowedPackages) {
                    if (s.equals(packageName))
                        return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
