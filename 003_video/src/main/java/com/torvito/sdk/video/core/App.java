/*
 * Holds process-wide SDK state: one shared Gson instance and the live and debug flags, starting
 * true and false, that NoticeApi reads to pick its endpoint and debug parameter. init prepares
 * ResourcesUtil and both the video and common core Http classes.
 */
package com.torvito.sdk.video.core;

import android.content.Context;

import com.torvito.sdk.video.utils.ResourcesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

public class App {

    private static Gson sGson;
    private static Picasso sPicasso;
    private static boolean sIsLive = true;
    private static boolean sIsDebug = false;

    public static void init(Context context) {

        ResourcesUtil.init(context);

        Http.init(context);
        com.torvito.sdk.core.Http.init(context);
    }

    /**
     * Built with default settings on first use and reused afterwards.
     */
    public static Gson gson() {
        if (sGson == null) {
            GsonBuilder builder = new GsonBuilder();
            sGson = builder.create();
        }

        return sGson;
    }

    public static boolean getIsLive() {
        return sIsLive;
    }

    public static boolean getIsDebug() {
        return sIsDebug;
    }
}
