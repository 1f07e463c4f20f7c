/*
 * Sends the SDK's HTTP requests through one shared OkHttp client and moves cookies between a
 * preference entry and the WebView cookie store. request() builds the client once, with
 * SyncCookieHandler as cookie jar so OkHttp and the WebView share CookieManager. It returns a
 * Request that adds App-Key and User-Agent headers and, on form posts, stored "dbm" values.
 * updateWebViewCookies stores cookie pairs as JSON HttpCookie entries joined by "||" under
 * "set-cookie", and setupWebViewCookies writes them back for the domain getDomain picks. init or
 * setupWebViewCookies must set the preference store before updateWebViewCookies's task runs.
 */
package com.torvito.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Logger;
import com.torvito.sdk.video.core.Result;
import com.torvito.util.PreferenceStore;
import com.torvito.util.AppUtils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Http {
    private static OkHttpClient sClient;
    private static String sUserAgent;
    private static final String COOKIES = "set-cookie";
    private static PreferenceStore mPrefUtil;

    /**
     * Once request(Context, String) sets the key, every later Request sends it, including ones
     * made through request(Context).
     */
    private static String mAppKey = null;
    private static PersistentCookieJar mCookieJar;

    public static void init(Context context) {
        if (context != null) {
            mPrefUtil = new PreferenceStore(context);
        }
    }

    public static Request request(Context context, String appKey) {
        mAppKey = appKey;
        return request(context);
    }

    public static Request request(Context context) {
        // Only the first call builds the client; later calls reuse it until destroy() clears it.
        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(),new SharedPrefsCookiePersistor(context));

            sClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new SyncCookieHandler())   //Use our own cookiehandler to keep the cookies sync with the webview (when the webview is still active)
                    .build();
        }

        return new Request(context);
    }

    /**
     * A Request built earlier but not yet sent then returns OFFLINE from send(). The next
     * request() call builds a new client.
     */
    public static void destroy() {
        sClient = null;
    }

    /**
     * The preference update runs on AsyncTask's serial executor, not the calling thread, so each
     * update merges into what the one before it stored. A null cookie string is ignored here, and
     * an empty one inside the task.
     */
    public static void updateWebViewCookies(final String url, String cookies){
        if (cookies != null){
            new UpdateCookieTask(url, cookies).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Does nothing with a null context, and url must not be null. Stored cookies are given the
     * domain getDomain(url) returns, so for a URL it does not map they are all skipped.
     */
    public static void setupWebViewCookies(final Context context, String url){
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (context != null){
            if (mPrefUtil == null) mPrefUtil = new PreferenceStore(context);
            String cookies = mPrefUtil.getString(COOKIES, "");

            List<HttpCookie> extraCookies = new ArrayList<>();

            if (url.contains("www.offerwall.example") || url.contains("www.filehost.example")) {
                HttpCookie dbmCookie = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
                dbmCookie.setDomain(getDomain(url));
                dbmCookie.setPath("/");

                HttpCookie dbmKeyCookie = new HttpCookie("dbm_key", mPrefUtil.getString("az_dbm", ""));
                dbmKeyCookie.setDomain(getDomain(url));
                dbmKeyCookie.setPath("/");

                if (!mPrefUtil.getString("dbm", "").isEmpty())
                    extraCookies.add(dbmCookie);

                if (!mPrefUtil.getString("az_dbm", "").isEmpty())
                    extraCookies.add(dbmKeyCookie);
            }

            if (url.contains("app.rewards.example")){
                HttpCookie dbmCookie = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
                dbmCookie.setDomain(getDomain(url));
                dbmCookie.setPath("/");

                HttpCookie dbmKeyCookie = new HttpCookie("dbm_key", mPrefUtil.getString("moo_dbm", ""));
                dbmKeyCookie.setDomain(getDomain(url));
                dbmKeyCookie.setPath("/");

                if (!mPrefUtil.getString("dbm", "").isEmpty())
                    extraCookies.add(dbmCookie);

                if (!mPrefUtil.getString("moo_dbm", "").isEmpty())
                    extraCookies.add(dbmKeyCookie);
            }

            if (!cookies.isEmpty()){
                // UpdateCookieTask always follows each entry with "||", and split drops the
                // trailing empty string, so "A||B||" gives the two entries A and B. A stored
                // string with neither separator applies nothing.
                if(cookies.contains("||")){
                    String[] multipleCookies = cookies.split("\\|\\|");
                    for (String entry : multipleCookies){
                        HttpCookie storedCookie = App.gson().fromJson(entry, HttpCookie.class);
                        if (storedCookie != null){
                            storedCookie.setDomain(getDomain(url));
                            String fullCookie = getCookieString(storedCookie);
                            if (fullCookie != null) cookieManager.setCookie(storedCookie.getDomain(), fullCookie);
                        }
                    }
                } else if (cookies.contains("|")){
                    String[] multipleCookies = cookies.split("\\|");
                    for (String entry : multipleCookies){
                        HttpCookie storedCookie = App.gson().fromJson(entry, HttpCookie.class);
                        if (storedCookie != null){
                            storedCookie.setDomain(getDomain(url));
                            String fullCookie = getCookieString(storedCookie);
                            if (fullCookie != null) cookieManager.setCookie(storedCookie.getDomain(), fullCookie);
                        }
                    }
                }
            }

            for (HttpCookie extra : extraCookies){
                String fullCookie = getCookieString(extra);
                if (fullCookie != null) cookieManager.setCookie(extra.getDomain(), fullCookie);
            }

            // From API 21 flush() writes the cookies to storage at once; older versions sync
            // through CookieSyncManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.createInstance(context).sync();
            }
        }
    }

    /**
     * The agent is cached in a static field, and a null or empty result is looked up again on the
     * next call. Below API 17, where getDefaultUserAgent does not exist, a hidden WebSettings
     * constructor is called by reflection. Any failure there falls back to the "http.agent" system
     * property.
     */
    public static String getDefaultAgent(Context context) {
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                try {
                    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try {
                        WebSettings settings = constructor.newInstance(context, null);
                        sUserAgent = settings.getUserAgentString();
                    } finally {
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {
                    sUserAgent = System.getProperty("http.agent");
                }
            }
        }
        return sUserAgent;
    }

    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void>{

        private String mUrl;
        private String mCookieString;

        public UpdateCookieTask(String url, String cookieString) {
            mUrl = url;
            mCookieString = cookieString;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mCookieString.isEmpty()) return null;

            try {
                String storedCookies = mPrefUtil.getString(COOKIES, "");

                Map<String, String> cookiesMap = new HashMap<>();

                // Stored entries are keyed by cookie name, so a new cookie with the same name
                // replaces the old one instead of being added twice.
                if (!storedCookies.isEmpty()){
                    if (storedCookies.contains("||")){
                        String[] multipleCookies = storedCookies.split("\\|\\|");
                        for (String entry : multipleCookies){
                            HttpCookie storedCookie = App.gson().fromJson(entry, HttpCookie.class);
                            cookiesMap.put(storedCookie.getName(), entry);
                        }
                    }else if (storedCookies.contains("|")){
                        String[] multipleCookies = storedCookies.split("\\|");
                        for (String entry: multipleCookies){
                            HttpCookie storedCookie = App.gson().fromJson(entry, HttpCookie.class);
                            cookiesMap.put(storedCookie.getName(), entry);
                        }
                    }
                }

                // Pairs are split on ';' and then only at the first '=', so "a=1; b=x=y" gives a
                // with "1" and b with "x=y". A pair without '=' is skipped.
                String[] pairs = mCookieString.split(";");
                for (String pair : pairs){
                    String[] parts = pair.split("=", 2);

                    if (parts.length >= 2){
                        String domain = getDomain(mUrl);
                        // For a URL that getDomain does not map, every new pair is skipped, but
                        // the stored entries are still written back.
                        if (domain == null) continue;

                        String name = parts[0].trim();
                        String value = parts[1].trim();
                        HttpCookie cookie = new HttpCookie(name ,value);
                        cookie.setDomain(domain);
                        cookie.setPath("/");
                        // 31536000 seconds is 365 days.
                        cookie.setMaxAge(31536000);

                        if (cookiesMap.containsKey(name))
                            cookiesMap.remove(name);

                        cookiesMap.put(name, App.gson().toJson(cookie, HttpCookie.class));
                    }
                }

                // HashMap order is not kept. Every entry is followed by "||", the layout
                // setupWebViewCookies reads first.
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry: cookiesMap.entrySet()){
                    builder.append(entry.getValue()).append("||");
                }

                mPrefUtil.putString(COOKIES, builder.toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a string such as "dbm=v; domain=.offerwall.example; path=/", adding "; secure" for
     * secure cookies. Returns null when there is no domain, so callers skip that cookie.
     */
    private static String getCookieString(HttpCookie cookie){
        String cookieString = cookie.getName() + "=" + cookie.getValue();

        String domain = cookie.getDomain();
        if (domain == null) return null;
        cookieString += "; domain=" + domain;

        String path = cookie.getPath();
        if (path != null){
            cookieString += "; path=" + path;
        }

        if (cookie.getSecure()){
            cookieString += "; secure";
        }

        return cookieString;
    }

    /**
     * The checks run in this order, so a URL containing both offerwall.example and rewards.example
     * maps to ".offerwall.example". Any other URL gives null.
     */
    public static String getDomain(String url){
        if (url == null) return null;
        if (url.contains("offerwall.example")) return ".offerwall.example";
        if (url.contains("filehost.example")) return ".filehost.example";
        if (url.contains("rewards.example")) return ".rewards.example";
        return null;
    }

    public static class Request {
        private Context mContext;
        private String mUrl;
        private okhttp3.Request.Builder mBuilder;
        private List<String> mLog = new ArrayList<>();
        private PreferenceStore mPrefUtil;

        /**
         * The context may be null; then there are no preferences and post() adds no "dbm" fields.
         * When an app key is set, a credential app_key from NoticeApi replaces it, in the static
         * field as well, and the log shows it masked.
         */
        Request(Context context) {
            mBuilder = new okhttp3.Request.Builder();

            if (context != null){
                mPrefUtil = new PreferenceStore(context);
            }

            if (mAppKey != null) {
                NoticeResponse response = NoticeApi.getNoticeResponse(context);
                if (response != null && response.credential.app_key != null){
                    mAppKey = response.credential.app_key;
                }
                mBuilder.addHeader("App-Key", mAppKey);
                mLog.add("App-Key: ***");
            }

            String userAgent = getDefaultAgent(context);
            if (userAgent != null) {
                mBuilder.addHeader("User-Agent", userAgent);
                mLog.add("User Agent: " + userAgent);
            }

            mContext = context;
        }

        public Request url(String url) {
            mUrl = url;
            mBuilder.url(url);
            // The URL line goes first, so each request's log starts with it.
            mLog.add(0, "URL: " + url);
            return this;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        /**
         * Call url() before post() when preferences exist, because mUrl is read here. The "dbm"
         * and "dbm_key" values go into the caller's own map. For a URL matching both hosts the
         * rewards value wins, because it is put last. Null values are sent as empty strings, and a
         * null map sets no body, so the request stays a GET.
         */
        public Request post(Map<String, String> param) {
            if(param != null) {
                FormBody.Builder formBuilder = new FormBody.Builder();

                if (mPrefUtil != null){
                    String dbm = mPrefUtil.getString("dbm", "");
                    if (!dbm.isEmpty())
                        param.put("dbm", mPrefUtil.getString("dbm", ""));

                    if(mUrl.contains("offerwall.example")){

                        dbm = mPrefUtil.getString("az_dbm", "");
                        if (!dbm.isEmpty())
                            param.put("dbm_key", mPrefUtil.getString("az_dbm", ""));

                    }

                    if (mUrl.contains("rewards.example")){

                        dbm = mPrefUtil.getString("moo_dbm", "");
                        if (!dbm.isEmpty())
                            param.put("dbm_key", mPrefUtil.getString("moo_dbm", ""));
                    }
                }

                for(Map.Entry<String, String> entry : param.entrySet()) {

                    String value = entry.getValue();
                    if (value == null) {
                        Logger.d("Http post(), value is null, key=" + entry.getKey());
                        value = "";
                    }

                    formBuilder.add(entry.getKey(), value);
                }
                mLog.add("PARAM: " + param.toString());

                mBuilder.post(formBuilder.build());
            }
            return this;
        }

        /**
         * Blocks the calling thread until the call finishes. The result is OFFLINE when the
         * network is unavailable or the client was cleared, and NETWORK for a non-2xx status or an
         * IOException. Otherwise it carries the body text with no error; string() reads and closes
         * the body.
         */
        public Result send() {
            Result result;
            String content = null;

            if (!AppUtils.isNetworkAvailable(mContext) || sClient == null) {
                result = new Result(Error.OFFLINE);
            } else {
                try {
                    Response response = sClient.newCall(mBuilder.build()).execute();
                    mLog.add("Code: " + response.code() + " " + response.message());
                    if (response.isSuccessful()) {
                        content = response.body().string();
                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }

                if (content != null) {
                    mLog.add("Response: " + content);
                    result = new Result(null, content);
                } else {
                    result = new Result(Error.NETWORK);
                }
            }
            // Each line carries this Request's hash code in hex, so lines from concurrent requests
            // can be told apart.
            for (String line : mLog) {
                Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + line);
            }
            return result;
        }

        /**
         * Returns an unexecuted Call that the caller can enqueue or execute. The client must
         * already have been built by request().
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }
    }
}
