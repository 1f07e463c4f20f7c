/*
 * Hosts a web page inside a fragment and links it to native features: pull-to-refresh, an error
 * view with a retry button, photo and gallery uploads, pop-up windows, calls from page JavaScript
 * into native code, and native results sent back as JavaScript. A subclass builds a
 * CustomWebViewClient over its layout, which binds the views, URL and init task name.
 * onActivityCreated, or startLoading for tabs, then runs that task on a BackgroundWorker to
 * prepare cookies, and its completion loads the URL with extra headers. Native replies go back by
 * loading javascript: URLs. evalJS gets values back through alert messages that
 * CustomWebChromeClient intercepts. Shared fields hold the views, pending upload callbacks and
 * one-shot flags that the next resume or page finish consumes.
 */
package com.torvito.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.backend.model.AppUsageResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.video.core.Logger;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.TorvitoVideo;
import com.torvito.util.PreferenceStore;
import com.torvito.util.AppUtils;
import com.screenshot.ScreenshotManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment for the web screens. Its view fields, mUrl and mTaskInit are set only by the
 * CustomWebViewClient constructor, so a subclass must build that client after onCreate and before
 * onActivityCreated and onResume, which use them without null checks.
 */
public abstract class ExtendWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks, ScreenshotManager.OnRefreshListener {

    public static final String WEBVIEW_CALLBACK_RECEIVER = "extendWebViewFragment_callback_receiver";
    public static final String WEBVIEW_JS_CALLBACK = "extendWebViewFragment_js_callback";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String HTML_TEMPLATE_ERROR = "template_webview_error.html";
    public static final String HTML_TEMPLATE_CONTENT = "##CONTENT##";
    /**
     * Read once in onCreate and removed from the arguments, so a recreated fragment does not read
     * the message again.
     */
    final String SNACK_BAR_MESSAGE = "snack_bar_message";
    /**
     * FILECHOOSER_RESULTCODE and SELECT_PICTURE tell onActivityResult whether a result came from
     * the WebView file chooser or from the openGallery picker.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Extra key under which a local broadcast carries JavaScript source to mCallbackListener.
     */
    private static final String CALLBACK_PARAM = "callback_param";
    private static final int SELECT_PICTURE = 2;
    /**
     * Argument and extra key. When it is true, the CustomWebViewClient constructor rewrites the
     * user agent, and openPage and performClick forward it to the next screen.
     */
    private final String IS_WEBVIEW_CUSTOM_UA = "is_webview_custom_ua";
    public String mUrl;
    public boolean mIsTab;
    protected String mGigsFilterUrl;
    /**
     * Action name of the init background task. Both BackgroundWorker callbacks compare the
     * incoming action against it and ignore all other actions.
     */
    private String mTaskInit;
    /**
     * One-shot flag, set by a page error or by clearHistory(). The next onPageFinished clears
     * history and cache and then resets it.
     */
    private boolean mIsClearHistory;
    private boolean mIsCustomUA;
    /**
     * Source of evalJS ids. It starts at 0, so the first id is 1. Each id keys its pending
     * callback in mCallbacks until onJsAlert removes it.
     */
    private AtomicInteger mCount = new AtomicInteger(0);
    private BackgroundWorker mWorker;
    private SparseArray<EvalCallback> mCallbacks = new SparseArray<>();
    /**
     * Becomes true once the first init task succeeds and the URL is loaded. reloadWebView uses it
     * to choose between reloading the page and running init again.
     */
    private boolean mHasInit;
    private SwipeRefreshLayout mSwipeContainer;
    private WebView mWebView;
    private View mErrorView;
    private TextView mErrorLabel;
    private Button mRetryBtn;

    /**
     * Pending upload callback for the legacy openFileChooser path. It is answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Where the legacy camera intent writes its photo. It is used when the chooser result carries
     * no intent.
     */
    private Uri mCapturedImageURI = null;

    // For Android 5.0+
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera output for onShowFileChooser, stored with a "file:" prefix so Uri.parse gives a file
     * URI back.
     */
    private String mCameraPhotoPath;
    /**
     * Name of the page JavaScript function that receives the gallery image chosen through
     * openGallery.
     */
    private String mKitKatUploadFileCallback;

    private String mSnackBarMessage;
    private PreferenceStore mSharedPreferencesUtil;
    /**
     * Headers sent on the first load and on every navigation that shouldOverrideUrlLoading takes
     * over. It is null until init completes.
     */
    private HashMap<String, String> mExtraHeaders;
    private ScreenshotManager mScreenshot;
    /**
     * Set when openLink clears FLAG_SECURE. onResume puts the flag back and resets this field.
     */
    private boolean mIsRemovedFlagSecure;
    /**
     * JavaScript the page asked to run on the next resume once app usage access has been granted.
     */
    private String mAppUsageCallback;
    private PreferenceStore mPrefUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve data from bundle
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey(SNACK_BAR_MESSAGE)) {
                mSnackBarMessage = data.getString(SNACK_BAR_MESSAGE);
                data.remove(SNACK_BAR_MESSAGE);
            }

            if (data.containsKey(IS_WEBVIEW_CUSTOM_UA)) {
                mIsCustomUA = data.getBoolean(IS_WEBVIEW_CUSTOM_UA);
            }
        }

        if (null != getContext()) {
            mPrefUtil = new PreferenceStore(getContext());
        }

        // The screenshot manager lives as long as the fragment. It gets permission and activity
        // results forwarded, along with resume events.
        mScreenshot = ScreenshotManager.create();
        mScreenshot.setRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The worker is created here, so initWebView, which calls mWorker.executeTask, must not
        // run before this point.
        mWorker = new BackgroundWorker(getActivity());

        // Tab fragments skip the automatic load and wait for startLoading.
        if (!mIsTab) {
            reloadWebView();
        }
    }

    /**
     * Size of a file in whole KB, because the long division happens before widening to double. For
     * example, 150000 bytes gives 146.0. A missing file gives 0.
     */
    private double getImageSize(String imagePath) {
        File file = new File(imagePath);
        return file.length() / 1024;
    }

    /** The size in KB of a picked image, which is mostly a content URI with no file path. */
    private double getImageSize(Uri image) throws IOException {
        try (AssetFileDescriptor fd = getContext().getContentResolver().openAssetFileDescriptor(image, "r")) {
            // The long division rounds down the same way here, and try-with-resources closes the
            // descriptor even when getLength throws.
            return fd.getLength() / 1024;
        }
    }

    /**
     * Compresses to JPEG at quality 70 and encodes with NO_WRAP, so the Base64 text has no line
     * breaks and fits inside a single-line JavaScript string literal. Any exception, such as one
     * from a null bitmap, makes it return null.
     */
    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String temp = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] b = baos.toByteArray();
            temp = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return temp;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the screenshot manager can handle the permission requests it made.
        mScreenshot.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screenshot manager sees every result first. The code below then handles only the
        // gallery and file chooser request codes.
        mScreenshot.onActivityResult(requestCode, resultCode, data, getActivity());

        // Result of openGallery, which is answered through the page callback rather than a
        // ValueCallback.
        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String imagePath = selectedImage.getPath();
            String[] sp = imagePath.split("/");
            String imageName = sp[sp.length - 1];

            if (mSwipeContainer != null) {
                // The spinner stays on until the page calls onUploadComplete, setLoading or
                // showProgress.
                mSwipeContainer.setRefreshing(true);
            }

            try {
                InputStream imageStream = getContext().getContentResolver().openInputStream(selectedImage);
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                String imageString = bitMapToString(bitmap);
                // Calls the page as callback("<base64 jpeg>", sizeKB), so a 150000-byte pick
                // arrives as the second argument 146.0.
                mWebView.loadUrl("javascript:" + mKitKatUploadFileCallback + "(\"" + imageString + "\"," + getImageSize(selectedImage) + ")");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // From Lollipop on, uploads come from onShowFileChooser. Any other request code, or a
            // result with no pending callback, goes to the default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A camera that wrote to EXTRA_OUTPUT may return no intent, so the path saved
                    // in onShowFileChooser stands in as the result.
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        // An intent that carries no data string also falls back to the camera
                        // path.
                        if (dataString == null)
                            dataString = mCameraPhotoPath;
                        if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                mFilePathCallback.onReceiveValue(results);
                // Cleared so the next onShowFileChooser does not answer this callback a second
                // time.
                mFilePathCallback = null;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == mUploadMessage) {
                        return;
                    }
                    Uri result = null;
                    try {
                        if (resultCode != Activity.RESULT_OK) {
                            result = null;
                        } else {
                            // retrieve from the private variable if the intent is null
                            result = data == null ? mCapturedImageURI : data.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                    }
                    // Delivers null when the pick was cancelled or reading the result threw, so
                    // the legacy callback is always answered.
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScreenshot.onResume(getContext());
        mSwipeContainer.setOnRefreshListener(this);
        mRetryBtn.setOnClickListener(this);
        if (mSnackBarMessage != null) {
            mSnackBarMessage = null;
        }

        // Puts back the secure flag that openLink cleared before leaving the app.
        if (mIsRemovedFlagSecure) {
            Window window = getActivity().getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            mIsRemovedFlagSecure = false;
        }

        // The callback set by enableAppUsagePermission runs only if access was granted while the
        // user was away. It is dropped either way, so it fires at most once.
        if ((null != getContext()) && mAppUsageCallback != null) {
            if (mWebView != null && AppUsageStateManager.checkAppUsagePermission(getContext())) {
                mWebView.loadUrl("javascript:" + mAppUsageCallback);
            }

            mAppUsageCallback = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeContainer.setOnRefreshListener(null);
        mRetryBtn.setOnClickListener(null);
        // Stops periodic cookie syncing while paused. onPageFinished calls sync itself when a load
        // completes.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A callback listener the page registered and nothing triggered
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackListener);
        }
    }

    @Override
    public Result executeTaskInBackground(String action, Bundle param) {
        if (action.equals(mTaskInit)) {
            if (null != getContext()) {
                Http.setupWebViewCookies(getContext(), mUrl);
            }

            return new Result(null);
        }

        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String action, Result result) {
        if (action.equals(mTaskInit)) {
            if (result.isSuccess() && (null != getContext())) {
                if (!mHasInit) {
                    mHasInit = true;

                    mExtraHeaders = new HashMap<>();

                    if (null != getContext()) {
                        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(getContext());
                        // The App-Key header is added only when a stored notice response has a
                        // credential key. The "sdk" header is always "1".
                        if (noticeResponse != null && noticeResponse.credential != null && noticeResponse.credential.app_key != null) {
                            mExtraHeaders.put("App-Key", noticeResponse.credential.app_key);
                        }

                        mExtraHeaders.put("sdk", "1");
                        mErrorView.setVisibility(View.GONE);
                        mWebView.loadUrl(mUrl, mExtraHeaders);
                    }
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            reloadWebView();
        }
    }

    /**
     * Runs an expression in the page and returns its string value asynchronously. With order 3 and
     * an expression that yields "a|b", the page alerts "3|a|b", and onJsAlert passes "a|b" to the
     * callback stored under 3. A callback whose alert never arrives stays in mCallbacks.
     */
    public void evalJS(String code, EvalCallback callback) {
        int order = mCount.incrementAndGet();
        mCallbacks.put(order, callback);
        mWebView.loadUrl("javascript:alert((function(){return '" + order + "|' + " + code + "})())");
    }

    /**
     * Before Lollipop, CookieSyncManager needs an instance created before the cookie store is
     * used.
     */
    private void initWebView() {
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && null != getContext()) {
            CookieSyncManager.createInstance(getContext());
        }

        cookieManager.setAcceptCookie(true);

        // An empty URL starts no task, so the page stays blank until setUrl supplies one. mUrl is
        // never null here, because the constructor concatenates it with an empty string.
        if (!mUrl.isEmpty()) {
            mWorker.executeTask(mTaskInit, null, this);
        }
    }

    @Override
    public void onRefresh() {
        reloadWebView();
    }

    /**
     * Entry point for tab fragments, which skip the automatic load in onActivityCreated. It does
     * nothing once init has succeeded.
     */
    public void startLoading() {
        if (!mHasInit) {
            initWebView();
        }
    }

    /**
     * Before the first successful init, this runs init again. After it, it reloads the page
     * currently shown, keeping history, but only while mUrl is an http or https URL. In both cases
     * the spinner is turned on.
     */
    public void reloadWebView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }

        if (mHasInit) {
            if (mWebView != null) {
                mSwipeContainer.setRefreshing(true);
                if (URLUtil.isNetworkUrl(mUrl)) {
                    Logger.e("mUrl:" + mUrl);
                    mWebView.reload();
                }
            }
        } else {
            initWebView();
        }
    }

    /**
     * Builds a target such as Pictures/Gigs/IMG_1234567890.jpg in public storage, named from the
     * current time in milliseconds. It creates the folder if needed and never returns null.
     */
    private File createImageFile() {

        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Gigs");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        return new File(mediaStorageDir + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis()) + ".jpg");
    }

    /**
     * Resets mHasInit so that the completion of the new init task loads this URL. mWorker must
     * already exist.
     */
    public void setUrl(String url) {
        this.mUrl = url;
        mHasInit = false;
        initWebView();
    }

    /**
     * Receives everything after the first "|" of the alert message, with any later pipes kept.
     */
    public interface EvalCallback {
        public void onComplete(String data);
    }

    /**
     * Binds the fragment's views and configures the WebView in its constructor. It also tracks
     * load state so the error view and cookie sync happen on page finish.
     */
    protected abstract class CustomWebViewClient extends WebViewClient {

        public CustomWebViewClient(View view, String url, String taskInit) {
            super();
            mTaskInit = taskInit;
            mWebView = view.findViewById(R.id.web);
            mErrorView = view.findViewById(R.id.error);
            mErrorLabel = view.findViewById(R.id.error_label);
            mRetryBtn = view.findViewById(R.id.retry);
            mSwipeContainer = view.findViewById(R.id.swipeContainer);
            mSwipeContainer.setColorSchemeResources(R.color.primary);
            mSwipeContainer.setRefreshing(true);
            // Concatenation turns a null url into the text "null", so mUrl is never null.
            mUrl = url + "";

            WebSettings webSettings = mWebView.getSettings();
            // Lets media start without a tap from JELLY_BEAN_MR1 on. Older versions turn plugins
            // on instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            } else {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            // Needed for pages that open new windows, which CustomWebChromeClient.onCreateWindow
            // then shows in a dialog.
            webSettings.setSupportMultipleWindows(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // On versions after KitKat this drops the "; wv" token and pins the Chrome/<digits and
            // dots> token to one fixed version. On older versions it strips the Version/... token.
            if (mIsCustomUA) {
                String userAgent = mWebView.getSettings().getUserAgentString();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    userAgent = userAgent.replace("; wv", "");
                    userAgent = userAgent.replaceAll("Chrome\\/(\\d+\\.?)+", "Chrome/70.0.3538.80");
                } else {
                    userAgent = userAgent.replaceAll("(Version\\/\\S+)", "");
                }
                mWebView.getSettings().setUserAgentString(userAgent);
            }
        }

        /**
         * Counts navigations in flight. Cookies are synced only when a successful finish brings it
         * to zero. The error branch of onPageFinished leaves it as it is.
         */
        private int running = 0;
        /**
         * Set by handleError, read and reset by onPageFinished.
         */
        private boolean error = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.d("onPageStarted");

            mWebView.setVisibility(View.VISIBLE);

            mSwipeContainer.setRefreshing(true);

            running = Math.max(running, 1);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Logger.d("onPageFinished:" + error);

            // The network is checked first. Offline, every finish shows the offline error,
            // whatever the load reported.
            if (AppUtils.isNetworkAvailable(getContext())) {
                mSwipeContainer.setRefreshing(false);

                // The error view is shown only here, after handleError has flagged the load, and
                // history is cleared in the same call.
                if (error) {
                    mWebView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    mIsClearHistory = true;
                } else if (--running == 0) {
                    // Flushes the cookie store, then hands the URL's cookies to
                    // Http.updateWebViewCookies.
                    CookieSyncManager.getInstance().sync();
                    if (CookieManager.getInstance().getCookie(url) != null) {
                        Http.updateWebViewCookies(url, CookieManager.getInstance().getCookie(url));
                    }

                    mWebView.setVisibility(View.VISIBLE);
                }

                // Clears history and the disk cache.
                if (mIsClearHistory) {
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mIsClearHistory = false;
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }

            // Reset on every finish, so an error affects only the load it came from.
            error = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ++running;

            if (url.contains("short-link.example/")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                mSwipeContainer.setRefreshing(true);
                mWebView.loadUrl(url, mExtraHeaders);
            }

            return true;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError resourceError) {
            // Both error overloads and the HTTP error callback pass a code, a description and the
            // failing URL to handleError.
            super.onReceivedError(view, request, resourceError);
            handleError(view, resourceError.getErrorCode(), resourceError.getDescription().toString(), request.getUrl().toString());
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP errors report the response status code, for example 500, together with its
            // reason phrase.
            Logger.e(request.getUrl().toString());

            super.onReceivedHttpError(view, request, errorResponse);
            handleError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleError(view, errorCode, description, failingUrl);
        }

        /**
         * Ignores 404 and URLs outside isValidUrl. Otherwise it flags the load, stops the spinner
         * and sets the label. An empty description with code -2 becomes "Web page error. Please
         * try again later (-2)".
         */
        private void handleError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.e("errorCode:" + errorCode);
            if (errorCode != 404 && ExtendWebViewFragment.this.isValidUrl(failingUrl)) {
                error = true;
                mSwipeContainer.setRefreshing(false);
                if (description.isEmpty()) {
                    description = String.format(Locale.US, "Web page error. Please try again later (%d)", errorCode);
                }
                mErrorLabel.setText(description);
            }
        }
    }

    /**
     * Substring match against three fixed host fragments. Errors from any other URL, such as
     * resources from other hosts, never show the error view.
     */
    private boolean isValidUrl(String url) {
        return url.contains("www.uploads.example")
                || url.contains("www.sdk-vendor.example")
                || url.contains("app.rewards.example");
    }

    protected abstract class CustomJavascriptInterface {

        /**
         * One-shot flag. The two performClickCustomUA overloads set it, and the next intent that
         * openPage or performClick builds consumes it.
         */
        private boolean isMobileWebView = false;

        @JavascriptInterface
        public void performClickCustomUA(final String url) {
            isMobileWebView = true;
            openPage(url, null);
        }

        @JavascriptInterface
        public void performClickCustomUA(final String title, final String url) {
            Logger.e("performClickCustomUA:" + url);
            isMobileWebView = true;
            performClick(title, url);
        }

        @JavascriptInterface
        public void performClick(final String url) {
            openPage(url, null);
        }

        /**
         * Picks the screen by URL path. A URL containing "/task/" opens the item page. One
         * containing "/tasks/" does not contain "/task/" and opens the category page. Anything
         * else opens outside the app through ACTION_VIEW. The title is not used.
         */
        void openPage(final String url, final String title) {
            Intent intent;

            if (url.contains("/task/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_item_page");
                intent.putExtra("gigs_link", url);
            } else if (url.contains("/tasks/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_category_page");
                intent.putExtra("gigs_cat_link", url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            if (isMobileWebView) {
                isMobileWebView = false;
                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }

            startActivity(intent);
        }

        @JavascriptInterface
        public void performClick(final String title, final String url) {
            switch (title) {
                default:
                    Intent intent = new Intent(getActivity(), SubActivity.class);
                    intent.putExtra("page_type", "other_page");
                    intent.putExtra("webview.url", url);
                    intent.putExtra("webview.title", title);

                    if (isMobileWebView) {
                        isMobileWebView = false;
                        intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
                    }

                    startActivity(intent);
                    break;
            }
        }

        @JavascriptInterface
        public void viewImage(final String url) {
            Intent intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra("page_type", "image_viewer_page");
            intent.putExtra("image_url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openExternalApp(final String url, final String link) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException activityNotFoundException) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }

        @JavascriptInterface
        public void popUp(final String msg) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void confirmDialog(final String title, final String message, final String callback) {
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:" + callback);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }

        @JavascriptInterface
        public void openGallery(String callback) {
            mKitKatUploadFileCallback = callback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, SELECT_PICTURE);
        }

        @JavascriptInterface
        public void onUploadComplete() {
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(false);
            }
        }

        @JavascriptInterface
        public void openLink(String link) {
            if (link != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsRemovedFlagSecure = true;
                        Window window = getActivity().getWindow();
                        if (window != null) {
                            window.setFlags(0, WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                });

                Uri uri = Uri.parse(link);

                if (uri != null) {
                    if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                        if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
                            try {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                // Keeps the query of the Play web link, such as "id=x", and
                                // appends it to a market details URI. If no app handles market
                                // links, the original link opens instead.
                                viewIntent.setData(Uri.parse("market://details?" + uri.getQuery()));
                                startActivity(viewIntent);
                            } catch (ActivityNotFoundException anfe) {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setData(Uri.parse(link));
                                startActivity(viewIntent);
                            }
                        } else {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(Uri.parse(link));
                            startActivity(viewIntent);
                        }
                    } else if (uri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(link));
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException err) {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(Uri.parse(link));
                            startActivity(viewIntent);
                        }
                    } else {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(link));
                        startActivity(viewIntent);
                    }
                }
            }
        }

        @JavascriptInterface
        public void setLoading(final boolean visible) {
            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(visible);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void showProgress(final boolean show) {
            if (mSwipeContainer != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mSwipeContainer.setRefreshing(show);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showSnackbar(String message) {
            if (!getActivity().isFinishing()) {
                AppUtils.showSnackBar(message, getActivity());
            }
        }

        @JavascriptInterface
        public void callSupport() {
            AppUtils.openSupport(getContext());
        }

        @JavascriptInterface
        public void createCallbackListener(String action) {
            if (null != getContext()) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCallbackListener, new IntentFilter(action));
            }
        }

        @JavascriptInterface
        public void triggerCallbackListener(String param, String action) {
            Intent intent = new Intent(action);
            intent.putExtra(CALLBACK_PARAM, param);

            if (null != getContext()) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @JavascriptInterface
        public void enableAppUsagePermission(String callback) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                AppUsageStateManager.openAppUsagePermission(getActivity());
                mAppUsageCallback = callback;
            }
        }

        @JavascriptInterface
        public String checkAppUsage(String packageName) {
            AppUsageResponse response = new AppUsageResponse();
            response.enabled = AppUsageStateManager.checkAppUsagePermission(getContext());

            AppUsageStateManager usageState = new AppUsageStateManager(getContext());
            response.appUsageTime = usageState.getAppUsageTime(packageName);
            response.appInstalledTime = usageState.getAppInstalledTime(getContext(), packageName);

            return App.gson().toJson(response);
        }

        @JavascriptInterface
        public void openAutoRedirectPage(boolean isFeatured) {
            Intent intent = new Intent(getActivity(), SubActivity.class);
            intent.putExtra("page_type", "auto_redirect_page");
            intent.putExtra("is_featured", isFeatured);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openYoutubeVideo() {
            this.openYoutubeVideo(false);
        }

        @JavascriptInterface
        public void openYoutubeVideo(boolean isFeatured) {
            this.openGenericVideo(isFeatured, 0);
        }

        @JavascriptInterface
        public void openGenericVideo(boolean isFeatured, int category) {
            String appKey = Offerwall.getAppKey(getContext());
            String userId = Offerwall.getUserId(getContext());

            if (getActivity() != null && appKey != null && userId != null) {
                HashMap<String, String> params = Offerwall.getParams(getContext());
                params.put("is_featured", String.valueOf(isFeatured));
                params.put("ty", "full");

                if (category > 0) {
                    params.put("video_category", String.valueOf(category));
                } else {
                    params.remove("video_category");
                }

                TorvitoVideo.initApp(getActivity(), appKey, userId, params);
                TorvitoVideo.show();
            }
        }

        @JavascriptInterface
        public void clearHistory() {
            mIsClearHistory = true;
        }

        @JavascriptInterface
        public String getScreenshotBase64(String fileName) {
            String filePath = mScreenshot.findScreenshotFile(fileName);
            if (filePath != null) {
                if (null != getContext() && ScreenshotManager.hasStoragePermission(getContext())) {
                    File file = new File(filePath);
                    if (file.exists() && file.length() > 0) {
                        Bitmap bitmap = BitmapFactory.decodeFile(mScreenshot.findScreenshotFile(fileName));
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("image", bitMapToString(bitmap));
                            jsonObject.put("size", getImageSize(filePath));

                            return jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

        @JavascriptInterface
        public void openPlaystoreScreenshotService(String fileName, String packageName) {
            this.openScreenshotService(fileName, packageName, "com.android.vending");
        }

        @JavascriptInterface
        public void openScreenshotService(String fileName, String packageName) {
            String topMostApp;
            if (URLUtil.isValidUrl(packageName)) {
                topMostApp = "browser";
            } else {
                topMostApp = packageName;
            }

            this.openScreenshotService(fileName, packageName, topMostApp);
        }

        @JavascriptInterface
        public void deleteScreenshot(String fileName) {
            String screenshotFileName = mScreenshot.findScreenshotFile(fileName);
            if (screenshotFileName != null) {
                File file = new File(screenshotFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        @JavascriptInterface
        public void openScreenshotService(String fileName, String packageName, String topMostApp) {
            if ((null != getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString("file_name", fileName);
                bundle.putString("gig_filter_link", mGigsFilterUrl);
                bundle.putString("gig_link", mUrl);
                if (URLUtil.isValidUrl(topMostApp)) {
                    bundle.putString("opened_app", topMostApp);
                    bundle.putString("top_most_app", packageName);
                } else {
                    bundle.putString("opened_app", packageName);
                    bundle.putString("top_most_app", topMostApp);
                }

                mScreenshot.start(getActivity(), ExtendWebViewFragment.this, bundle);
            }
        }
    }

    /**
     * Handles pop-up windows, file choosers and alerts. Alerts carry evalJS results back to Java.
     */
    public class CustomWebChromeClient extends WebChromeClient {

        /**
         * Only the latest pop-up is held, so a second window replaces the references to the first.
         */
        private WebView mWebviewPop;
        private AlertDialog dialog;
        private ProgressBar pb;

        /**
         * Shows a requested new window as a fresh WebView inside a dialog.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            Logger.e("onCreateWindow");
            mWebviewPop = new WebView(getContext());
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new WebViewClient());
            // The pop-up uses this same client, so its own window requests and its close come back
            // here.
            mWebviewPop.setWebChromeClient(this);
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(true);
            mWebviewPop.getSettings().setSaveFormData(true);

            dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog).create();
            dialog.setTitle("");
            dialog.setView(mWebviewPop);

            dialog.show();
            // Clears the focus flags so text fields in the pop-up can take focus and bring up the
            // keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);
            }

            // Handing the new WebView back through the transport message is what lets the page's
            // window request finish.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            try {
                mWebviewPop.destroy();
            } catch (Exception e) { }
            try {
                dialog.dismiss();
            } catch (Exception e) { }
        }

        /**
         * Answers any earlier pending callback with null before storing the new one. It then opens
         * a gallery chooser and offers the camera beside it when a camera app resolves.
         */
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app, takePictureIntent stays as created but is never added, because
            // the extra is set inside this check only.
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }

            }
            Intent contentSelectionIntent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            // The gallery, with the camera offered beside it when one can take the photo
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
            if (takePictureIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
            }

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType) {
            mUploadMessage = uploadMsg;

            File imageStorageDir = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            File file = new File(imageStorageDir + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis()) + ".jpg");

            mCapturedImageURI = Uri.fromFile(file); // save to the private variable

            final Intent captureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();

            String[] arr = message.split("\\|");
            int order;
            try {
                // The text before the first pipe must be an evalJS id.
                order = Integer.parseInt(arr[0]);
            } catch (NumberFormatException e) {
                // Not an evalJS result, e.g. a plain alert from the page
                return true;
            }
            EvalCallback callback = mCallbacks.get(order);

            if (callback != null) {
                // Removed before the callback runs, so each id fires once and the map does not
                // grow.
                mCallbacks.remove(order);

                StringBuilder sb = new StringBuilder();

                // Joins the pieces after the id back with "|". For "3|a|b" this gives "a|b".
                for (int i = 1; i < arr.length; ++i) {
                    if (i > 1) {
                        sb.append("|");
                    }
                    sb.append(arr[i]);
                }

                callback.onComplete(sb.toString());
            }

            return true;
        }
    }

    /**
     * Receives the JavaScript sent by triggerCallbackListener, runs it in this fragment's page,
     * and unregisters itself after the first broadcast.
     */
    BroadcastReceiver mCallbackListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                mWebView.loadUrl("javascript:" + intent.getStringExtra(CALLBACK_PARAM));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };
}
