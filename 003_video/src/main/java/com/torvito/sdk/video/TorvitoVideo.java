/*
 * Entry point of the video SDK: initApp gathers the host activity, keys and extras into static
 * state, and show and setVideoListener then read that state. show opens EmbedDoubleVideoActivity
 * with the parameters encoded as a query string. setVideoListener starts a background check that
 * calls the notice API and, only on a successful credential, the gigs API, then reports
 * availability to the listener. Both need initApp to have run first, since mActivity and mParams
 * are set only there.
 */
package com.torvito.sdk.video;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import android.support.annotation.NonNull;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeCredential;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Logger;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TorvitoVideo {

    public static final String PARAMS = "video_params";
    public static final String SUB_ID = "sb";
    public static final String SUB_ID2 = "sb2";
    public static final String SUB_ID3 = "sb3";
    public static final String SUB_ID4 = "sb4";
    public static final String SUB_ID5 = "sb5";
    //api key
    public static final String APP_KEY = "app_key";
    //user id in your app
    public static final String USER_ID = "sub_pubid";

    private static final String APP_ID = "app";
    private static final String APP_VERSION = "ver";
    private static final String MODULE_VERSION = "v";
    /**
     * Held weakly so the SDK does not keep the host activity alive; show returns silently once it
     * has been collected.
     */
    private static WeakReference<Activity> mActivity;
    /**
     * Shared by show and RequestTask; show removes its two option keys from this map, so they
     * affect only the next launch.
     */
    private static HashMap<String, String> mParams;
    private static AzRewardedVideoListener mListener;
    private static Class<? extends Activity> sChildClass;

    public static synchronized void initApp(@NonNull Activity activity, @NonNull String appKey, @NonNull String userId) {
        initApp(activity, appKey, userId, null);
    }

    public static synchronized void initApp(@NonNull Activity activity, @NonNull String appKey, @NonNull String userId, HashMap<String, String> extras) {

        App.init(activity.getApplicationContext());

        mActivity = new WeakReference<>(activity);
        mParams = new HashMap<>();

        // Extras go in first, so the fixed keys written below overwrite any extra that uses the
        // same name.
        if (extras != null) {
            mParams.putAll(extras);

            // Only the three dbm-style keys are also saved to preferences; other extras live only
            // in memory for this process.
            SharedPreferencesUtil pref = new SharedPreferencesUtil(activity);
            if (extras.containsKey("dbm")) {
                pref.putStringValue("dbm", extras.get("dbm"));
            }
            if (extras.containsKey("az_dbm")) {
                pref.putStringValue("az_dbm", extras.get("az_dbm"));
            }
            if (extras.containsKey("moo_dbm")) {
                pref.putStringValue("moo_dbm", extras.get("moo_dbm"));
            }
        }
        mParams.put(APP_KEY, appKey);
        mParams.put(USER_ID, userId);
        mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
        mParams.put(APP_VERSION, Utils.getAppVersion(activity));
        mParams.put(MODULE_VERSION, "1.3.7");

        // Remembers the concrete class of the activity passed in, which getChildClass later
        // returns.
        sChildClass = activity.getClass();
    }

    public static void show() {
        Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity.getApplicationContext(), EmbedDoubleVideoActivity.class);
        // A non-numeric video_category makes Integer.valueOf throw; with no key the extra defaults
        // to 0.
        intent.putExtra("video_category", mParams.containsKey("video_category") ? Integer.valueOf(mParams.get("video_category")) : 0);
        // Removing the key keeps it out of the query string and makes it one-shot: with
        // video_category "2", the first show sends 2 and the next sends 0 unless initApp runs
        // again.
        if (mParams.containsKey("video_category")) {
            mParams.remove("video_category");
        }
        // Boolean.valueOf gives true only for "true" in any case; every other value, or no key,
        // gives false.
        intent.putExtra("is_featured", mParams.containsKey("is_featured") ? Boolean.valueOf(mParams.get("is_featured")) : false);
        if (mParams.containsKey("is_featured")) {
            mParams.remove("is_featured");
        }
        Logger.e("Utils.hashMapToQuery(mParams):"+ Utils.hashMapToQuery(mParams));
        intent.putExtra(PARAMS, Utils.hashMapToQuery(mParams));
        // The intent is started from the activity but built on the application context, so the
        // new-task flag is set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }

    public static void setVideoListener(AzRewardedVideoListener listener) {
        Activity activity = mActivity.get();
        mListener = listener;

        // Passing null only clears the listener; no request is made.
        if (mListener != null) {
            new RequestTask(activity, mParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class RequestTask extends AsyncTask<Void, Void, String> {
        private NoticeApi mNoticeApi;
        private GigsApi mGigsApi;
        private HashMap<String, String> mParams = new HashMap<>();

        RequestTask(Activity activity, HashMap<String, String> params) {

            if (mGigsApi == null) {
                mGigsApi = new GigsApi(activity);
            }

            if (mNoticeApi == null) {
                mNoticeApi = new NoticeApi(activity);
            }

            // Copying the map means a later show that removes keys does not change the parameters
            // of a request already in flight.
            mParams.putAll(params);
        }

        @Override
        protected String doInBackground(Void... params) {

            Result result;
            NoticeResponse noticeResponse;
            NoticeCredential noticeCredential;
            EmbedGigsResponse embedGigsResponse;

            // Runs on a worker thread; if the notice request fails or the credential is missing or
            // unsuccessful, the listener is never called.
            result = mNoticeApi.request(mParams);
            if (result.isSuccess()) {
                noticeResponse = (NoticeResponse) result.getResult();
                noticeCredential = noticeResponse.credential;

                if (noticeCredential != null && noticeCredential.success) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("check", 1);

                    result = mGigsApi.getYtVideo(bundle);
                    // The host may have cleared the listener meanwhile.
                    AzRewardedVideoListener listener = mListener;

                    // A failed gigs request also ends without any callback, so a listener may hear
                    // nothing at all.
                    if (result.isSuccess() && listener != null) {
                        embedGigsResponse = (EmbedGigsResponse) result.getResult();

                        if (embedGigsResponse.success) {
                            // The listener methods run on this worker thread, not the main thread,
                            // so UI work in them must be posted to the main thread.
                            listener.onRewardedVideoAvailable();
                        } else {
                            listener.onRewardedVideoNotAvailable(ResourcesUtil.getString(R.string.no_video_retry));
                        }
                    }
                }
            }

            // No value is needed: results are delivered through the listener, and onPostExecute
            // does nothing more.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    public interface AzRewardedVideoListener {
        /**
         * Called when a video is available
         */
        void onRewardedVideoAvailable();

        /**
         * Called when no video is available
         * @param errorDetails Error message
         */
        void onRewardedVideoNotAvailable(String errorDetails);
    }
}
