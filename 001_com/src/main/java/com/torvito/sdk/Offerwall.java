/*
 * Sets up the offer wall for a host app and opens it. initApp must run before show: it keeps a
 * weak reference to the host activity and records its class, and it writes all parameters as one
 * query string into the SDK preferences. show and the getters read that stored string back, so any
 * Context can recover the app key and user id after the host activity is gone. Only the initApp
 * overloads are synchronized; the other methods read the static fields and the preferences without
 * locking.
 */
package com.torvito.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.utils.Utils;
import com.torvito.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The host app's start for the offer wall, the counterpart of TorvitoVideo.
 */
public class Offerwall {

    /**
     * Used both as the preference key for the stored query string and as the intent extra that
     * carries it to OfferwallActivity.
     */
    public static final String PARAMS = "offerwall_params";
    //api key
    public static final String APP_KEY = "app_key";
    //user id in your app
    public static final String USER_ID = "sub_pubid";

    /**
     * These three keys are filled by initApp itself, next to the app key and user id.
     */
    private static final String APP_ID = "app";
    private static final String APP_VERSION = "ver";
    private static final String MODULE_VERSION = "v";
    /**
     * Weak, so holding it does not keep the host activity alive; show does nothing once the
     * activity is gone or finishing.
     */
    private static WeakReference<Activity> mActivity;
    /**
     * Class of the last activity passed to initApp, returned by getChildClass; null before
     * initApp.
     */
    private static Class<? extends Activity> sChildClass;

    public static synchronized void initApp(@NonNull Activity activity, @NonNull String appKey, @NonNull String userId) {
        initApp(activity, appKey, userId, null);
    }

    /**
     * As TorvitoVideo.initApp. The params are also stored, so that pages opened later, after the
     * host activity is gone, still know the app key and user.
     */
    public static synchronized void initApp(@NonNull Activity activity, @NonNull String appKey, @NonNull String userId, HashMap<String, String> extras) {
        App.init(activity.getApplicationContext());

        mActivity = new WeakReference<>(activity);
        HashMap<String, String> params = new HashMap<>();
        PreferenceStore pref = new PreferenceStore(activity);

        // Extras go in first, so the fixed keys put after them replace any extra with the same
        // name; for example, an extra "app" is replaced by the package name.
        if (extras != null) {
            params.putAll(extras);
            // These three keys are also stored as separate preferences, so they can be read
            // without parsing the query string.
            for (String key : new String[]{"dbm", "az_dbm", "moo_dbm"}) {
                if (extras.containsKey(key)) {
                    pref.putString(key, extras.get(key));
                }
            }
        }
        params.put(APP_KEY, appKey);
        params.put(USER_ID, userId);
        params.put(APP_ID, activity.getApplicationContext().getPackageName());
        params.put(APP_VERSION, Utils.getAppVersion(activity));
        params.put(MODULE_VERSION, "1.3.7");
        // Each initApp replaces the stored string as a whole; nothing from an earlier call is
        // merged in.
        pref.putString(PARAMS, Utils.hashMapToQuery(params));

        sChildClass = activity.getClass();
    }

    public static void show() {
        Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity, OfferwallActivity.class);
        // Sends the stored string, not an in-memory map; before any initApp the extra is an empty
        // string.
        intent.putExtra(PARAMS, new PreferenceStore(activity).getString(PARAMS, ""));
        activity.startActivity(intent);
    }

    /**
     * A fresh copy of the params given to initApp, empty before it.
     */
    public static HashMap<String, String> getParams(Context context) {
        return Utils.queryToHashMap(new PreferenceStore(context).getString(PARAMS, null));
    }

    public static String getAppKey(Context context) {
        return getParams(context).get(APP_KEY);
    }

    public static String getUserId(Context context) {
        return getParams(context).get(USER_ID);
    }

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }
}
