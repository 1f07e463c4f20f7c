/*
 * Shows a single gig page in a WebView and relays its outcome to the rest of the offerwall. The
 * fragment reads the page link and title from its arguments and sets up the action bar. When the
 * view is created it wires up a page client, a chrome client and a JavaScript bridge named "gigs".
 * The page reports completed actions through the bridge, and these become local broadcasts that
 * refresh the offerwall or the history list. After each page load the page's "gigs_result" value
 * is read, and a submitted task id is broadcast before the hosting activity closes. A flag set by
 * the bridge also decides whether the back button walks WebView history or falls through to the
 * activity.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.model.GigsCreatedResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.video.core.Logger;
import com.torvito.util.AppUtils;
import com.screenshot.ScreenshotManager;

import java.util.Arrays;
import java.util.List;

public class OfferwallFragmentGigsItem extends ExtendWebViewFragment implements BackgroundWorker.Callbacks {
    private static final String TASK_INIT = "gigs_webview_fragment.init";
    public static final String GIGS_LINK = "gigs_link";
    public static final String GIGS_FILTER_LINK = "gigs_filter_link";
    public static final String GIGS_TITLE = "gigs_title";
    private String mGigsUrl;
    private String mGigsTitle;
    private SwipeRefreshLayout mSwipeContainer;
    private WebView mWebView;
    private View mView;
    /**
     * Set as soon as the page reports any completed action and never cleared. From then on, back
     * presses leave the page instead of stepping through WebView history.
     */
    private boolean mNoBackHistory;
    private View mErrorContainer;
    private TextView mErrorMessage;

    /**
     * A null bundle is replaced by an empty one so onCreate always finds arguments. The hosting
     * activity passes a copy of its intent extras here.
     */
    protected static OfferwallFragmentGigsItem newInstance(Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }

        OfferwallFragmentGigsItem f = new OfferwallFragmentGigsItem();
        f.setArguments(arguments);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the link, title and filter link from the arguments; any missing key leaves its
        // field null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mGigsUrl = bundle.getString(GIGS_LINK);
            mGigsTitle = bundle.getString(GIGS_TITLE);
            mGigsFilterUrl = bundle.getString(GIGS_FILTER_LINK);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // A null or empty title clears the bar text instead of keeping the title of the
                // previous screen.
                if (mGigsTitle != null && !mGigsTitle.isEmpty()) {
                    actionBar.setTitle(mGigsTitle);
                } else {
                    actionBar.setTitle("");
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = mView.findViewById(R.id.error_label);
        mSwipeContainer = mView.findViewById(R.id.swipeContainer);

        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    /**
     * Appends the screenshot capability flag as an extra query parameter, so the link is expected
     * to already carry a query string. For a link ending in "?id=5" on a device that can use
     * screenshots, the result ends in "?id=5&app_sc=1".
     */
    private String getUrl() {

        return mGigsUrl + "&app_sc=" +
                (ScreenshotManager.canUseScreenshots(getContext()) ? 1 : 0);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client receives the final URL, the init task name and the root view, so this must
        // run after onCreateView has inflated the layout.
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, getUrl(), TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Caching is turned off so each visit loads the gig page fresh instead of showing a stored
        // copy.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private class GigsJavascriptInterface extends CustomJavascriptInterface {

        @Override
        @JavascriptInterface
        public void popUp(String message) {
            if (getActivity() == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton("ok", null);
            builder.create().show();
        }

        /**
         * Called by the page with a comma-separated list of action names, matched
         * case-insensitively. For "Open,submitted" it sends the offerwall refresh broadcast and
         * then the history refresh broadcast. Unknown names are ignored, and a repeated name sends
         * its broadcast again.
         */
        @JavascriptInterface
        public void onActionComplete(String actions) {
            // Set before the context check, so back history is disabled even when the fragment is
            // already detached and no broadcast goes out.
            mNoBackHistory = true;

            List<String> actionList = Arrays.asList(actions.split(","));
            if (getContext() == null) {
                return;
            }
            for (String action: actionList) {

                switch (action.toLowerCase()) {

                    case "open":
                        Logger.e("onActionComplete:gigitem");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("offerwall_refresh_receiver"));
                        break;

                    case "submitted":
                        // refresh history
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(OfferwallFragmentHistory.OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER));
                        break;

                    default: break;
                }
            }
        }
    }

    private class GigsCustomWebViewClient extends CustomWebViewClient {
        /**
         * Remembers whether the current load was blocked, so onPageFinished can keep the web view
         * hidden.
         */
        private boolean isVpn = false;

        GigsCustomWebViewClient(View rootView, String initGateUrl, String initTask) {
            super(rootView, initGateUrl, initTask);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The VPN check runs on every page start, including navigations inside the page. When
            // a VPN is active, the error message replaces the page and any running refresh spinner
            // is stopped.
            if (AppUtils.getVpnStatus().equals("vpn") && getContext() != null) {
                mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);

                mErrorContainer.setVisibility(View.VISIBLE);

                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }

                mWebView.setVisibility(View.GONE);

                isVpn = true;
            } else {
                isVpn = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Keeps the page hidden at the end of a load that started while a VPN was active.
            if (isVpn) {
                mWebView.setVisibility(View.GONE);
            }

            // Reads the page's "gigs_result" value after every load; a null or empty value means
            // the page has nothing to report.
            evalJS("gigs_result", new EvalCallback() {
                @Override
                public void onComplete(String value) {
                    if (value == null || value.isEmpty()) {
                        return;
                    }

                    try {
                        GigsCreatedResponse gigsCreatedResponse = App.gson().fromJson(value, GigsCreatedResponse.class);
                        // The activity is checked for finishing because the result can arrive
                        // after the user has already left the screen.
                        if (gigsCreatedResponse != null && getActivity() != null && !getActivity().isFinishing()) {
                            if (gigsCreatedResponse.submitted_id != null && !gigsCreatedResponse.submitted_id.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(gigsCreatedResponse.submitted_id);
                                // Automated gigs get a "-1" suffix on the reported id, so
                                // submitted id "42" with automated set is sent as "42-1".
                                if (gigsCreatedResponse.automated) {
                                    sb.append("-1");
                                }

                                Intent intent = new Intent("offerwall_callback_receiver");
                                intent.putExtra("offerwall_submitted_task_id", sb.toString());
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                // Finishing the activity ends the gig flow once the id has been
                                // handed to the callback receiver.
                                getActivity().finish();

                            } else if (mWebView != null && mWebView.canGoBack()  && gigsCreatedResponse.automated) {
                                // Without a submitted id, an automated result on a page that has
                                // back history only asks the offerwall to refresh and keeps this
                                // screen open.
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("offerwall_refresh_receiver"));
                            }
                        }
                    } catch (IllegalStateException | JsonParseException ex) {
                        // A result that cannot be read as the expected JSON closes the screen
                        // rather than leaving the user on a page in an unknown state.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true when the press was consumed by stepping back in WebView history; false tells
     * SubActivity to run its default back handling. After any reported action the history is
     * skipped, so the user cannot return to an already completed step.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack() && !mNoBackHistory) {
            mWebView.goBack();
            return true;
        }

        return false;
    }
}
