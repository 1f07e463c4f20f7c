/*
 * Shows a video page in a WebView. On a BackgroundWorker, GigsApi loads the URL from the
 * arguments; the returned JSON is parsed, and its HTML is loaded with the video URL as base. Page
 * scripts can close the activity through a PlayerBridge object, and the fragment's resume and
 * pause call the page's playVideo and pauseVideo functions. Link clicks stay inside the WebView
 * with added headers, and the App-Key goes only to the host of the starting URL. A swipe-refresh
 * layout serves as the loading indicator, with its pull gesture turned off.
 */
package com.torvito.sdk.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.BackgroundWorker;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class WebviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BackgroundWorker.Callbacks {

    /**
     * Argument key for the page URL.
     */
    public static final String URL = "url";
    /**
     * The same key EmbedVideoFragment uses for its GigsApi in the worker.
     */
    private static final String OBJ_GIGS_BACKEND = "gigs_backend.video";
    private static final String TASK_REQUEST_URL = "task_request_url";

    private WebView mWebView;
    private View mView;
    private Toolbar mToolbar;
    private boolean hideActionBar;
    private SwipeRefreshLayout mRefresh;
    private String mUrl;
    private Handler mainThreadHandler;
    private SharedPreferencesUtil mPref;
    private BackgroundWorker mWorker;
    private GigsApi mGigsBackend;

    @SuppressWarnings("unused")
    public static WebviewFragment newInstance(Bundle args) {
        WebviewFragment frag = new WebviewFragment();
        if (args == null) {
            args = new Bundle();
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * Built fresh on each call from the stored notice response; App-Key is added only when the
     * credential and its key are both present.
     */
    private Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "com.android.browser");
        NoticeResponse resp = NoticeApi.getNoticeResponse(getContext());
        if (resp != null) {
            if (resp.credential != null && resp.credential.app_key != null) {
                headers.put("App-Key", resp.credential.app_key);
            }
        }
        return headers;
    }

    /**
     * Removes App-Key for any host other than mUrl's. For example, with mUrl on host A, a link to
     * host B gets only X-Requested-With.
     */
    private Map<String, String> getHeadersFor(Uri target) {
        Map<String, String> headers = getCustomHeaders();
        if (!isAppHost(target)) {
            headers.remove("App-Key");
        }
        return headers;
    }

    /**
     * Case-insensitive host match against mUrl. A null target, a null mUrl or a URL without a host
     * gives false; the dbm parameters appended in onViewCreated do not change the host.
     */
    private boolean isAppHost(Uri target) {
        if (target == null || mUrl == null) {
            return false;
        }
        String host = target.getHost();
        String appHost = Uri.parse(mUrl).getHost();
        return host != null && appHost != null && host.equalsIgnoreCase(appHost);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString(URL);
        }

        // A main-looper handler, so the play and pause JavaScript calls run on the UI thread;
        // onDestroy clears its queue.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        if (getActivity() != null) {
            mPref = new SharedPreferencesUtil(getActivity());

            mWorker = new BackgroundWorker(getActivity());
            mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
            if (mGigsBackend == null) {
                mGigsBackend = new GigsApi(getContext());
                mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_webview, container, false);
        mRefresh = mView.findViewById(R.id.swipeContainer);
        // Disabled so the user cannot pull to refresh, while the page client still shows and hides
        // the spinner.
        mRefresh.setEnabled(false);
        mRefresh.setColorSchemeResources(R.color.primary);
        mWebView = mView.findViewById(R.id.web);
        return mView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings webSettings = mWebView.getSettings();

        // Below API 17 plugins are switched on; from 17 on, media may play without a user gesture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        // When a stored moo_dbm key exists, the dbm value and the key are appended to the argument
        // URL. The appended text starts with &, so that URL needs to carry a query already.
        String mooDbmKey = mPref.getStringValue("moo_dbm", null);
        if (mooDbmKey != null && !mooDbmKey.isEmpty()) {
            String mooDbm = mPref.getStringValue("dbm", null);
            mUrl = getArguments().getString(URL) + "&dbm=" + mooDbm + "&dbm_key=" + mooDbmKey;
        }

        // Started after mUrl is final, since executeTaskInBackground reads mUrl.
        mWorker.executeTask(TASK_REQUEST_URL, null, this);

        // Page scripts can call PlayerBridge.onFinish() to close the activity.
        mWebView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "PlayerBridge");
        mWebView.setWebViewClient(new OtherWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the loaded page to resume playback through its playVideo function.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:playVideo()");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:pauseVideo()");
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops pending play or pause posts so they do not run against the WebView after
        // destruction.
        mainThreadHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        mWebView.reload();
    }

    @Override
    public Result executeTaskInBackground(String tag, Bundle args) {
        // Only TASK_REQUEST_URL is handled; GigsApi loads mUrl, and the result holds a JSON
        // string.
        if (TASK_REQUEST_URL.equals(tag)) {
            return mGigsBackend.loadUrl(mUrl);
        }
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        // Failures are ignored and leave the WebView empty. Otherwise the JSON's video_html is
        // loaded with video_info.url as base URL, so relative references in the HTML resolve
        // against it.
        if (TASK_REQUEST_URL.equals(tag) && result.isSuccess()) {
            String resultStr = (String) result.getResult();
            EmbedGigsResponse gigsResponse = App.gson().fromJson(resultStr, EmbedGigsResponse.class);
            mWebView.loadDataWithBaseURL(gigsResponse.video_info.url, gigsResponse.video_html, "text/html", "utf-8", null);
        }
    }

    /**
     * Public, with a JavascriptInterface method, so the WebView exposes onFinish to page scripts.
     */
    public class OtherWebViewJavascriptInterface {

        @JavascriptInterface
        public void onFinish() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private class OtherWebViewClient extends WebViewClient {

        /**
         * Both overloads load the link in this WebView with per-host headers and return true, so
         * navigation stays in this view; the deprecated String form covers older platforms.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString(), getHeadersFor(request.getUrl()));
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url, getHeadersFor(url != null ? Uri.parse(url) : null));
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner shows from page start until onPageFinished, which also makes the WebView
            // visible.
            mRefresh.setRefreshing(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mRefresh.setRefreshing(false);
            view.setVisibility(View.VISIBLE);
        }
    }

}
