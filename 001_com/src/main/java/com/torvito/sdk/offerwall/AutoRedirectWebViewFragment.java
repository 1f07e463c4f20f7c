/*
 * Shows a series of web pages, each of which must stay open for a minimum time before it is
 * verified and the next one is fetched. onActivityCreated starts a redirect-page request on a
 * BackgroundWorker, and executeTaskInBackground runs it through GigsApi. onBackgroundTaskCompleted
 * then either starts a countdown for the returned page or reports that none is available. The
 * countdown begins in the web client's onPageFinished and ticks once a second in
 * UpdateTimerRunnable. At zero it sends a verify request, and that request's completion feeds the
 * next page back through the same path, while a touch on the web view makes the flow wait for a
 * button tap instead.
 */
package com.torvito.sdk.offerwall;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.ResourcesUtil;

import java.util.Locale;

public class AutoRedirectWebViewFragment extends ExtendWebViewFragment implements View.OnTouchListener, BackgroundWorker.Callbacks {

    private static final String TASK_INIT = "autoRedirectWebview_fragment.init";

    private static final String TASK_GET_REDIRECT_PAGE = "gigs_backend.getRedirectPage";
    private static final String TASK_VERIFIED_REDIRECT_PAGE = "gigs_backend.verifyRedirectPage";
    private static final String OBJ_GIGS_BACKEND = "gigs_backend.getPage";

    private View mView;
    private WebView mWebView;
    private FloatingActionButton mFab;
    private TextView mFabCountDown;
    private ActionBar mActionBar;
    private BackgroundWorker mWorker;
    private GigsApi mGigsBackend;
    private Handler mHandler;
    private AutoRedirectGigsResponse mResponse;
    /**
     * Countdown state. 0 means a page was set and the timer is waiting for onPageFinished, and
     * positive values count the seconds shown. -1 stops UpdateTimerRunnable until startCountDown
     * resets the count to 0.
     */
    private int mElapsedSeconds;
    private int mMinSurfPageTime;
    private UpdateTimerRunnable mUpdateRunnable;
    private boolean mIsPause;
    /**
     * Set by any touch on the web view. While it is true, a completed request waits for a button
     * tap instead of starting the next page at once.
     */
    private boolean mIsTouch;
    private ProgressBar mFabProgress;
    private AlertDialog mNoPageDialog;
    /**
     * Records a "no page" answer that arrived after a touch, so the dialog is shown from the next
     * button tap instead.
     */
    private boolean mIsNoPageAvailable;

    public static AutoRedirectWebViewFragment newInstance(Bundle args) {
        AutoRedirectWebViewFragment fragment = new AutoRedirectWebViewFragment();

        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);
        mWebView = mView.findViewById(R.id.web);
        mWebView.setOnTouchListener(this);
        mFab = mView.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pending "no page" answer takes priority over starting a countdown. The flag is
                // cleared, so a later tap goes to startCountDown.
                if (mIsNoPageAvailable) {
                    pageNotAvailable();
                    mIsNoPageAvailable = false;
                } else {
                    startCountDown();
                }
            }
        });
        mFabCountDown = mView.findViewById(R.id.fab_countdown);
        mFabProgress = mView.findViewById(R.id.fab_progress);

        mFabProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView.setWebViewClient(new AutoRedirectCustomWebViewClient(mView, mUrl, TASK_INIT));
        mWebView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            mActionBar = activity.getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setTitle("");
                mActionBar.setSubtitle("");
                mActionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(true);
            }
        }
        // The worker is created once per fragment instance. The GigsApi stored in it under
        // OBJ_GIGS_BACKEND is reused when present; otherwise a new one is created and stored
        // there.
        if (mWorker == null) {
            mWorker = new BackgroundWorker(getActivity());
            mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
            if (mGigsBackend == null) {
                mGigsBackend = new GigsApi(getContext());
                mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
            }
        }
        // Each onActivityCreated requests a page, so a recreated activity starts the flow over.
        mWorker.executeNewTask(TASK_GET_REDIRECT_PAGE, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        // Resumes ticking with no delay after onPause removed the pending tick.
        if (mHandler != null && mUpdateRunnable != null) {
            mHandler.postDelayed(mUpdateRunnable, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
        if (mHandler != null && mUpdateRunnable != null) {
            mHandler.removeCallbacks(mUpdateRunnable);
        }
    }

    @Override
    public Result executeTaskInBackground(@NonNull String task, @Nullable Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        // Both tasks pass the fragment's "is_featured" argument, false by default, on to the
        // GigsApi call.
        if (getArguments() != null) {
            args.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
        }

        switch (task) {
            case TASK_GET_REDIRECT_PAGE:
                return mGigsBackend.getRedirectPage(args);

            case TASK_VERIFIED_REDIRECT_PAGE:
                return mGigsBackend.verifyRedirectPage(args);

            default:
                return super.executeTaskInBackground(task, args);

        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        super.onBackgroundTaskCompleted(task, result);
        switch (task) {
            case TASK_GET_REDIRECT_PAGE:
            case TASK_VERIFIED_REDIRECT_PAGE:
                // A failed Result changes nothing here, so the button and spinner stay as they
                // were.
                if (result.isSuccess()) {
                    mResponse = (AutoRedirectGigsResponse) result.getResult();
                    if (mResponse.success) {
                        mFab.setVisibility(View.VISIBLE);
                        // After a touch, the button becomes a tappable "next" control and -1 halts
                        // any running timer. Without a touch, the next page starts straight away.
                        if (mIsTouch) {
                            mElapsedSeconds = -1;
                            mFab.setClickable(true);
                            mFab.setBackgroundTintList(ColorStateList.valueOf(ResourcesUtil.getColor(R.color.primary)));
                            mFabProgress.setVisibility(View.INVISIBLE);
                        } else {
                            startCountDown();
                        }
                    } else {
                        mFab.setVisibility(View.GONE);
                        mFabProgress.setVisibility(View.INVISIBLE);
                        // Without a touch the dialog appears at once. After a touch it waits for
                        // the next button tap, through mIsNoPageAvailable.
                        if (!mIsTouch) {
                            pageNotAvailable();
                        } else {
                            mIsNoPageAvailable = true;
                        }
                    }
                }
                break;

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouch = true;
                break;
        }
        // Returning false leaves the event to the WebView, so scrolling and taps still work; only
        // ACTION_DOWN is recorded.
        return false;
    }

    public void pageNotAvailable() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A dialog already on screen is not shown a second time. The dialog cannot be
            // cancelled, and its OK button finishes the activity.
            if (mNoPageDialog == null || !mNoPageDialog.isShowing()) {
                mNoPageDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Dialog))
                        .setCancelable(false)
                        .setMessage(R.string.no_page_retry)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        }
        // Cleared even when no dialog was shown, so later completions start pages automatically
        // again.
        mIsTouch = false;
    }

    private class AutoRedirectWebViewJavascriptInterface extends CustomJavascriptInterface {

    }

    public class AutoRedirectCustomWebViewClient extends CustomWebViewClient {

        AutoRedirectCustomWebViewClient(@NonNull View view, @NonNull String url, @NonNull String task) {
            super(view, url, task);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The timer starts only for a page with a real title, so about:blank is skipped, and
            // only while mElapsedSeconds is 0, that is, right after startCountDown. Pages loaded
            // during a running countdown find a positive count and do not restart it.
            if (mActionBar != null && !view.getTitle().equals("about:blank")) {
                mActionBar.setTitle(view.getTitle());
                if (mElapsedSeconds == 0) {
                    mHandler = new Handler(Looper.getMainLooper());
                    mUpdateRunnable = new UpdateTimerRunnable();
                    mHandler.postDelayed(mUpdateRunnable, 0);
                    mFabProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    class UpdateTimerRunnable implements Runnable {
        @Override
        public void run() {
            // Paused or stopped ticks return without rescheduling, so the chain ends until
            // onResume or a newly loaded page posts it again.
            if (mIsPause || mElapsedSeconds == -1) {
                return;
            }

            // With a 30-second min_watch_time, the first tick shows "29s" and the tick at 29 s
            // shows "0s". The tick at 30 s finds 30 >= 30 and sends the verify request with the
            // page's gid and ts instead of rescheduling.
            if (mElapsedSeconds >= mMinSurfPageTime) {
                mFab.setImageResource(R.drawable.ic_next);
                mFabCountDown.setVisibility(View.INVISIBLE);
                mFabProgress.setVisibility(View.VISIBLE);
                Bundle args = new Bundle();
                args.putString("tid", mResponse.gid);
                args.putInt("ts", mResponse.ts);
                mWorker.executeNewTask(TASK_VERIFIED_REDIRECT_PAGE, args, AutoRedirectWebViewFragment.this);
                return;
            }

            mElapsedSeconds++;
            mFabCountDown.setText(String.format(Locale.US, "%ds", (mMinSurfPageTime - mElapsedSeconds)));
            mHandler.postDelayed(this, 1000);
        }

    }

    /**
     * Sets up the next page from mResponse. It stores the page's minimum watch time and resets the
     * count to 0, so that onPageFinished will start the timer. It then passes the page URL to
     * setUrl, and greys out and disables the button while the countdown text is shown.
     */
    private void startCountDown() {
        mIsTouch = false;
        mMinSurfPageTime = mResponse.page_info.min_watch_time;
        mElapsedSeconds = 0;
        setUrl(mResponse.page_info.url);
        mFab.setBackgroundTintList(ColorStateList.valueOf(ResourcesUtil.getColor(R.color.text_grey)));
        mFab.setClickable(false);

        mFabCountDown.setVisibility(View.VISIBLE);
        mFab.setImageResource(0);
    }
}
