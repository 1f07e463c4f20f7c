/*
 * Hosts a web-based offer wall in a WebView and decides whether to show the page or an error
 * panel. In onActivityCreated, a notice request runs on the BackgroundWorker when a query string
 * was passed in; its response, or the cached one, feeds loadGigs. loadGigs checks the bypass flag,
 * credential, enable flag and VPN status, then loads either the category link or a URL built from
 * the query. Two local broadcasts set state that onResume reads: one stores a submitted task id
 * that is handed to the page's setDraw function, the other asks for a reload of the current URL.
 * Page script calls back through an interface named "gigs" to open item pages, and pending links
 * kept in preferences are turned into SubActivity launches.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.video.core.Logger;
import com.torvito.sdk.video.core.Result;
import com.torvito.util.PreferenceStore;
import com.torvito.util.AppUtils;

import java.util.HashMap;

/**
 * Implements BackgroundWorker.Callbacks so the notice request's background step and its completion
 * are routed back here by task key.
 */
public class OfferwallFragment extends ExtendWebViewFragment implements BackgroundWorker.Callbacks{
    public static final String TAG = "offerwall_fragment_tag";
    public static final String GIGS_CAT_LINK = "gigs_cat_link";

    /**
     * Action names for the two local broadcasts, plus the extra key that carries a submitted task
     * id; receivers are registered in onAttach and unregistered in onDetach.
     */
    static final String CALLBACK_RECEIVER = "offerwall_callback_receiver";
    static final String OFFERWALL_REFRESH_RECEIVER = "offerwall_refresh_receiver";
    static final String SUBMITTED_TASK_ID = "offerwall_submitted_task_id";
    static final String OFFERWALL_GIGS_TASK_INIT = "offerwall_init_task";

    /**
     * Menu state read by onCreateOptionsMenu: HIDE_MENU keeps every item hidden, SHOW_MENU reveals
     * history and help; loadGigs sets it and invalidates the menu.
     */
    private final int HIDE_MENU = 1;
    private final int SHOW_MENU = 2;
    private int mStatus = HIDE_MENU;

    /**
     * QUERY_PARAMS keys the raw query inside the background task bundle; OBJ_NOTICE_API keys the
     * NoticeApi held by the worker so a recreated fragment reuses it.
     */
    private final String QUERY_PARAMS = "query_params";
    private final String OBJ_NOTICE_API = "obj_notice_api";
    private final String TASK_REQUEST_NOTICE = "task_request_offerwall_notice";

    private final String OBJ_GIGS_API = "obj_gigs_api";

    private String mQuery;
    private String mCategoryLink;
    public View mView;

    private boolean mNeedRefresh;
    private boolean mIsGigsAvailable = false;
    private BackgroundWorker mWorker;
    private Bundle mQueryBundle;

    private NoticeApi mNoticeApi;
    private NoticeResponse mNoticeResponse;

    private WebView mWebView;
    private View mErrorContainer;
    private TextView mErrorMessage;
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Task id delivered by the callback broadcast; an empty string means nothing is pending, and
     * onResume clears it once used.
     */
    public String mTaskIdSubmitted = "";
    private PreferenceStore mSharedPref;

    /**
     * Receiving a task id also cancels any pending refresh, so the next onResume passes the id to
     * the page instead of reloading it.
     */
    private BroadcastReceiver mCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e("mCallbackReceiver:onReceive");
            mTaskIdSubmitted = intent.getStringExtra(SUBMITTED_TASK_ID);
            mNeedRefresh = false;
        }
    };

    /**
     * Only sets the flag; the reload itself waits for the next onResume.
     */
    private BroadcastReceiver mOfferwallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e("mOfferwallReceiver:onReceive");
            mNeedRefresh = true;
        }
    };

    /**
     * A null bundle is replaced with an empty one, so getArguments is non-null later and
     * onActivityCreated goes on to check pending links.
     */
    public static OfferwallFragment newInstance(Bundle arg) {
        if (arg == null) {
            arg = new Bundle();
        }
        OfferwallFragment fragment = new OfferwallFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPref = new PreferenceStore(getContext());
        if (getArguments() != null) {
            // "offerwall_params" holds the raw query string; a null or empty value means no notice
            // request is made.
            mQuery = getArguments().getString("offerwall_params");
            mCategoryLink = getArguments().getString(GIGS_CAT_LINK, null);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.offerwall_menu, menu);
        // Every inflated item starts hidden, and only history and help are made visible, only in
        // SHOW_MENU state.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if (mStatus == SHOW_MENU) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.menu_history || menu.getItem(i).getItemId() == R.id.menu_help) {
                    menu.getItem(i).setVisible(true);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The intent is created before the id is checked; the history and help branches add their
        // extras to it before it is started below.
        Intent intent = new Intent(getActivity(), SubActivity.class);
        if (id == android.R.id.home) {
            if (getActivity() != null) getActivity().finish();
            return true;
        } else if (id == R.id.menu_history) {
            intent.putExtra("page_type", "history_page");

        } else if (id == R.id.menu_help) {
            intent = setupFaqParams(intent);

        }
        startActivity(intent);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        if (getActivity() != null) {
            final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // The logo layout is used only for the top-level wall (no category link, inside
                // OfferwallActivity); a category page inside SubActivity only hides the title.
                if (mCategoryLink == null && getActivity() instanceof OfferwallActivity) {
                    ab.setDisplayShowTitleEnabled(false);

                    ab.setDisplayShowHomeEnabled(true);
                    ab.setIcon(R.drawable.az_logo);
                    ab.setDisplayUseLogoEnabled(true);
                } else if (mCategoryLink != null && getActivity() instanceof SubActivity) {
                    ab.setDisplayShowTitleEnabled(false);
                }
            }
        }

        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = mView.findViewById(R.id.error_label);

        mSwipeContainer = mView.findViewById(R.id.swipeContainer);

        mWebView = mView.findViewById(R.id.web);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // JavaScript and DOM storage are enabled for the page and its bridge, and caching is off
        // so every load fetches from the network.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, "", OFFERWALL_GIGS_TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        // Page script reaches GigsJavascriptInterface under the name "gigs".
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The worker needs the activity, so it is built here; the NoticeApi is taken from the
        // worker and created and stored only when absent.
        mWorker = new BackgroundWorker(getActivity());
        mNoticeApi = (NoticeApi) mWorker.get(OBJ_NOTICE_API);
        // The cached response is read first so loadGigs has something to check when no new request
        // is made, as on the category-link path.
        mNoticeResponse = NoticeApi.getNoticeResponse(getContext());
        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }
        // A non-empty query starts the request, and its completion calls loadGigs; without one, a
        // category link loads from the cached response; with neither, nothing is loaded here.
        if (mQuery != null && !mQuery.isEmpty()) {
            mQueryBundle = new Bundle();
            mQueryBundle.putString(QUERY_PARAMS, mQuery);
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
        } else if(mCategoryLink!= null) {
            loadGigs();
        }

        // Example: a stored filter link containing "ty=3" opens the history page, with the stored
        // item link if any; "ty=faq" opens help; any other value opens a category page for that
        // link. Only the filter link is removed in this branch.
        if (getArguments() != null) {
            String pendingFilterLink = mSharedPref.getString("gigs_filter_link", null);
            String pendingLink = mSharedPref.getString("gigs_link", null);
            if (pendingFilterLink != null) {
                Intent goSub = new Intent(getContext(), SubActivity.class);
                if (pendingFilterLink.contains("ty=3")) {
                    goSub.putExtra("page_type", "history_page");
                    if (pendingLink != null) {
                        goSub.putExtra("gigs_link", pendingLink);
                    }
                } else if (pendingFilterLink.contains("ty=faq")) {
                    goSub = setupFaqParams(goSub);
                } else {
                    goSub.putExtra("page_type", "gigs_category_page");
                    goSub.putExtra(GIGS_CAT_LINK, pendingFilterLink);
                }
                mSharedPref.removeValue("gigs_filter_link");
                startActivity(goSub);
            } else if (pendingLink != null) {
                Intent goSubLink = new Intent(getContext(), SubActivity.class);
                goSubLink.putExtra("page_type", "gigs_item_page");
                goSubLink.putExtra("gigs_filter_link", mCategoryLink);
                goSubLink.putExtra("gigs_link", pendingLink);
                mSharedPref.removeValue("gigs_link");
                startActivity(goSubLink);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A submitted task id takes priority over a refresh; at most one of the two runs per
        // resume.
        if (!mTaskIdSubmitted.isEmpty()) {
            // Tell the page which task has just been submitted
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The id is wrapped in double quotes inside a javascript: URL, then cleared so
                    // a later resume does not send it again.
                    mWebView.loadUrl("javascript:setDraw(\"" + mTaskIdSubmitted + "\")");
                    mTaskIdSubmitted = "";
                }
            });
        } else if (mNeedRefresh && mWebView != null) {
            // The flag is cleared before reloading, so one broadcast causes one reload of the page
            // currently shown.
            mNeedRefresh = false;
            mSwipeContainer.setRefreshing(true);
            Logger.e("OnRefresh");
            setUrl(mWebView.getUrl());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration lasts from attach to detach, so broadcasts reach the fragment only while it
        // is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(mCallbackReceiver, new IntentFilter(CALLBACK_RECEIVER));
        LocalBroadcastManager.getInstance(context).registerReceiver(mOfferwallReceiver, new IntentFilter(OFFERWALL_REFRESH_RECEIVER));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            if (mCallbackReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackReceiver);
            }
            if (mOfferwallReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOfferwallReceiver);
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String taskKey, Bundle params) {
        Result result;
        switch (taskKey) {
            case TASK_REQUEST_NOTICE:
                HashMap<String, String> query = AppUtils.parseQuery(params.getString(QUERY_PARAMS));
                if (query.containsKey("app_key") && !query.get("app_key").isEmpty()
                        && query.containsKey("sub_pubid") && !query.get("sub_pubid").isEmpty()) {
                    result = mNoticeApi.request(query);
                } else {
                    result = new Result(com.torvito.sdk.video.core.Error.EMPTY);
                }
                break;
            default:
                result = super.executeTaskInBackground(taskKey, params);
        }
        return result;
    }

    @Override
    public void onBackgroundTaskCompleted(String taskKey, Result result) {
        switch (taskKey) {
            case TASK_REQUEST_NOTICE:
                if (result != null && result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    loadGigs();
                    return;
                } else {
                    if (result != null) {
                        if (result.getError() == com.torvito.sdk.video.core.Error.EMPTY) {
                            mView.findViewById(R.id.retry).setVisibility(View.GONE);
                        } else {
                            mErrorMessage.setText(result.getErrorMessage());
                        }
                    }
                    mErrorContainer.setVisibility(View.VISIBLE);
                    if (mSwipeContainer != null) {
                        mSwipeContainer.setRefreshing(false);
                    }
                }
                break;
        }
        super.onBackgroundTaskCompleted(taskKey, result);
    }

    /**
     * Example: is_police false, credential success, enable_gigs true and VPN status "none" loads
     * the URL and returns, and the page becomes visible in onPageFinished. Any other outcome ends
     * below with the web view hidden and the error panel shown.
     */
    private void loadGigs() {
        boolean isError = false;
        boolean isVpnError = false;
        boolean isVpnBypass = AppUtils.isPoliceBypassed(getContext());
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(true);
        }
        if (mNoticeResponse != null) {
            if (isVpnBypass || !mNoticeResponse.is_police) {
                if (mNoticeResponse.credential.success) {
                    mErrorContainer.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        // The top-level wall shows history and help; a category page hides them.
                        if (mCategoryLink == null)
                        {
                            mStatus = SHOW_MENU;
                            getActivity().invalidateOptionsMenu();
                        } else {
                            mStatus = HIDE_MENU;
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                    // The status must be exactly "none" to load; "vpn" gives the VPN message and
                    // any other value the general no-offer message.
                    if (mNoticeResponse.enable.enable_gigs && AppUtils.getVpnStatus().equals("none") && getContext() != null) {
                        HashMap<String, String> query = new HashMap<>();
                        if (mQuery != null) {
                            query = AppUtils.parseQuery(mQuery);
                        }
                        // mCategoryLink is used only if it is an http or https URL; otherwise the category
                        // URL is built from the parsed query.
                        String url = URLUtil.isNetworkUrl(mCategoryLink) ? mCategoryLink : GigsApi.getCategoryUrl(getContext(), query);
                        setUrl(url);
                        return;
                    } else {
                        if (AppUtils.getVpnStatus().equals("vpn")) {
                            isVpnError = true;
                        } else {
                            isError = true;
                        }
                    }
                } else {
                    // A non-empty credential message is shown as is, since neither error flag gets
                    // set on this path.
                    if (!mNoticeResponse.credential.msg.isEmpty()) {
                        mErrorMessage.setText(mNoticeResponse.credential.msg);
                    } else {
                        isError = true;
                    }

                }
            } else {
                isError = true;
            }
        } else {
            mErrorMessage.setText("Date Error");
        }
        if (isError) {
            mErrorMessage.setText(R.string.error_no_offer);
        } else if (isVpnError) {
            mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
        }
        mSwipeContainer.setRefreshing(false);
        mErrorContainer.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // With a link, the stored response is reused. Without one, the notice is requested again
        // with the original query bundle (an empty one when there was no query).
        if (mCategoryLink != null) {
            loadGigs();
        } else
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle != null ? mQueryBundle : new Bundle(), this);
    }

    /**
     * Checks VPN status at each page start; isVpn carries the result to onPageFinished so the page
     * stays hidden when loading was stopped.
     */
    private class GigsCustomWebViewClient extends CustomWebViewClient {
        private boolean isVpn = false;

        GigsCustomWebViewClient(View rootView, String url, String task) {
            super(rootView, url, task);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (AppUtils.getVpnStatus().equals("vpn") && getContext() != null) {
                mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
                mErrorContainer.setVisibility(View.VISIBLE);
                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }
                mWebView.stopLoading();
                mWebView.setVisibility(View.GONE);
                isVpn = true;
            } else {
                isVpn = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isVpn) {
                mWebView.setVisibility(View.GONE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
            }

            // The result of evalJS for "available": "1" sets mIsGigsAvailable, any other number
            // clears it, and null or empty leaves it unchanged. The flag is later passed to the
            // help page.
            evalJS("available", new EvalCallback() {

                @Override
                public void onComplete(String result) {
                    if (result != null && !result.isEmpty()) {
                        mIsGigsAvailable = Integer.valueOf(result) == 1;
                    }
                }
            });

        }
    }

    public boolean onBackPressed() {
        // Reports whether the press stepped back, so the wall closes only on a press with no
        // history left.
        boolean canGoBack = mWebView.canGoBack();
        if (canGoBack) {
            mWebView.goBack();
            mSwipeContainer.setRefreshing(true);
        }
        return canGoBack;
    }

    /**
     * Both check for a null web view, so they can be called before the view exists.
     */
    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        if(mWebView != null) {
            mWebView.goBack();
        }
    }

    /**
     * Exposes performClick to page script; it runs off the main thread, so the work is posted to
     * the main looper before touching the web view or starting an activity.
     */
    private class GigsJavascriptInterface extends CustomJavascriptInterface {

        @JavascriptInterface
        public void performClick(final String taskId, int status) {
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent goSub = new Intent(getContext(), SubActivity.class);
                            goSub.putExtra("page_type", "gigs_item_page");
                            // The current wall URL goes in as the filter link and the task id as
                            // the item link.
                            goSub.putExtra("gigs_filter_link", mWebView.getUrl());
                            goSub.putExtra("gigs_link", taskId);
                            startActivity(goSub);
                        }
                    }
            );
        }
    }

    /**
     * Adds help page extras: the availability flag from the last "available" result (false until
     * the page reports) and whether VPN status is currently "vpn". Returns the same intent.
     */
    private Intent setupFaqParams(Intent intent) {
        intent.putExtra("page_type", "help_page");
        intent.putExtra("gig", mIsGigsAvailable);
        intent.putExtra("vpn", AppUtils.getVpnStatus().equals("vpn"));
        return intent;
    }
}
