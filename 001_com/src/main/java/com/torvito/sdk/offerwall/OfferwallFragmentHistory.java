/*
 * Shows the gigs history page in a WebView and opens individual gigs from it. A local broadcast
 * receiver is registered on attach and removed on detach, and it only marks the list as stale. The
 * actual reload happens on the next onResume, so when a gig page reports a submission, the history
 * the user returns to is refreshed. Links clicked in the page reach a JavaScript bridge named
 * "gigs", which opens http or https links in a new SubActivity showing a gig page. After the
 * activity is created, a gig link saved in preferences is opened once and then removed.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.util.PreferenceStore;

public class OfferwallFragmentHistory extends ExtendWebViewFragment {
    public static final String OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER = "offerwall_gigs_history_refresh";
    public static final String OFFERWALL_GIGS_HISTORY_TASK_INIT = "offerwall_gigs_history_task_init";
    static final String TAG = "offerwall_fragment_history_tag";
    private View mView;
    private WebView mWebView;
    /**
     * Set by the refresh receiver and consumed in onResume. Several broadcasts arriving while the
     * fragment is in the background lead to a single reload.
     */
    private boolean mNeedRefresh = false;
    private PreferenceStore mSharedPref;

    protected static OfferwallFragmentHistory newInstance(Bundle arguments) {
        OfferwallFragmentHistory f = new OfferwallFragmentHistory();
        f.setArguments(arguments);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        if (getActivity() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.history);
            }
        }

        mWebView = mView.findViewById(R.id.web);

        // The preference store is created here because onActivityCreated reads from it and runs
        // after onCreateView.
        mSharedPref = new PreferenceStore(getContext());

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedRefresh) {
            // Cleared before reloading, so later resumes do not reload again unless a new
            // broadcast arrives.
            mNeedRefresh = false;
            onRefresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // open a stored gigs link once, then drop it from the preferences
        String gigsLink = mSharedPref.getString(OfferwallFragmentGigsItem.GIGS_LINK, null);
        if (gigsLink != null) {
            Intent intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE);
            intent.putExtra(OfferwallFragmentGigsItem.GIGS_FILTER_LINK, mUrl);
            intent.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, gigsLink);
            // The value is removed before the activity starts, so the stored link opens only once
            // even if this fragment is created again.
            mSharedPref.removeValue(OfferwallFragmentGigsItem.GIGS_LINK);
            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String url = GigsApi.getHistoryUrl();

        mWebView.setWebViewClient(new GigsHistoryCustomWebViewClient(
                mView, url, OFFERWALL_GIGS_HISTORY_TASK_INIT));
        mWebView.addJavascriptInterface(new GigsHistoryJavascriptInterface(), "gigs");
    }

    private class GigsHistoryJavascriptInterface extends CustomJavascriptInterface {

        /**
         * Links without an http or https scheme are dropped. The activity is started from the main
         * looper because bridge calls arrive on a WebView background thread. The history page's
         * current URL is passed along as the filter link.
         */
        @JavascriptInterface
        public void performClick(final String link, int index) {
            if (!isWebLink(link)) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), SubActivity.class);
                    intent.putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE);
                    intent.putExtra(OfferwallFragmentGigsItem.GIGS_FILTER_LINK, mWebView.getUrl());
                    intent.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, link);
                    startActivity(intent);
                }
            });
        }

        private boolean isWebLink(String link) {
            if (link == null) {
                return false;
            }
            String scheme = Uri.parse(link).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getContext() != null) {
            // Registering in onAttach and unregistering in onDetach keeps the receiver active
            // across view recreation. Broadcasts sent while a gig page is on top are therefore
            // still recorded.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHistoryRefreshReceiver, new IntentFilter(OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER));
        }
    }

    /**
     * Field initializers run when the fragment is constructed, so the receiver is already set when
     * onAttach registers it.
     */
    BroadcastReceiver mHistoryRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedRefresh = true;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHistoryRefreshReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHistoryRefreshReceiver);
        }
    }

    private class GigsHistoryCustomWebViewClient extends CustomWebViewClient {

        GigsHistoryCustomWebViewClient(View rootView, String initGateUrl, String initTask) {
            super(rootView, initGateUrl, initTask);
        }
    }

}
