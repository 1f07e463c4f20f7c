/*
 * Shows one wall page in a WebView. onCreateView inflates the layout, keeps it in mView and sets
 * the action bar title from the arguments. onViewCreated then finds the WebView in mView and
 * attaches the page client, the chrome client and the JavaScript interface. The client receives
 * the URL and the task name from here, so mView must be set before onViewCreated runs.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;

/**
 * Any other page opened from the wall: loads "webview.url" under the title "webview.title", with
 * the wall's JavaScript bridge.
 */
public class WebviewFragment extends ExtendWebViewFragment {

    /**
     * The task name handed to the page client along with the URL.
     */
    private static final String TASK_INIT = "other_webview_fragment.init";
    public static final String WEBVIEW_URL = "webview.url";
    public static final String WEBVIEW_TITLE = "webview.title";

    private View mView;

    public static WebviewFragment newInstance(Bundle args) {
        WebviewFragment fragment = new WebviewFragment();
        // The empty-bundle fallback keeps getArguments from being null; without a WEBVIEW_URL
        // entry the client receives a null URL.
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast expects an AppCompatActivity host; the title is set only when that host has a
        // support action bar.
        ActionBar actionBar = activity != null ? activity.getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(getArguments().getString(WEBVIEW_TITLE, ""));
        }
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = mView.findViewById(R.id.web);
        webView.setWebViewClient(new OtherWebViewClient(mView, getArguments().getString(WEBVIEW_URL), TASK_INIT));
        webView.setWebChromeClient(new CustomWebChromeClient());
        // Scripts on the page reach this object as window.webview.
        webView.addJavascriptInterface(new OtherJavascriptInterface(), "webview");
    }

    /**
     * Adds nothing to CustomWebViewClient: the root view, URL and task go straight to its
     * constructor.
     */
    private class OtherWebViewClient extends CustomWebViewClient {
        OtherWebViewClient(View rootView, String url, String task) {
            super(rootView, url, task);
        }
    }

    /**
     * Adds no methods of its own to CustomJavascriptInterface.
     */
    private class OtherJavascriptInterface extends CustomJavascriptInterface {
    }
}
