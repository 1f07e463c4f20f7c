/*
 * Builds and sends the SDK's video-task requests and turns their replies into Result objects. A
 * single task endpoint, live or staging, is fixed when the object is built. Each public request
 * method shares the same flow: it returns OFFLINE when there is no connection, posts the
 * parameters from getParams under its own operation, parses the JSON body with Gson, and returns
 * NETWORK for a failed request or null body and DATA when parsing yields nothing. getParams also
 * reads the stored auto-skip preference on every call. The static helpers only build offer-wall
 * page URLs and send nothing.
 */
package com.torvito.sdk.video.backend;

import android.content.Context;
import android.os.Bundle;

import com.torvito.sdk.video.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Http;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;

public class GigsApi {
    /**
     * Assigned once in the constructor from App.getIsLive(), so a later change of that flag does
     * not affect an existing instance.
     */
    private final String GIGS_TASK_URL;
    /**
     * Each task name is both the request tag and a case label in getParams, so these must stay
     * compile-time constants for the switch to compile.
     */
    private final String TASK_GET_TASKS = "GigsBackend.getTasks";
    public static final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    private final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    private final String TASK_VERIFY_REDIRECT_PAGE = "GigsBackend.verifyRedirectPage";
    private final String TASK_GET_REDIRECT_PAGE = "GigsBackend.getRedirectPage";
    private final String TASK_REPORT_YOUTUBE = "GigsBackend.reportYoutube";
    public static final String TASK_LOAD_URL = "GigsBackend.loadUrl";
    public static final String TASK_SKIP_VIDEO = "GigsBackend.skipVideo";
    private final String TASK_GET_POLICE_VIDEO = "GigsBackend.getPoliceVideo";
    /**
     * These are Bundle keys read by getParams; the values of YOUTUBE_GIGS_ID, YOUTUBE_ERROR,
     * AUTO_REDIRECT and VIDEO_TYPE_SUPPORT are also used directly as request parameter names.
     */
    public final static String YOUTUBE_GIGS_ID = "tid";
    public final static String YOUTUBE_TIMESTAMP = "ts";
    public final static String YOUTUBE_ERROR = "sid";
    public final static String IS_FEATURED = "is_featured";
    public final static String VIDEO_CATEGORY = "video_category";
    public final static String VIDEO_EXCLUDE = "exclude_gid";
    public final static String AUTO_REDIRECT = "ard";
    public final static String VIDEO_WEBVIEW_CONTROL = "video_webview_control";
    public final static String VIDEO_COUNT = "video_count";
    public final static String VIDEO_RESPONSE = "video_response";
    public final static String VIDEO_TYPE_SUPPORT = "ty";

    private Context mContext;
    private String mAppKey;
    private final SharedPreferencesUtil mSharedPref;

    /**
     * The endpoint is chosen first, then the app key is read, then the preference helper that
     * getParams needs is created.
     */
    public GigsApi(Context context) {
        mContext = context;
        GIGS_TASK_URL = (App.getIsLive()) ?
                "https://app.videotasks.example/task/?" :
                "https://www.staging-host.example/videotasks/task/?";
        getAppKey(context);
        mSharedPref = new SharedPreferencesUtil(context);
    }

    /**
     * When no notice response is available, mAppKey keeps its previous value, which is null on
     * first use.
     */
    private void getAppKey(Context context) {
        NoticeResponse notice = NoticeApi.getNoticeResponse(context);
        if (notice != null) {
            mAppKey = notice.credential.app_key;
        }
    }

    public String getDomain() {
        return GIGS_TASK_URL;
    }

    /**
     * The offer wall's web pages: the category page carries the wall's query; history and help
     * are the same page with "ty=3" and "ty=faq", the user being known from the session.
     */
    private static String getOfferwallUrl() {
        return App.getIsLive() ?
                "https://www.offerwall.example/gigs/?" :
                "https://www.staging-host.example/offerwall/gigs/?";
    }

    /**
     * The map is serialized by Utils.hashMapToQuery and appended after the base URL's trailing
     * "?".
     */
    public static String getCategoryUrl(Context context, HashMap<String, String> query) {
        return getOfferwallUrl() + Utils.hashMapToQuery(query);
    }

    /**
     * Gives the offer-wall base, which ends in "?", followed by "ty=3".
     */
    public static String getHistoryUrl() {
        return getOfferwallUrl() + "ty=3";
    }

    public static String getFaqUrl() {
        return getOfferwallUrl() + "ty=faq";
    }

    /**
     * There is no connectivity check and no post body here, so this never returns OFFLINE. Both a
     * null body and an empty body are reported as NETWORK.
     */
    public Result loadUrl(String url) {
        Result result = Http.request(mContext)
                .url(url)
                .tag(TASK_LOAD_URL)
                .send();
        if (result.isSuccess()) {
            String response = (String) result.getResult();
            if (response == null || response.isEmpty()) {
                return new Result(Error.NETWORK);
            }
            return new Result(null, response);
        }
        return new Result(Error.NETWORK);
    }

    /**
     * On success the Result carries an EmbedGigsResponse built from the "get_video" reply.
     */
    public Result getYtVideo(Bundle options) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);
        Result result = Http.request(mContext)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_GET_YOUTUBE, options))
                .tag(TASK_GET_YOUTUBE)
                .send();

        if (result.isSuccess()) {
            String response = (String) result.getResult();
            if (response == null) {
                return new Result(Error.NETWORK);
            }
            // Gson returns null for an empty body, so "" ends up as DATA here, whereas loadUrl
            // reports it as NETWORK. Malformed JSON is caught and follows the same path.
            EmbedGigsResponse youtubeGigsResponse = null;
            try {
                youtubeGigsResponse = App.gson().fromJson(response, EmbedGigsResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (youtubeGigsResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, youtubeGigsResponse);
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Reads the app key again before sending. getParams adds op "report_prob", the tid and the
     * optional sid.
     */
    public Result reportYoutube(Bundle options) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);
        getAppKey(mContext);
        Result result = Http.request(mContext)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_REPORT_YOUTUBE, options))
                .tag(TASK_REPORT_YOUTUBE)
                .send();

        if (result.isSuccess()) {
            String response = (String) result.getResult();
            if (response == null) {
                return new Result(Error.NETWORK);
            }
            EmbedGigsResponse youtubeGigsResponse = null;
            try {
                youtubeGigsResponse = App.gson().fromJson(response, EmbedGigsResponse.class);
            } catch (JsonSyntaxException e) {
            }
            if (youtubeGigsResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, youtubeGigsResponse);
        }

        return new Result(Error.NETWORK);
    }

    /**
     * getParams adds op "watched" and, when the bundle has a tid, both the tid and the "hsh" value
     * built from it.
     */
    public Result verifyWatchedYtVideo(Bundle options) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);
        Result result = Http.request(mContext)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_VERIFY_YOUTUBE, options))
                .tag(TASK_VERIFY_YOUTUBE)
                .send();

        if (result.isSuccess()) {
            String response = (String) result.getResult();
            if (response == null) {
                return new Result(Error.NETWORK);
            }
            EmbedGigsResponse youtubeGigsResponse = null;
            try {
                youtubeGigsResponse = App.gson().fromJson(response, EmbedGigsResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (youtubeGigsResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, youtubeGigsResponse);
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Same flow as the video request, but the reply is parsed as an AutoRedirectGigsResponse under
     * op "get_page".
     */
    public Result getRedirectPage(Bundle options) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);
        Result result = Http.request(mContext)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_GET_REDIRECT_PAGE, options))
                .tag(TASK_GET_REDIRECT_PAGE)
                .send();

        if (result.isSuccess()) {
            String response = (String) result.getResult();
            if (response == null) {
                return new Result(Error.NETWORK);
            }
            AutoRedirectGigsResponse autoRedirectResponse = null;
            try {
                autoRedirectResponse = App.gson().fromJson(response, AutoRedirectGigsResponse.class);
            } catch (JsonSyntaxException e) {
            }
            if (autoRedirectResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, autoRedirectResponse);
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Shares op "watched" with verifyWatchedYtVideo, so the parameters sent are the same apart
     * from the tag. The reply is parsed as an AutoRedirectGigsResponse.
     */
    public Result verifyRedirectPage(Bundle options) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);
        Result result = Http.request(mContext)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_VERIFY_REDIRECT_PAGE, options))
                .tag(TASK_VERIFY_REDIRECT_PAGE)
                .send();

        if (result.isSuccess()) {
            String response = (String) result.getResult();

            if (response == null) {
                return new Result(Error.NETWORK);
            }
            AutoRedirectGigsResponse autoRedirectResponse = null;
            try {
                autoRedirectResponse = App.gson().fromJson(response, AutoRedirectGigsResponse.class);
            } catch (JsonSyntaxException e) {
            }
            if (autoRedirectResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, autoRedirectResponse);
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Sends op "skip" with the tid. If the bundle has no tid, the map holds a null value under
     * that key.
     */
    public Result skipVideo(Bundle options) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);

        Result result = Http.request(mContext)
                .url(GIGS_TASK_URL)
                .post(getParams(TASK_SKIP_VIDEO, options))
                .tag(TASK_SKIP_VIDEO)
                .send();
        if (result.isSuccess()) {
            String response = (String) result.getResult();

            if (response == null) {
                return new Result(Error.NETWORK);
            }
            EmbedGigsResponse embedGigsResponse = null;
            try {
                embedGigsResponse = App.gson().fromJson(response, EmbedGigsResponse.class);
            } catch (JsonSyntaxException e) {
            }
            if (embedGigsResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, embedGigsResponse);
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Reads a fixed external file instead of the task endpoint and sends no parameters. The body
     * must be a JSON array, and the Result carries an EmbedGigsResponse[].
     */
    public Result getPoliceVideo() {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);
        Result result = Http.request(mContext)
                .url("https://www.dropbox.com/s/d1iv1prpdf76shg/youtube_task.txt?dl=1")
                .tag(TASK_GET_POLICE_VIDEO)
                .send();
        if (result.isSuccess()) {
            String response = (String) result.getResult();
            if (response == null) {
                return new Result(Error.NETWORK);
            }
            EmbedGigsResponse[] youtubeGigsResponse = null;
            try {
                youtubeGigsResponse = App.gson().fromJson(response, EmbedGigsResponse[].class);
            } catch (JsonSyntaxException e) {
            }
            if (youtubeGigsResponse == null) {
                return new Result(Error.DATA);
            }
            return new Result(null, youtubeGigsResponse);
        }
        return new Result(Error.NETWORK);
    }

    /**
     * options must not be null, because it is read right away. Every task gets "view", "ard" and
     * "v". For example, an empty bundle with auto-skip off gives view=json, ard=0, v=3, plus the
     * task's op.
     */
    public HashMap<String, String> getParams(String task, Bundle options) {
        HashMap<String, String> params = new HashMap<>();
        if (options.getBoolean(VIDEO_WEBVIEW_CONTROL, false)) {
            params.put("view", "web");
        } else {
            params.put("view", "json");
        }

        // Only the int value 1 sends check=1. Other values, or a non-int under this key (read by
        // Bundle as the default 0), send nothing.
        if (options.containsKey("check")) {
            int check = options.getInt("check");
            if (check == 1) {
                params.put("check", "1");
            }
        }

        // A false value sends nothing, so the server receives either ft=1 or no ft parameter at
        // all.
        if (options.containsKey(IS_FEATURED)) {
            boolean isFeatured = options.getBoolean(IS_FEATURED, false);
            if (isFeatured) {
                params.put("ft", "1");
            }
        }

        // Only positive ids are sent. For example, 7 gives cid=7, while 0 or -1 are omitted.
        if (options.containsKey(VIDEO_CATEGORY)) {
            int categoryId = options.getInt(VIDEO_CATEGORY, 0);
            if (categoryId > 0) {
                params.put("cid", String.valueOf(categoryId));
            }
        }

        // Each entry gets an indexed key, for example ["a","b"] gives exclude_gid[0]=a and
        // exclude_gid[1]=b. The cast is unchecked, and a Serializable that is not an ArrayList
        // throws ClassCastException.
        if (options.containsKey(VIDEO_EXCLUDE) && options.getSerializable(VIDEO_EXCLUDE) != null) {
            ArrayList<String> excludes = (ArrayList<String>) options.getSerializable(VIDEO_EXCLUDE);
            if (excludes != null) {
                int index = 0;
                for (String gid : excludes) {
                    params.put("exclude_gid[" + index + "]", gid);
                    ++index;
                }
            }
        }

        // The type string is passed through unchanged and only when it is non-null.
        if (options.containsKey(VIDEO_TYPE_SUPPORT) && options.getString(VIDEO_TYPE_SUPPORT, null) != null) {
            params.put("ty", options.getString(VIDEO_TYPE_SUPPORT, null));
        }

        // auto-skip preference is sent as the auto redirect flag
        if (mSharedPref != null) {
            // Sent on every request as "1" or "0", so the server always receives the flag.
            params.put(AUTO_REDIRECT, mSharedPref.getBooleanValue("yt_is_auto_skip", false) ? "1": "0");
        }
        params.put("v", "3");

        // Tasks without a case, such as TASK_LOAD_URL, and TASK_GET_TASKS get no "op" and keep
        // only the shared parameters.
        switch (task) {
            case TASK_GET_TASKS:
                break;
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");
                break;
            case TASK_VERIFY_YOUTUBE:
            case TASK_VERIFY_REDIRECT_PAGE:
                params.put("op", "watched");
                // The "hsh" input is the tid, a comma and the timestamp. For example, tid "42"
                // with ts 1700 gives "42,1700", and a missing ts reads as 0, giving "42,0".
                if (options.containsKey(YOUTUBE_GIGS_ID)) {
                    params.put(YOUTUBE_GIGS_ID, options.getString(YOUTUBE_GIGS_ID));
                    params.put("hsh", Utils.javaEncrypt(options.getString(YOUTUBE_GIGS_ID) + "," + options.getInt(YOUTUBE_TIMESTAMP)));
                }

                if (task.equals(TASK_VERIFY_YOUTUBE)) {
                    params.remove("dbg");
                }
                break;
            case TASK_GET_REDIRECT_PAGE:
                params.put("op", "get_page");
                break;
            case TASK_REPORT_YOUTUBE:
                params.put("op", "report_prob");
                // The sid is optional, but the tid is always put, even when it is null.
                if (options.containsKey(YOUTUBE_ERROR)) {
                    params.put(YOUTUBE_ERROR, options.getString(YOUTUBE_ERROR));
                }
                params.put(YOUTUBE_GIGS_ID, options.getString(YOUTUBE_GIGS_ID));
                break;
            case TASK_SKIP_VIDEO:
                params.put("op", "skip");
                params.put(YOUTUBE_GIGS_ID, options.getString(YOUTUBE_GIGS_ID));
                break;
        }
        return params;
    }
}
