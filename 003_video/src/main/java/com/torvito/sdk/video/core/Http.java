/*
 * Sends form-encoded POST requests through one lazily built OkHttp client and turns each reply
 * into a Result holding the body text or an error. Http.request creates a Request that already
 * carries App-Key and User-Agent headers; callers then chain url, post and tag before send, and
 * url must come before post because post reads the URL. The App-Key comes from the cached notice
 * credential when present, otherwise from the key last passed to request(context, appKey), held in
 * a static field shared by all requests. Each Request collects log lines and prints them together
 * at the end of send.
 */
package com.torvito.sdk.video.core;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class Http {

    private static final String COOKIES = "set-cookie";

    /**
     * Shared by every Request: set by request(context, appKey) and overwritten by a cached
     * credential.app_key, so the last key seen sticks for later requests that pass none.
     */
    private static String mAppKey;

    private static String sUserAgent;
    private static OkHttpClient sClient;
    private static SharedPreferencesUtil mPrefUtil;

    private static PersistentCookieJar mCookieJar;

    /**
     * The client uses only this spec, so a server offering none of TLS 1.0 to 1.2 or of these
     * cipher suites fails the handshake.
     */
    private static ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .supportsTlsExtensions(true)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
            .cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
            .build();

    public static void init(Context context) {
        mPrefUtil = new SharedPreferencesUtil(context);
    }

    public static Request request(Context context, String appKey) {
        mAppKey = appKey;
        return request(context);
    }

    public static Request request(Context context) {
        // Lazy instantiate client

        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            // Built once on the first request, with a 20-second limit each on connect, read and
            // write; destroy() clears it so the next request builds a new one.
            sClient = new OkHttpClient.Builder()
                    .connectionSpecs(Collections.singletonList(spec))
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new SyncCookieHandler())
                    .build();
        }

        return new Request(context);
    }

    public static void destroy() {
        sClient = null;
    }

    /**
     * Cached after the first non-empty lookup: API 17+ asks WebSettings directly, older releases
     * build WebSettings through its declared constructor by reflection, and any failure there
     * falls back to the http.agent system property, which may be null.
     */
    public static String getDefaultAgent(Context context) {
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                Constructor<WebSettings> constructor;
                try {
                    constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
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

    public static class Request {

        private Context mContext;
        private SharedPreferencesUtil mPrefUtil;

        private okhttp3.Request.Builder mBuilder;
        private String mUrl;
        // List used for log statements to print after whole request can be finished
        private List<String> mLog = new ArrayList<>();

        Request(Context context) {
            mBuilder = new okhttp3.Request.Builder();
            mPrefUtil = new SharedPreferencesUtil(context);

            // Adding the App-Key to request header
            NoticeResponse response = NoticeApi.getNoticeResponse(context);
            // The cached notice is re-read for every Request, so a stored credential.app_key
            // replaces the static key before the header is added; OkHttp rejects a null header
            // value, so a key must be known by now.
            if (response != null) {
                String key = response.credential.app_key;
                if (key != null) {
                    mAppKey = key;
                }
            }
            mBuilder.addHeader("App-Key", mAppKey);
            mLog.add("App-Key: " + mAppKey);

            // Adding User Agent to header
            String agent = Http.getDefaultAgent(context);
            if (agent != null) {
                mBuilder.addHeader("User-Agent", agent);
                mLog.add("User Agent: " + agent);
            }

            mContext = context;
        }

        /**
         * Only logs the cookies, as name=value pairs joined by "; ": headers "a=1; Path=/" and
         * "b=2" give "a=1; b=2". Unparsable headers are skipped and nothing is stored.
         */
        private void updateCookies(Response response) {

            List<String> cookies = response.headers("Set-Cookie");
            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String header: cookies) {
                try {
                    List<HttpCookie> parsed = HttpCookie.parse(header);
                    for (HttpCookie cookie: parsed) {
                        String name = cookie.getName();
                        String value = cookie.getValue();
                        if (!first) {
                            builder.append("; ");
                        } else {
                            first = false;
                        }
                        builder.append(name).append("=").append(value);
                    }
                } catch (IllegalArgumentException e) {}
            }

            // Report!
            mLog.add("Update-Cookie: " + builder.toString());
        }

        public Request url(String url) {
            mUrl = url;
            mBuilder.url(url);
            // Inserted at index 0 so the URL prints before the header lines the constructor
            // already logged.
            mLog.add(0, "URL: " + url);
            return this;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        /**
         * Adds dbm and, by host, dbm_key from preferences into the caller's own map; if both hosts
         * match, the second check wins. Null values are sent as empty strings, and a null map
         * leaves the builder on its default GET.
         */
        public Request post(Map<String, String> map) {
            if (map != null) {
                // Create HTTP POST parameter set
                FormBody.Builder builder = new FormBody.Builder();
                String dbm = mPrefUtil.getStringValue("dbm", "");
                if (!dbm.isEmpty())
                    map.put("dbm", dbm);

                if (mUrl.contains("sdk-vendor.example")) {
                    String azDbm = mPrefUtil.getStringValue("az_dbm", "");
                    if (!azDbm.isEmpty())
                        map.put("dbm_key", azDbm);
                }

                if (mUrl.contains("partner-app.example")) {
                    String mooDbm = mPrefUtil.getStringValue("moo_dbm", "");
                    if (!mooDbm.isEmpty())
                        map.put("dbm_key", mooDbm);
                }

                for (Map.Entry<String, String> param : map.entrySet()) {
                    String value = param.getValue();
                    builder.add(param.getKey(), value != null ? value : "");
                }
                mLog.add("PARAM: " + map.toString());
                // POST call
                mBuilder.post(builder.build());
            }

            return this;
        }

        /**
         * Runs the call synchronously on the calling thread. Gives OFFLINE when there is no
         * connection or destroy() has cleared the client, NETWORK for an IOException or a non-2xx
         * reply, whose response is closed, and otherwise a Result with the body text.
         */
        public Result send() {
            Result result;
            Response response;
            String body = null;

            if (Utils.isOnline(mContext) && sClient != null) {
                try {
                    response = sClient.newCall(mBuilder.build()).execute();
                    mLog.add("Code: " + response.code() + " " + response.message());
                    if (response.isSuccessful()) {
                        updateCookies(response);
                        body = response.body().string();
                    } else {
                        response.close();
                    }
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }

                if (body != null) {
                    // Success
                    mLog.add("Response: " + body);
                    result = new Result(null, body);
                } else {
                    result = new Result(Error.NETWORK);
                }
            } else {
                result = new Result(Error.OFFLINE);
            }

            // All log lines come out together here, tagged with this Request's hash in hex so
            // lines from concurrent requests can be told apart.
            for (String message: mLog) {
                Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + message);
            }

            return result;
        }

        /**
         * Returns an unsent Call with no online check or logging; sClient must be non-null, so not
         * after destroy() until request() runs again.
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }
    }
}
