/*
 * Fetches the SDK notice from the vendor endpoint and keeps the last good reply in shared
 * preferences as raw JSON. request() POSTs form parameters through Http, parses the body with
 * App.gson() and stores it only when its credential reports success. getNoticeResponse() later
 * re-parses that stored JSON, and Http.Request calls it on every request to pick up
 * credential.app_key. Both the cached and the fresh reply pass through processResponse before
 * being returned.
 */
package com.torvito.sdk.video.backend;

import android.content.Context;

import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Http;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class NoticeApi {

    public static final String APP_KEY = "app_key";
    public static final String TYPE = "ty";
    public static final String NOTICE_RESPONSE = "notice_response";
    private final String NOTICE_TAG = "notice_tag";
    private String baseUrl;
    private Context mContext;

    /**
     * The endpoint is chosen once, from App.getIsLive(), when the instance is built.
     */
    public NoticeApi(Context context) {
        if (App.getIsLive()){
            baseUrl = "https://www.sdk-vendor.example/sdk_notice/?";
        }
        else{
            baseUrl = "https://www.staging-host.example/sdk-vendor/sdk_notice/?";
        }
        mContext = context;
    }

    /**
     * Returns null when nothing is cached, because Gson returns null for a null string, and also
     * when the stored JSON is malformed, since the syntax error is swallowed.
     */
    public static NoticeResponse getNoticeResponse(Context context) {
        NoticeResponse response = null;
        SharedPreferencesUtil prefUtil = new SharedPreferencesUtil(context);
        String data = prefUtil.getStringValue(NOTICE_RESPONSE, null);
        try {
            response = App.gson().fromJson(data, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }

        return (response != null ? processResponse(response) : null);
    }

    private static NoticeResponse processResponse(NoticeResponse response) {
        return response ;
    }

    /**
     * dbg=1 is added only when the app reports debug while App's own debug flag is off; NOTICE_TAG
     * adds view=json, and any other tag adds nothing more.
     */
    private Map<String, String> getParams(String tag) {
        Map<String, String> params = new HashMap<>();
        // DEBUG mode
        if (Utils.isDebug(mContext) && !App.getIsDebug()) {
            params.put("dbg", "1");
        }

        switch (tag) {
            case NOTICE_TAG:
                // View mode
                params.put("view", "json");
                break;
        }
        return params;
    }

    /**
     * Blocks on the network through Http.send, so it belongs off the main thread. It removes
     * app_key from the caller's own map and uses that value as the key handed to Http.
     */
    public Result request(HashMap<String, String> params) {
        Result result;
        NoticeResponse response = null;
        String appKey = null;
        Map<String, String> finalParams;

        if (!Utils.isOnline(mContext)) {
            return new Result(Error.OFFLINE);
        }

        finalParams = new HashMap<>();
        appKey = params.get("app_key");
        params.remove("app_key");
        // finalParams is new, so ty=video is always written first; the caller's params are merged
        // last, so a ty, view or dbg they carry replaces these defaults.
        if (!finalParams.containsKey(TYPE)) {
            // default value of 'type' param if not present
            finalParams.put(TYPE, "video");
        }
        finalParams.putAll(getParams(NOTICE_TAG));
        finalParams.putAll(params);

        // Any failure from Http, offline included, is reported below as Error.NETWORK.
        result = Http.request(mContext, appKey)
                .url(baseUrl)
                .post(finalParams)
                .tag(NOTICE_TAG)
                .send();

        // Success
        if (result.isSuccess()) {
            SharedPreferencesUtil prefUtil = new SharedPreferencesUtil(mContext);
            String data = (String) result.getResult();
            try {
                response = App.gson().fromJson(data, NoticeResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (response != null) {
                // Only a reply whose credential reports success is cached, yet any parsed reply is
                // returned; credential must be present in the JSON.
                if (response.credential.success) {
                    prefUtil.putStringValue(NOTICE_RESPONSE, data);
                }
                result = new Result(null, processResponse(response));
            } else {
                result = new Result(Error.DATA);
            }
        } else {
            // Simply return a network error
            result = new Result(Error.NETWORK);
        }

        return result;
    }
}
