/*
 * Shows the help page in a WebView. The hosting activity passes "vpn" and "gig" flags as
 * arguments, and onCreate reads them. onCreateView sets the action bar and builds the page URL
 * once from those flags. onViewCreated hands that URL to a page client and exposes a JavaScript
 * bridge named "faq". Neither the client nor the bridge adds anything to its base class, so
 * loading and bridge calls follow the shared web view fragment behavior.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;

public class OfferwallFragmentHelp extends ExtendWebViewFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {
    private static final String TASK_INIT = "faq_webview.init";
    public static final String ARG_VPN = "vpn";
    public static final String ARG_GIG = "gig";
    private View mView;
    private WebView mWebView;
    private String mUrl;
    private boolean mIsVpn;
    private boolean mIsGigAvailable;

    protected static OfferwallFragmentHelp newInstance(Bundle arguments) {
        OfferwallFragmentHelp f = new OfferwallFragmentHelp();

        if (arguments == null) {
            arguments = new Bundle();
        }

        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing flags default to false, so a fragment started without them requests the page
            // with vpn=0 and gig=0.
            mIsVpn = arguments.getBoolean(ARG_VPN, false);
            mIsGigAvailable = arguments.getBoolean(ARG_GIG, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mWebView = mView.findViewById(R.id.web);

        // The URL is built only while mUrl is null, so a recreated view reuses the URL this
        // fragment instance already built.
        if (mUrl == null) {
            mUrl = getUrl();
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = mWebView.getSettings();
        // Caching is off so each opening fetches the current help content.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new FaqCustomWebViewClient(mView, mUrl, TASK_INIT));
        mWebView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    /**
     * Appends the two flags as 0/1 query parameters to the FAQ link from the API, which is
     * expected to already contain a query string. With a VPN detected and no gig available, the
     * link gains "&vpn=1&gig=0".
     */
    private String getUrl() {
        String url = GigsApi.getFaqUrl();

        url += "&" + "vpn" + "=" + (mIsVpn ? 1 : 0);
        url += "&" + "gig" + "=" + (mIsGigAvailable ? 1 : 0);

        return url;
    }

    private class FaqCustomWebViewClient extends CustomWebViewClient {
        public FaqCustomWebViewClient(View rootView, String initGateUrl, String initTask) {
            super(rootView, initGateUrl, initTask);
        }
    }

    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface {

    }
}
