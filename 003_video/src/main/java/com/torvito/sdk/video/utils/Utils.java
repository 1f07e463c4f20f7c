/*
 * Static helpers for connectivity, UTF-8 query strings, the app's package details, MCrypt
 * encryption to hex, dp conversion and opening a link in another app.
 */
package com.torvito.sdk.video.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.torvito.sdk.video.core.MCrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    private static final String CHARSET = "UTF-8";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Any connected network counts here, unlike NetworkUtil.isConnectedFast, which also weighs
        // the network type.
        return info != null && info.isConnected();
    }

    /**
     * "a=1&b=x%20y" gives {a=1, b=x y}. A pair without "=" gets an empty value; a null or empty
     * query gives an empty map.
     */
    public static HashMap<String, String> queryToHashMap(String query) {
        HashMap<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        // Empty segments, as in "a=1&&b=2", are skipped, and a repeated key keeps the value that
        // comes last.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps any further "=" in the value, so "t=a=b" gives key t and value
            // "a=b".
            String[] parts = pair.split("=", 2);
            map.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        return map;
    }

    /**
     * The reverse of queryToHashMap, with no leading "?". A null value is sent as an empty string.
     */
    public static String hashMapToQuery(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            // URLEncoder writes a space as "+", so {b="x y"} becomes "b=x+y", which queryToHashMap
            // decodes back to "x y". Entries follow the map's iteration order, which a HashMap
            // does not fix.
            builder.append(encode(entry.getKey())).append("=")
                    .append(encode(entry.getValue() != null ? entry.getValue() : ""));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException, and the
     * raw text is kept instead of failing the whole parse.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, CHARSET);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package lookup fails.
            return "";
        }
    }

    public static boolean isDebug(Context context) {
        // FLAG_DEBUGGABLE reflects the build's debuggable attribute, not whether a debugger is
        // attached.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Hex of MCrypt's AES encryption of the text; null when it cannot be encrypted, e.g. when empty.
     */
    public static String javaEncrypt(String text) {
        try {
            return MCrypt.bytesToHex(new MCrypt().encrypt(text));
        } catch (Exception e) {
            return null;
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not an activity's resources: at density 1.5, 3 dp is
        // 4.5, which rounds to 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK. If no app handles the link, startActivity throws
        // ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when a WebView implementation package is installed. Before API 26 it cannot be asked
     * and the system WebView is assumed.
     */
    public static boolean hasWebViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage() != null;
        }
        return true;
    }
}
