/*
 * Static helpers for the offer wall, mostly thin wrappers over Utils and Android system services:
 * query parsing, network, VPN and debug checks, a snackbar, opening the help page, and package
 * lookups. The class holds no state of its own; getVpnStatus depends on the context that
 * ResourcesUtil holds.
 */
package com.torvito.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.support.design.widget.Snackbar;

import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.Utils;

import java.util.HashMap;

public class AppUtils {

    public static HashMap<String, String> parseQuery(String query) {
        return Utils.queryToHashMap(query);
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context returns false without calling Utils.
        return context != null && Utils.isOnline(context);
    }

    /**
     * Police mode is passed over only in the SDK's own debug build, and only for a debuggable app.
     */
    public static boolean isPoliceBypassed(Context context) {
        // All three must hold; a null context gives false even in a debug build.
        return App.getIsDebug() && context != null && Utils.isDebug(context);
    }

    /**
     * "vpn" when the active network runs through a VPN, otherwise "none". It reads the network of
     * the context given to ResourcesUtil.init, and gives "none" before that.
     */
    public static String getVpnStatus() {
        Context context = ResourcesUtil.getContext();
        // getActiveNetwork needs API 23, so older devices always get "none".
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm != null ? cm.getActiveNetwork() : null;
            NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "vpn";
            }
        }
        return "none";
    }

    public static void showSnackBar(String message, Activity activity) {
        // Anchored to the activity's content view, so the activity must be non-null and have its
        // content set.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Support is the wall's help page.
     */
    public static void openSupport(Context context) {
        Intent intent = new Intent(context, SubActivity.class);
        intent.putExtra(SubActivity.TYPE, SubActivity.HELP_PAGE);
        // The boolean extra is true only when getVpnStatus returns "vpn".
        intent.putExtra("vpn", getVpnStatus().equals("vpn"));
        // Starting an activity from a non-Activity context requires NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static int toPixels(int dp) {
        return Utils.dpToPx(dp);
    }

    public static boolean isInstalled(Context context, String packageName) {
        // A null name returns false without asking the PackageManager.
        if (packageName == null) {
            return false;
        }
        try {
            // Flags 0 fetch only the basic record; the call is used just to check whether the
            // package exists, and NameNotFoundException means it is not found.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
