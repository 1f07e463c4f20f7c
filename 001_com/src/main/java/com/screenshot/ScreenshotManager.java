package com.screenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.torvito.sdk.R;
import com.torvito.util.AppUtils;
import com.torvito.util.PreferenceStore;

import java.io.File;
import java.util.List;

public class ScreenshotManager {

    private Activity activity;
    private Fragment fragment;
    private Bundle arguments;
    private OnRefreshListener refreshListener;
    private boolean awaitingUsageAccess;

    /**
     * Shared folder for capture files, ending in a slash. findScreenshotFile looks up files here
     * and creates it if absent.
     */
    public static String screenshotDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/Screenshot/";

    public static ScreenshotManager create() {
        return new ScreenshotManager();
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Checks manifest declarations, not runtime grants. Every declared name containing one of the
     * three fragments adds one, so the result is true only when exactly three match. A failed
     * package lookup leaves the count at 0 and returns false.
     */
    public static boolean hasRequiredPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int count = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for (String permission : requestedPermissions) {
                if (permission.contains("PACKAGE_USAGE_STATS")
                        || permission.contains("WRITE_EXTERNAL_STORAGE")
                        || permission.contains("SYSTEM_ALERT_WINDOW")) {
                    count++;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 3 permissions are required
        return count == 3;
    }

    /**
     * True when storage is declared in the manifest, whether or not the user has granted it.
     */
    public static boolean hasStoragePermissionRequested(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for (String permission : requestedPermissions) {
                if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the package name of the provided context for use in an intent.
     *
     * @param context the context.
     * @return the package name, or an empty string.
     */
    public static String getSafePackageName(Context context) {
        if (context == null) {
            return "";
        } else {
            return context.getPackageName();
        }
    }

    /**
     * Picks the overlay type by API level. KitKat and below use TYPE_SYSTEM_ALERT, Oreo and up use
     * TYPE_APPLICATION_OVERLAY, and the levels in between use TYPE_PHONE.
     */
    public static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * These request codes must match the ones passed to startActivityForResult in this class.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        switch (requestCode) {
            // The permission chain restarts only once overlay access is granted. If the user backs
            // out without granting it, the flow stops.
            case 1001: // overlay permission settings
                if (canDrawOverlay(activity)) {
                    requestRequiredPermissions(activity);
                }
                break;
            // The tutorial always continues into the permission chain, whatever its result.
            case 1003: // screenshot tutorial
                requestRequiredPermissions(activity);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, FragmentActivity activity) {
        switch (requestCode) {
            case 1002: // storage permission
                // When storage is denied, nothing further happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (arguments != null && arguments.getString("file_name") != null) {
                        // If a capture for this file name already exists, the listener is
                        // refreshed instead of starting a new capture. refreshListener must be set
                        // for this path.
                        String filePath = findScreenshotFile(arguments.getString("file_name"));
                        if (filePath != null) {
                            refreshListener.onRefresh();
                            break;
                        }
                    }
                    requestRequiredPermissions(activity);
                }
                break;
        }
    }

    /**
     * The usage access screen is opened without a result callback, so access is re-checked here
     * when the screen returns. The flag keeps unrelated resumes from restarting the chain.
     */
    public void onResume(Context context) {
        if (awaitingUsageAccess && hasUsageStatsAccess(context)) {
            awaitingUsageAccess = false;
            requestRequiredPermissions(activity);
        }
    }


    /**
     * Paths: all three declared but any grant missing shows the general dialog. Only storage
     * declared and not granted shows the storage dialog. Anything else captures immediately.
     */
    public void start(Activity activity, Fragment fragment, Bundle arguments) {
        this.activity = activity;
        this.fragment = fragment;
        this.arguments = arguments;
        // Ask for any missing permission before continuing
        if (hasRequiredPermissions(activity.getApplicationContext())) {
            if (!canDrawOverlay(activity) || !hasUsageStatsAccess(activity) || !hasStoragePermission(activity.getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
                builder.setMessage(R.string.screenshot_permission);
                builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestRequiredPermissions(ScreenshotManager.this.activity);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        } else if (hasStoragePermissionRequested(activity.getApplicationContext()) && !hasStoragePermission(activity.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
            builder.setMessage(R.string.screenshot_storage_permission);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestRequiredPermissions(ScreenshotManager.this.activity);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        openAppAndCapture();
    }

    private void openAppAndCapture() {
        PreferenceStore preferenceStore = new PreferenceStore(activity);

        // The tutorial appears at most once. The flag is stored before launching, so cancelling
        // the tutorial will not bring it back. Its result re-enters the chain through code 1003.
        if (hasStoragePermissionRequested(activity.getApplicationContext()) && !hasRequiredPermissions(activity.getApplicationContext()) && !preferenceStore.getBoolean("pref_screenshot_tutorial", false)) {
            preferenceStore.putBoolean("pref_screenshot_tutorial", true);
            Intent intent = new Intent(activity, ScreenshotTutorialActivity.class);
            fragment.startActivityForResult(intent, 1003);
            return; // Show a tutorial before proceed to request permissions
        }
        // Open app
        String openedApp = arguments.getString("opened_app");
        String topMostApp = arguments.getString("top_most_app");
        if (openedApp != null && !openedApp.isEmpty()) {
            // Web addresses open in a browser. Any other value is treated as a package name.
            if (URLUtil.isNetworkUrl(openedApp)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(openedApp));
                fragment.startActivity(intent);
            } else {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(openedApp);
                // An installed app is launched directly, unless the Play Store is the top app. In
                // that case, or when no launch intent exists, its store page opens instead. The
                // Play Store itself is always launched directly.
                if ((intent != null && !topMostApp.equals("com.android.vending")) || openedApp.equals("com.android.vending")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragment.startActivity(intent);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse("market://details?id=" + openedApp));
                    fragment.startActivity(i);
                }
            }
        }
        // Start capturing service
        Intent intent = new Intent(activity, ScreenshotService.class);
        // The service receives every argument passed to start.
        intent.putExtras(arguments);
        activity.startService(intent);
    }

    /**
     * Creates the folder as a side effect. For an id of 42 it looks for screenshot_42.jpg and
     * returns its absolute path, or null if absent.
     */
    public String findScreenshotFile(String fileName) {
        File myDir = new File(screenshotDir);
        myDir.mkdirs();
        File file = new File(myDir, "screenshot_" + fileName + ".jpg");
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Steps run in order: overlay, then usage access, then storage, then capture. Each step leaves
     * the screen and returns, and the matching callback calls this method again. The first two
     * steps apply only when all three permissions are declared.
     */
    private void requestRequiredPermissions(Context context) {
        if (hasRequiredPermissions(context)) {
            if (!canDrawOverlay(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ScreenshotManager.getSafePackageName(context)));
                fragment.startActivityForResult(intent, 1001);
                return;
            }

            if (!hasUsageStatsAccess(context)) {
                awaitingUsageAccess = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                context.startActivity(intent);
                return;
            }
        }
        if (!hasStoragePermission(context)) {
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else {
            openAppAndCapture();
        }
    }

    public static boolean hasStoragePermission(Context context) {
        // Below API 23, a declared permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return (storagePermission == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    private boolean hasUsageStatsAccess(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
            return false;
        }
        // An allowed mode alone is not treated as access. Stats must also come back non-empty.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        } else {
            long currentTime = System.currentTimeMillis();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // The window is 10000 * 100 = 1,000,000 ms, about 16.7 minutes back.
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 10000 * 100, currentTime);
            return stats != null && !stats.isEmpty();
        }
    }

    private boolean canDrawOverlay(final Context context) {
        // If this check fails on newer releases, the app-op and window probes below still run.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                try {
                    // Outside an incoming binder call, Binder.getCallingUid returns this process's
                    // own uid.
                    int result = manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
                    return result == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Probe: adding and removing a zero-size, untouchable view succeeds only if overlays are
        // permitted. Any failure reads as no permission.
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false;
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, getOverlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same count as hasRequiredPermissions, returning false outright when the package cannot be
     * found.
     */
    public static boolean hasAllDeclaredPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int count = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for (String permission : requestedPermissions) {
                if (permission.contains("PACKAGE_USAGE_STATS")
                        || permission.contains("SYSTEM_ALERT_WINDOW")
                        || permission.contains("WRITE_EXTERNAL_STORAGE")) {
                    count++;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // 3 permissions are required
        if (count != 3) {
            return false;
        }
        return true;
    }

    public static boolean canUseScreenshots(Context context) {
        // API 21 is the lowest level where usage stats exist, which hasUsageStatsAccess requires.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (hasRequiredPermissions(context) || hasStoragePermissionRequested(context));
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
