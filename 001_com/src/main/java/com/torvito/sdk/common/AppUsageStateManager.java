/*
 * Reports whether the app may read usage statistics and how long a given package has been in the
 * foreground since it was installed. The context and preference store are static, so every
 * instance and the static methods share them, and each new instance replaces the stored context. A
 * stored "is_activity_found" flag, set false by openAppUsagePermission when the usage-access
 * settings screen cannot be opened, turns the usage checks off. The permission check then reports
 * true and getAppUsageTime returns 0. Only the constructor obtains the UsageStatsManager, so
 * getAppUsageTime needs an instance.
 */
package com.torvito.sdk.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.torvito.util.PreferenceStore;
import com.torvito.util.AppUtils;

import java.util.HashMap;
import java.util.List;

public class AppUsageStateManager {

    private static Context mContext;
    private UsageStatsManager mUsageStatsManager;
    private static PreferenceStore mSharedPref;
    private HashMap<String, UsageStats> mFinalList;
    private static final String IS_ACTIVITY_FOUND = "is_activity_found";
    private static AlertDialog mGigsPermissionDialog = null;

    @SuppressLint("WrongConstant")
    public AppUsageStateManager(Context context) {
        mContext = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        // The store is created once and then shared, so later instances keep the first store even
        // when they are given another context.
        if (mSharedPref == null && mContext != null) {
            mSharedPref = new PreferenceStore(mContext);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean checkAppUsagePermission(Context context) {
        AppOpsManager appOpsManager;
        int mode;
        boolean granted = true;

        if (context != null) {
            if (mSharedPref == null) {
                mSharedPref = new PreferenceStore(context);
            }

            if (!isAllowedGigsAppUsage()) {
                return granted;
            }

            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());

            if ((mode != AppOpsManager.MODE_ALLOWED)) {
                granted = false;
            }
        }

        return granted;
    }

    /**
     * mSharedPref must already be set, and every caller creates it first. A flag that was never
     * stored counts as true.
     */
    private static boolean isAllowedGigsAppUsage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSharedPref.getBoolean(IS_ACTIVITY_FOUND, true)) {
            return true;
        }
        return false;
    }

    /**
     * Opens the usage-access settings in a new task, because the context need not be an activity.
     * If no activity handles the intent or the launch is refused, the flag is stored false, and
     * nothing here sets it back to true.
     */
    public static void openAppUsagePermission(Context context){
        try {
            Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            if (context != null) {
                if (mSharedPref == null) {
                    mSharedPref = new PreferenceStore(context);
                }

                mSharedPref.putBoolean(IS_ACTIVITY_FOUND, false);
            }
        } catch (SecurityException e) {
            if (context != null) {
                if (mSharedPref == null) {
                    mSharedPref = new PreferenceStore(context);
                }

                mSharedPref.putBoolean(IS_ACTIVITY_FOUND, false);
            }
        }
    }

    /**
     * Returns true when any requested permission of the package from AppUtils.getPackageName
     * contains "PACKAGE_USAGE_STATS" in its name. Returns false when that package is not found.
     */
    private static boolean checkPermissionAdded(Context context) {
        PackageInfo pkgInfo;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        String[] requestedPermissions = pkgInfo.requestedPermissions;
        for (String str : requestedPermissions) {
            if (str.contains("PACKAGE_USAGE_STATS")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isUsagePermissionExist(Context context) {
        return checkPermissionAdded(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns firstInstallTime in milliseconds, or 0 when the package is not installed;
     * getAppUsageTime treats 0 as "no usage".
     */
    public long getAppInstalledTime(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getAppUsageTime(String pkg) {
        long timeInForeground = 0;

        if (mUsageStatsManager != null && mContext != null && isAllowedGigsAppUsage()) {
            if (AppUsageStateManager.checkAppUsagePermission(mContext)) {
                long appInstallTime = getAppInstalledTime(mContext, pkg);

                if (appInstallTime > 0) {
                    List<UsageStats> queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                            appInstallTime, System.currentTimeMillis());
                    for (UsageStats stats : queryUsageStats) {
                        // Every matching bucket adds to the total: 3600000 and 1200000 ms give 4800000.
                        if (stats.getPackageName().equals(pkg) && stats.getLastTimeUsed() > appInstallTime) {
                            timeInForeground += stats.getTotalTimeInForeground();
                        }
                    }
                }
            }
        }

        return timeInForeground;
    }
}
