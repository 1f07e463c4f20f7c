/*
 * Lazily builds one shared Google Analytics tracker and reports screen views through it.
 * setScreenName does nothing until getDefaultTracker has run with a Context, since the shared
 * tracker is still null.
 */
package com.torvito.sdk.core;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
    private static Tracker mTracker;
    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached one.
     */
    static synchronized Tracker getDefaultTracker(Context context) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(false);mTracker.enableAutoActivityTracking(false);
        }
        return mTracker;
    }

    public static void setScreenName(String screenName) {
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
