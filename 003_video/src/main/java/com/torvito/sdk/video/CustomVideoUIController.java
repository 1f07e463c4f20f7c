/*
 * Drives the overlay around an embedded video player. It loads a video described by a server
 * response, counts watched seconds, shows a skip button with a coin progress bar, and moves to the
 * next response once one is verified. Player events arrive through onReady, onStateChange and
 * onError. Callers start a video with initYtVideoInfo or initializeYtVideoInfo and feed the next
 * response into verifiedYtVideo; results go out through the nested Listener. Delayed steps are
 * posted on one main-thread Handler: ViewDelayRunnable starts the player view, DelayRunnable loads
 * the video after onReady, CountDownRunnable ticks each second, and ErrorCountDownRunnable reports
 * an error if playback never starts. The host must forward onResume, onPause and onDestroy, and in
 * the double-video activity mute state and skip clicks are coordinated with it by page index.
 */
package com.torvito.sdk.video;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v4.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.andexert.library.RippleView;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.player.PlayerConstants;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class CustomVideoUIController extends AbstractVideoPlayerListener
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Preference key for the auto-skip toggle. It is read by initUI and verifiedYtVideo and
     * written by onCheckedChanged.
     */
    public static final String YT_IS_AUTO_SKIP = "yt_is_auto_skip";
    /**
     * Preference key set from the checkbox in the skip dialog. Once it is true, openSkipDialog
     * skips at once without asking.
     */
    private static final String SKIP_DIALOG_VISIBILITY = "skip_dialog_visiblity";

    /**
     * String codes passed to Listener.youtubePlayableError by parsePlayerError. An error that is
     * not matched there is sent as "0".
     */
    private static final String ERROR_INVALID_PARAMETER_IN_REQUEST = "2";
    private static final String ERROR_HTML_5_PLAYER = "5";
    private static final String ERROR_VIDEO_NOT_FOUND = "100";
    private static final String ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER1 = "101";
    private static final String ERROR_VIDEO_LIVE_OFFLINE = "102";
    private static final String ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER2 = "150";


    /**
     * Player that this controller pauses, mutes and loads videos into.
     */
    private VideoPlayer youTubePlayer;
    private View mPanel;
    private View mLoadingBar;
    private View mAutoSkipContainer;
    private SwitchCompat mAutoSkipToggle;
    private Button mStopButton;
    private RoundCornerProgressBar mSkipProgress;
    private ImageView mSkipCoinImage;
    private ProgressBar mSkipLoading;
    private TextView mSkipCoin;
    private View mSkipCoinContainer;
    private View mSkipRevealView;
    private Button mSkipButton;
    private RippleView mSkipContainer;
    private ImageButton mVolume;
    private RippleView mVolumeContainer;
    private ImageButton mPipButton;
    private RippleView mPipContainer;
    private Button mOpenButton;
    private RippleView mOpenContainer;
    private TextView mLiveStatus;
    private View mLiveIndicator;

    /**
     * gid of the current response, used in every Listener report and returned by
     * getPlayingVideoId.
     */
    private String mIdVideoPlaying;
    private String mVideoUrl;
    private String mVideoType;
    private String mVideoUniqueId;
    /**
     * Seconds the user must watch before the endpoint is reported. It is also the maximum of the
     * skip progress bar.
     */
    private int mMinWatchTime;
    /**
     * Seconds allowed for playback to start. A value of zero or less disables the error countdown.
     */
    private int mErrorReportMaxTime;
    /**
     * Next response from verifiedYtVideo, waiting to be shown. It is cleared when
     * initializeYtVideoInfo starts a successful response, and reload restores it.
     */
    private EmbedGigsResponse mNextYtInfo;
    /**
     * Response now playing. reload replays it, redrawsCountdownBar reads its decimal places and
     * verifiedYtVideo reads its coins and continuous flag.
     */
    private EmbedGigsResponse mResponse;
    private int mTimestamp;
    private boolean mIsPipMode;
    private boolean mPlayerIsPlaying;
    /**
     * True when the response carried its own HTML player. Such videos get the error countdown, and
     * onResume does not repost the countdown for them.
     */
    private boolean mIsVideoHtmlExist;

    private int mPage;
    private Picasso mPicasso;

    private double mTotalCoinEarned;
    /**
     * Number of countdown ticks, incremented once per onCurrentSecond call. Above 300 it turns the
     * open button into the skip-now button.
     */
    private int mTotalTimeWatched;
    private String mCoinImageUrl;
    private String mVirtualCoin;

    private Activity mActivity;

    /**
     * Delay in ms before the next player start. It is zero for the first video and becomes
     * mDelayInterval after each start; onError, reload and a repeated onReady reset it to zero.
     */
    private int mDefaultInterval = 0;
    /**
     * Default gap in ms between videos. A positive constructor argument replaces it.
     */
    private int mDelayInterval = 10000;
    private Handler mHandler;

    /**
     * Set when a video ends or is skipped. While it is set, a verified next response is loaded
     * even without auto-skip, and onResume starts no error countdown.
     */
    private boolean mIsYtEnded;

    private SharedPreferencesUtil mPref;
    /**
     * In this mode the skip and open buttons stay hidden, the panel lets touches through, and
     * errors are reported as videoNotAvailable.
     */
    private boolean mIsPolice;

    private final int countdownInterval = 1000; // 1 second

    private CountDownRunnable mCountDownRunnable;
    private ViewDelayRunnable mViewDelayRunnable;
    private DelayRunnable mDelayRunnable;
    private ErrorCountDownRunnable mErrorCountdown;

    /**
     * Seconds counted for the current video. reload keeps it so DelayRunnable can restart a
     * non-live video from the same point.
     */
    private float mCurrentSeconds;

    /**
     * Allows the endpoint report once per countdown run. showUiVideo, the PAUSED state and a
     * continuous replay set it again.
     */
    private boolean mFirstTime;
    /**
     * True from a new response until its first onReady, so only that first load waits
     * mDefaultInterval.
     */
    private boolean mFirstOnReady;
    private boolean mIsOnPause;

    private Listener mListener;
    /**
     * Gate that lets a PLAYING state start the countdown only after a load, a pause or a
     * continuous replay, not on every PLAYING event.
     */
    private boolean mIsInitialize;

    private boolean mIsVideoError;
    /**
     * True until the first start of a video, when initial mute is settled against the other
     * player.
     */
    private boolean mIsVideoStart = true;
    private boolean mIsMute;
    private VideoPlayerView mPlayerView;

    public CustomVideoUIController(final Activity activity, final Listener listener, int page,
                                   View view, VideoPlayer youTubePlayer,
                                   final VideoPlayerView playerView, int delayInterval,
                                   boolean isPolice) {
        // All setup is in init so both constructors share it.
        init(activity, listener, page, view, youTubePlayer, playerView, delayInterval,
                isPolice);
    }

    public CustomVideoUIController(final Activity activity, final Listener listener, View view,
                                   VideoPlayer youTubePlayer,
                                   final VideoPlayerView playerView, int delayInterval,
                                   boolean isPolice) {
        // Same as the other constructor with page index 0.
        init(activity, listener, 0, view, youTubePlayer, playerView, delayInterval,
                isPolice);
    }

    private void init(final Activity activity, final Listener listener,
                      int page, View view, VideoPlayer youTubePlayer,
                      final VideoPlayerView playerView, int delayInterval,
                      boolean isPolice) {
        mActivity = activity;
        mListener = listener;
        mPicasso = new Picasso.Builder(mActivity.getApplicationContext()).build();
        // Coin image URL and virtual coin label come from the stored notice response. When there
        // is none, both stay null.
        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(mActivity.getApplicationContext());
        if (noticeResponse != null) {
            mCoinImageUrl = noticeResponse.coin;
            mVirtualCoin = noticeResponse.vc;
        }

        ResourcesUtil.init(activity);

        this.youTubePlayer = youTubePlayer;
        // A delayInterval of zero or less keeps the 10000 ms default.
        if (delayInterval > 0) {
            this.mDelayInterval = delayInterval;
        }

        // mIsPolice must be set before initViews, because initViews hides the skip container when
        // it is true.
        this.mIsPolice = isPolice;
        initViews(view);

        mPref = new SharedPreferencesUtil(activity);
        mPlayerView = playerView;
        // The Handler is bound to the main looper, so every posted runnable can touch views.
        mHandler = new Handler(Looper.getMainLooper());
        mPage = page;
    }

    /**
     * Looks up the overlay views. Each ripple container is wired to onClick, so the action runs
     * after the ripple animation ends. onPause removes these listeners and onResume sets them
     * again.
     */
    private void initViews(View view) {
        mPanel = view.findViewById(R.id.panel);
        mLoadingBar = view.findViewById(R.id.progress_bar);
        mAutoSkipContainer = view.findViewById(R.id.yt_auto_skip_container);
        mAutoSkipToggle = view.findViewById(R.id.yt_auto_skip);
        mStopButton = view.findViewById(R.id.stop_button);
        mAutoSkipToggle.setOnCheckedChangeListener(this);
        mLiveIndicator = view.findViewById(R.id.live_container);
        mLiveStatus = view.findViewById(R.id.live_status);
        mOpenButton = view.findViewById(R.id.open_button);
        mOpenContainer = view.findViewById(R.id.open_container);
        mSkipButton = view.findViewById(R.id.skip_button);
        mSkipContainer = view.findViewById(R.id.skip_container);
        mVolume = view.findViewById(R.id.volume_button);
        mVolumeContainer = view.findViewById(R.id.volume_container);
        mPipButton = view.findViewById(R.id.pip_button);
        mPipContainer = view.findViewById(R.id.pip_container);
        mSkipCoinImage = view.findViewById(R.id.skip_coin_image);
        mSkipCoin = view.findViewById(R.id.skip_coin);
        mSkipProgress = view.findViewById(R.id.skip_progress);
        mSkipLoading = view.findViewById(R.id.skip_loading);
        mSkipCoinContainer = view.findViewById(R.id.skip_coin_container);
        mSkipRevealView = view.findViewById(R.id.skip_reveal_view);

        if (mIsPolice) {
            mSkipContainer.setVisibility(View.GONE);
        }

        mSkipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (null != mSkipButton) {
                    onClick(mSkipButton);
                }
            }
        });

        mOpenContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mOpenButton != null) {
                    onClick(mOpenButton);
                }
            }
        });

        mVolumeContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mVolume != null) {
                    onClick(mVolume);
                }
            }
        });

        mPipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mPipButton != null) {
                    onClick(mPipButton);
                }
            }
        });
    }

    /**
     * Posts an ErrorCountDownRunnable that calls onError(UNKNOWN) after mErrorReportMaxTime
     * seconds; for example, 30 gives 30000 ms. A PLAYING state cancels it first through
     * stopErrorReportCountDown. Only HTML videos with a positive limit get one, and any pending
     * one is removed so that a single countdown runs.
     */
    private void createErrorReportCountdown() {
        if (mErrorReportMaxTime > 0 && mIsVideoHtmlExist) {
            if (mErrorCountdown != null) {
                mHandler.removeCallbacks(mErrorCountdown);
            }
            mErrorCountdown = new ErrorCountDownRunnable();
            mHandler.postDelayed(mErrorCountdown, mErrorReportMaxTime * 1000);
        }
    }

    /**
     * Nulling the reference keeps removeRunnableHandler from trying to remove it again.
     */
    private void stopErrorReportCountDown() {
        if (mErrorCountdown != null) {
            mHandler.removeCallbacks(mErrorCountdown);
            mErrorCountdown = null;
        }
    }

    /**
     * Puts the overlay back into its loading state: spinner, auto-skip toggle, stop button and
     * hidden action buttons. In PiP mode the spinner, toggle and stop button are left as they are.
     */
    private void initUI() {
        if (!mIsPipMode) {
            mLoadingBar.setVisibility(View.VISIBLE);
            mAutoSkipContainer.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            // The toggle shows the stored auto-skip choice, which is false if nothing is stored.
            mAutoSkipToggle.setChecked(mPref.getBooleanValue(YT_IS_AUTO_SKIP, false));
            if (!mIsPolice) {
                mSkipContainer.setVisibility(View.GONE);
                mSkipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
            }
        }
        mOpenButton.setVisibility(View.GONE);
        mVolume.setVisibility(View.GONE);
        mPipButton.setVisibility(View.GONE);
    }

    /**
     * Handles one countdown tick and returns whether CountDownRunnable should tick again. A false
     * return stops the ticking; the caller then shows the skip state if a next response with video
     * info is waiting.
     */
    private boolean onCurrentSecond(int second) {
        int roundNumber = Math.round(second);

        mTotalTimeWatched++;
        // With mMinWatchTime 0 the count never advances, so the check against 0 reports the
        // endpoint on the first tick. Otherwise the report fires when the count reaches
        // mMinWatchTime. mFirstTime limits it to once, and the skip button is replaced by a
        // spinner while the server verifies.
        if ((roundNumber == mMinWatchTime || roundNumber == 0) && mFirstTime) {
            mFirstTime = false;
            mListener.videoReachEndpoint(mIdVideoPlaying, mTimestamp);
            mSkipButton.setVisibility(View.GONE);
            mSkipLoading.setVisibility(View.VISIBLE);
            return false;
        }

        if (mFirstTime && roundNumber < mMinWatchTime) {
            if (!mIsPolice) {

                mSkipContainer.setVisibility(View.VISIBLE);
                mSkipContainer.setEnabled(false);
                mSkipButton.setVisibility(View.VISIBLE);
                mSkipLoading.setVisibility(View.GONE);
            }

            // Example: 125 seconds remaining gives withinHour 125 and 125 / 60 = 2, so "02:05"; 45
            // remaining gives "45s". Hours are dropped, so 3700 remaining gives withinHour 100 and
            // "01:40".
            int remaining = mMinWatchTime - roundNumber;
            int withinHour = remaining % 3600;
            String count;
            if (withinHour / 60 > 0) {
                count = String.format(Locale.US, "%02d:%02d", withinHour / 60, remaining % 60);
            } else {
                count = String.format(Locale.US, "%ds", remaining % 60);
            }

            // The formatted time is placed into a template from resources to form the button text.
            initSkipAdCountDown(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), count));

            return true;
        }

        return false;
    }

    /**
     * Shows the disabled countdown state of the skip button with its text. In PiP mode the button
     * is hidden and the coin image and container use compact sizes.
     */
    private void initSkipAdCountDown(String skipTxt) {
        removeLoadingUI();

        if (mSkipButton != null) {
            //skip button
            if (!mIsPipMode) {
                mSkipButton.setText(skipTxt);
                mSkipButton.setTextSize(12);
                int px = Utils.dpToPx(8);
                mSkipButton.setPadding(px, px, px, px);

                mSkipContainer.setEnabled(false);
            }
            // Coin image is 16 dp in PiP and 28 dp otherwise. The skip container is 40 dp and 60
            // dp in the same cases.
            ViewGroup.LayoutParams params = mSkipCoinImage.getLayoutParams();
            params.width = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            params = mSkipCoinImage.getLayoutParams();
            params.height = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            params = mSkipContainer.getLayoutParams();
            params.height = mIsPipMode ? Utils.dpToPx(40) : Utils.dpToPx(60);
            mSkipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);

            redrawsCountdownBar();
        }

        if (!mIsPipMode && mOpenButton != null && !mIsPolice) {
            // When more than 300 seconds are required or more than 300 ticks have passed, the open
            // button becomes "skip now". onClick recognizes that text and opens the skip dialog.
            if (mMinWatchTime > 300 || mTotalTimeWatched > 300) {
                mOpenButton.setEnabled(true);
                mOpenButton.setText(R.string.skip_video_now);
                mOpenButton.setVisibility(View.VISIBLE);
            } else {
                mOpenButton.setEnabled(false);
                mOpenButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches the skip button to its enabled state once a verification response is waiting. It
     * shows the green reveal and points the open button at the video's own site.
     */
    private void initSkipAd() {
        removeLoadingUI();

        // Proceeds only for a consistent next response, which is either a success with video info
        // or a failure without it. Any other case only redraws the coin text.
        if (mNextYtInfo != null &&
                ((mNextYtInfo.success && mNextYtInfo.video_info != null) ||
                (!mNextYtInfo.success && mNextYtInfo.video_info == null))) {
            if (mSkipButton != null) {
                //skip button
                if (!mIsPipMode) {

                    mSkipButton.setVisibility(View.VISIBLE);
                    mSkipButton.setText(R.string.yt_skip_video);
                    int px = Utils.dpToPx(8);
                    mSkipButton.setPadding(px, px, px, px);

                    mSkipContainer.setEnabled(true);
                    if (!mIsPolice) {
                        mSkipContainer.setVisibility(View.VISIBLE);
                    }
                }

                mSkipLoading.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = mSkipCoinImage.getLayoutParams();
                params.width = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
                params = mSkipCoinImage.getLayoutParams();
                params.height = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
                params = mSkipContainer.getLayoutParams();
                params.height = mIsPipMode ? Utils.dpToPx(40) : Utils.dpToPx(60);
                mSkipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);

                redrawsCountdownBar();
                reveal();
            }

            if (!mIsPipMode && mOpenButton != null && !mIsPolice) {
                // Example label: a type of "youtube_live" becomes "Watch on youtube". onClick
                // opens mVideoUrl in a browser for any label other than "skip now".
                if (mVideoUrl != null && mVideoType != null) {
                    mOpenButton.setEnabled(true);
                    mOpenButton.setText("Watch on " + mVideoType.replace("_live", ""));
                    mOpenButton.setVisibility(View.VISIBLE);
                } else {
                    mOpenButton.setEnabled(false);
                    mOpenButton.setVisibility(View.GONE);
                }

            }
        } else {
            redrawsCountdownBar();
        }
    }

    /**
     * Re-arms the endpoint report and clears the ended flag for the video about to play. The PiP
     * button is shown only where isSupportPip holds.
     */
    private void showUiVideo() {
        mFirstTime = true;
        mIsYtEnded = false;
        removeLoadingUI();
        mPipButton.setVisibility(isSupportPip() ? View.VISIBLE : View.GONE);
    }

    private void removeLoadingUI() {
        mLoadingBar.setVisibility(View.GONE);
        mAutoSkipContainer.setVisibility(View.GONE);
        mStopButton.setVisibility(View.GONE);
    }

    /**
     * PiP is offered only from Android O and only inside EmbedVideoActivity.
     */
    private boolean isSupportPip() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mActivity instanceof EmbedVideoActivity);
    }

    /**
     * Maps player errors to the ERROR_ codes by chained comparisons. Errors not listed, such as
     * UNKNOWN, give "0".
     */
    @NonNull
    private String parsePlayerError(PlayerConstants.PlayerError error) {
        return error.equals(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST) ? ERROR_INVALID_PARAMETER_IN_REQUEST : error.equals(PlayerConstants.PlayerError.HTML_5_PLAYER) ? ERROR_HTML_5_PLAYER : error
                .equals(PlayerConstants.PlayerError.VIDEO_NOT_FOUND) ? ERROR_VIDEO_NOT_FOUND : error
                .equals(PlayerConstants.PlayerError
                        .VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ?
                ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER1 :
                error.equals(PlayerConstants.PlayerError
                        .VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER)
                        ? ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER2 : error
                        .equals(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE)
                        ? ERROR_VIDEO_LIVE_OFFLINE : "0";
    }

    /**
     * Asks AppOpsManager whether this app's UID and package may enter picture-in-picture. Below
     * Android O, or when the service is missing, the answer is false.
     */
    private boolean enabledPictureInPicture() {
        AppOpsManager appOpsManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (appOpsManager = (AppOpsManager) mActivity.getSystemService(Context
                .APP_OPS_SERVICE)) != null) {
            return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    Utils.getAppId(mActivity.getApplicationContext())) == AppOpsManager
                    .MODE_ALLOWED;
        }
        return false;
    }

    /**
     * The activity decides which page is unmuted. In any other activity nothing happens.
     */
    private void toggleSound() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).unmuteVideoPlayer(mPage);
        }
    }

    /**
     * In the double-video activity, the first player to start becomes the unmuted one if no
     * unmuted player exists yet. Otherwise this player starts muted.
     */
    private void setInitialMute() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            if (!(((EmbedDoubleVideoActivity) mActivity).isUnmuteVideoExist())) {
                ((EmbedDoubleVideoActivity)mActivity).unmuteVideoPlayer(mPage);
            } else {
                setMute(true);
            }

        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every task pending on this Handler, including the
     * countdown, before the overlay goes back to loading with a black panel.
     */
    private void refreshUI() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        initUI();
        mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.black));
    }

    /**
     * Asks for confirmation before skipping without reward, unless the user earlier ticked the
     * checkbox and confirmed. The checkbox is saved only on confirm; cancel leaves both the
     * preference and the video unchanged.
     */
    private void openSkipDialog() {
        if (!mPref.getBooleanValue(SKIP_DIALOG_VISIBILITY, false)) {
            View checkBoxView = LayoutInflater.from(mActivity).inflate(R.layout.checkbox, null);
            final CheckBox checkbox = checkBoxView.findViewById(R.id.skip);
            new AlertDialog.Builder(
                    new ContextThemeWrapper(mActivity, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(checkBoxView)
                    .setTitle(ResourcesUtil.getString(R.string.skip_video_now))
                    .setMessage(ResourcesUtil.getString(R.string.skip_video_no_reward_desc))
                    .setPositiveButton(R.string.skip,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mPref.putBooleanValue(SKIP_DIALOG_VISIBILITY,
                                            checkbox.isChecked());
                                    mListener.skipVideo(mIdVideoPlaying);
                                    skipEmbedVideo();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .create()
                    .show();
        } else {
            mListener.skipVideo(mIdVideoPlaying);
            skipEmbedVideo();
        }
    }

    /**
     * Stops the current video. It pauses and refreshes the player, removes the pending runnables
     * and returns to the loading UI. mIsYtEnded lets a later verifiedYtVideo load the next
     * response.
     */
    private void skipEmbedVideo() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).unmuteSkipVideoPlayer(mPage);
            // For a non-HTML video the volume control comes back and the activity is told this
            // page is no longer playing.
            if (!mIsVideoHtmlExist) {
                setVolumeControl(true);
                ((EmbedDoubleVideoActivity) mActivity).setViewPlaying(false);
            }
        }
        youTubePlayer.pause();
        mIsYtEnded = true;
        mIsOnPause = true;
        mPlayerView.refreshPlayer();
        removeRunnableHandler();
        refreshUI();
    }

    /**
     * Shows the skip background in green. From Lollipop it uses a circular reveal from the
     * top-left corner, with a radius of 1.2 times the larger layout dimension; a 200 by 60 layout
     * gives 240. The work is posted so that it runs after the requested layout.
     */
    private void reveal() {
        mSkipRevealView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSkipRevealView.post(new Runnable() {
                @Override
                public void run() {
                    mSkipRevealView.forceLayout();
                    mSkipRevealView.requestLayout();
                    final float max = Math.max(mSkipRevealView
                            .getLayoutParams().width, mSkipRevealView.getLayoutParams().height);
                    final float distance = max * 1.2f;
                    final Animator va =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ViewAnimationUtils
                                    .createCircularReveal(
                                            mSkipRevealView,
                                            0, 0, 0, distance) : null;
                    mSkipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                    va.start();
                }
            });
        } else {
            mSkipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
        }
    }

    /**
     * Once layout finishes, copies the coin container's measured width to the progress bar and the
     * reveal view so that all three line up. The listener removes itself, so it runs for one
     * layout pass.
     */
    private void measureSkipContainerWidth() {
        mSkipCoinContainer.measure(0, 0);
        mSkipCoin.measure(0, 0);
        mSkipCoinContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        mSkipCoinContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mSkipProgress
                                .getLayoutParams().width = mSkipCoinContainer.getMeasuredWidth();
                        mSkipRevealView
                                .getLayoutParams().width = mSkipCoinContainer.getMeasuredWidth();
                        mSkipRevealView.measure(0, 0);
                    }
                });
    }

    /**
     * Unlike refreshUI, removes only these four runnables and leaves other handler tasks in place.
     */
    private void removeRunnableHandler() {
        if (mHandler != null) {
            if (mViewDelayRunnable != null) {
                mHandler.removeCallbacks(mViewDelayRunnable);
            }
            if (mDelayRunnable != null) {
                mHandler.removeCallbacks(mDelayRunnable);
            }
            if (mErrorCountdown != null) {
                mHandler.removeCallbacks(mErrorCountdown);
            }
            if (mCountDownRunnable != null) {
                mHandler.removeCallbacks(mCountDownRunnable);
            }
        }
    }

    /**
     * Redraws the coin image and text. The amount uses the response's coin_dp decimals; with
     * coin_dp 2, 1.5 becomes "1.50". Without a coin image URL, the virtual coin label is appended
     * instead. After onDestroy the Picasso instance is null, so no image is loaded.
     */
    private void redrawsCountdownBar() {
        mSkipLoading.setVisibility(View.GONE);
        mSkipCoinImage.setVisibility(View.VISIBLE);
        mSkipCoinImage.setVisibility((mCoinImageUrl != null && !mCoinImageUrl.isEmpty()) ? View
                .VISIBLE : View.GONE);
        if (mCoinImageUrl != null && !mCoinImageUrl.isEmpty() && mPicasso != null) {
            mPicasso.load(mCoinImageUrl).into(mSkipCoinImage);
        }
        String coin = mResponse != null ? String.format("%." + mResponse.coin_dp + "f",
                mTotalCoinEarned) :
                String.valueOf(mTotalCoinEarned);
        if (mCoinImageUrl == null || mCoinImageUrl.isEmpty()) {
            coin = String.format("%s %s", coin, mVirtualCoin);
        }
        mSkipCoin.setText(coin);
        measureSkipContainerWidth();
    }

    /**
     * Hides the PiP button while in PiP mode. If a next response is waiting, it redraws the skip
     * UI at the size that matches the mode.
     */
    public void setPipMode(boolean isPipMode) {
        this.mIsPipMode = isPipMode;
        mPipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);
        if (mNextYtInfo != null) {
            initSkipAd();
        }
    }

    /**
     * Posts DelayRunnable to load the video. The first onReady after a new response waits
     * mDefaultInterval, for example 10000 ms after an earlier video; a later onReady for the same
     * video resets it to 0. Afterwards the interval is set to mDelayInterval for the next start.
     */
    @Override
    public void onReady() {
        removeRunnableHandler();
        if (mDefaultInterval > 0 && !mFirstOnReady) {
            mDefaultInterval = 0;
        }
        mDelayRunnable = new DelayRunnable(mVideoUniqueId);
        mHandler.postDelayed(mDelayRunnable, mDefaultInterval);
        mDefaultInterval = mDelayInterval;
        mFirstOnReady = false;
    }

    /**
     * Reacts to player states. PLAYING cancels the error countdown and, when the gate is open,
     * starts the once-a-second countdown. ENDED moves to the next response. PAUSED re-arms the
     * gate. OFFLINE and a live ENDED are treated as a live-offline error.
     */
    @Override
    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
        if (state == PlayerConstants.PlayerState.PLAYING) {
            stopErrorReportCountDown();
            mIsOnPause = false;
            if (mIsInitialize) {
                mIsInitialize = false;
                mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color
                        .transparent));
                setMute(mIsMute);
                // If a tick is already pending, the next run's removeCallbacksAndMessages drops
                // the duplicate, so only one chain keeps ticking. mPlayerIsPlaying is set only
                // when a new runnable is created.
                if (mCountDownRunnable == null) {
                    mCountDownRunnable = new CountDownRunnable();
                    mPlayerIsPlaying = true;
                    mHandler.postDelayed(mCountDownRunnable, 0);
                } // condition to prevent multiple handler to start roller coaster
                else {
                    mHandler.postDelayed(mCountDownRunnable, 0);
                }
            }
        } else if (state == PlayerConstants.PlayerState.BUFFERING || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color
                    .transparent));
            setMute(mIsMute);
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            mPlayerIsPlaying = false;
            // A live stream that ends is handled as offline rather than moving on to the next
            // response.
            if (mVideoType.contains("youtube_live")) {
                onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
            } else {
                if (mNextYtInfo != null) {
                    initYtVideoInfo(mNextYtInfo);
                }
            }
            mIsYtEnded = true;
        } else if (state == PlayerConstants.PlayerState.PAUSED) {
            // Re-arming mIsInitialize and mFirstTime lets the next PLAYING restart the countdown
            // and allow the endpoint report again.
            mIsOnPause = true;
            mIsInitialize = true;
            mFirstTime = true;
        } else if (state == PlayerConstants.PlayerState.OFFLINE) {
            mIsInitialize = false;
            onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
        } else if (state == PlayerConstants.PlayerState.VIDEOSTART) {
            // Only the first start of a "mixer" video settles mute against the other player. Later
            // starts re-apply the stored mute state.
            if (mIsVideoStart && mVideoType.contains("mixer")) {
                setInitialMute();
                mIsVideoStart = false;
            } else {
                setMute(mIsMute);
            }
        }
    }

    @Override
    public void onCurrentSecond(float second) {
        // Do nothing, handled by local user handler
    }

    /**
     * Stops the video and resets the start delay to zero. Outside police mode it reports the
     * mapped error code and shows the loading UI; in police mode it reports videoNotAvailable.
     */
    @Override
    public void onError(@NonNull PlayerConstants.PlayerError error) {
        super.onError(error);
        skipEmbedVideo();
        mDefaultInterval = 0;
        mPanel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
        if (!mIsPolice) {
            mIsVideoError = true;
            mListener.youtubePlayableError(mIdVideoPlaying, parsePlayerError(error));
            initUI();
        } else {
            mListener.videoNotAvailable();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // In the double-video activity the activity's flag lets only the first skip click through.
        // Later clicks return without effect.
        if (id == R.id.skip_button) {
            if (mActivity != null && mActivity instanceof EmbedDoubleVideoActivity) {
                if (!((EmbedDoubleVideoActivity) mActivity).isClickedSkipButton()) {
                    ((EmbedDoubleVideoActivity) mActivity).setIsSkipClicked();
                } else {
                    return;
                }
            }
            mPlayerIsPlaying = false;
            skipEmbedVideo();
            if (mNextYtInfo != null) {
                initYtVideoInfo(mNextYtInfo);
            }
        } else if (id == R.id.stop_button) {
            mListener.forceStopVideo();
        } else if (id == R.id.open_button) {
            if (v instanceof Button) {
                // The button's text decides the action: "skip now" opens the skip dialog, and any
                // other label opens the video URL.
                if (((Button) v).getText().equals(ResourcesUtil.getString(R.string.skip_video_now))) {
                    openSkipDialog();
                } else {
                    Utils.openBrowser(mActivity, mVideoUrl);
                }
            }
        } else if (id == R.id.volume_button) {
            toggleSound();
        } else if (id == R.id.pip_button) {
            // If PiP is allowed, the listener switches modes and the button hides. Otherwise the
            // system PiP settings screen for this package opens.
            if (isSupportPip()) {
                if (enabledPictureInPicture()) {
                    mListener.enablePictureInPicture();
                    mPipButton.setVisibility(View.GONE);
                } else {
                    Intent i = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                            Uri.parse("package:" + Utils.getAppId(mActivity.getApplicationContext()
                            )));
                    mActivity.startActivity(i);
                }
            }

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the toggle so that later verifications can auto-skip to the next response.
        if (buttonView.getId() == R.id.yt_auto_skip) {
            mAutoSkipToggle.setChecked(isChecked);
            mPref.putBooleanValue(YT_IS_AUTO_SKIP, isChecked);
        }
    }

    /**
     * Tells the double-video activity about the gid still held from the previous response before
     * initializeYtVideoInfo replaces it.
     */
    public void initYtVideoInfo(EmbedGigsResponse response) {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).updateCurrentPlayingGid(mIdVideoPlaying);
        }
        initializeYtVideoInfo(response);
    }

    /**
     * Starts the video in a response, unless a countdown still marks a video as playing. A
     * successful response resets all per-video state and either initializes an HTML player at once
     * or posts ViewDelayRunnable after mDefaultInterval. A failed response reports
     * videoNotAvailable.
     */
    public void initializeYtVideoInfo(EmbedGigsResponse response) {
        if (mPlayerIsPlaying) {
            return;
        }
        youTubePlayer.pause();
        mPlayerView.refreshPlayer();
        mPanel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
        initUI();

        if (response.success && response.video_info != null) {
            mCurrentSeconds = 0;
            mResponse = response;
            // The panel takes clicks itself unless the response enables touch or police mode is
            // on.
            mPanel.setClickable(!mIsPolice && !response.enable_touch);
            mPanel.setFocusable(!mIsPolice && !response.enable_touch);
            // Nulling the runnable makes the next PLAYING create a fresh one and set
            // mPlayerIsPlaying.
            mCountDownRunnable = null;
            mFirstOnReady = true;
            mIsVideoStart = true;
            mNextYtInfo = null;
            mIsVideoError = false;
            mMinWatchTime = response.video_info.min_watch_time;
            mVideoUrl = response.video_info.ourl;
            mVideoType = response.video_type;
            mVideoUniqueId = response.video_info.id;
            mIdVideoPlaying = response.gid;
            mTimestamp = response.ts;
            mErrorReportMaxTime = response.video_info.max_error_time;
            mIsVideoHtmlExist = response.video_html != null && !response.video_html.isEmpty();

            mSkipRevealView.setVisibility(View.GONE);
            mTotalCoinEarned = 0;
            mTotalTimeWatched = 0;
            redrawsCountdownBar();
            mSkipProgress.setProgress(0);
            mSkipProgress.setMax(response.video_info.min_watch_time);
            mSkipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
            if (response.video_html != null && !response.video_html.isEmpty()) {
                mPlayerView.initPlayer(response.video_info.url, response.video_html);
            } else {
                // For a non-HTML video the activity mutes its HTML players on other pages before
                // this one starts.
                if (mActivity instanceof EmbedDoubleVideoActivity) {
                    ((EmbedDoubleVideoActivity) mActivity).muteAllHtmlEmbedPlayer(mPage);
                }
                mViewDelayRunnable = new ViewDelayRunnable(response);
                mHandler.postDelayed(mViewDelayRunnable, mDefaultInterval);
            }
        } else {
            mListener.videoNotAvailable();
        }
    }

    /**
     * Restarts the error countdown if nothing is playing yet. It resumes playback, reloading for
     * live streams, and reposts a paused countdown for non-HTML videos after 1 s. It also
     * re-attaches the listeners removed by onPause.
     */
    public void onResume() {
        if (!mIsYtEnded && !mPlayerIsPlaying) {
            createErrorReportCountdown();
        }
        if (mPlayerIsPlaying && youTubePlayer != null) {
            if (mVideoType.contains("youtube_live")) {
                reload();
            } else {
                youTubePlayer.play();
            }
        }

        if (!mIsVideoHtmlExist && mIsOnPause && mHandler != null && mCountDownRunnable != null) {
            mHandler.postDelayed(mCountDownRunnable, 1000);
        }

        mIsOnPause = false;

        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        mSkipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (null != mSkipButton) {
                    onClick(mSkipButton);
                }
            }
        });

        mOpenContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mOpenButton != null) {
                    onClick(mOpenButton);
                }
            }
        });

        mVolumeContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mVolume != null) {
                    onClick(mVolume);
                }
            }
        });

        mPipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mPipButton != null) {
                    onClick(mPipButton);
                }
            }
        });
    }

    /**
     * Does nothing while the activity is in PiP mode on newer platforms. Otherwise it detaches
     * click and ripple listeners, pauses the player and cancels the error countdown.
     */
    public void onPause() {
        // Keep playing while in picture-in-picture mode
        if (mActivity != null && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
                || !mActivity.isInPictureInPictureMode())) {
            if (mStopButton != null) {
                mStopButton.setOnClickListener(null);
            }
            if (youTubePlayer != null) {
                youTubePlayer.pause();
            }
            stopErrorReportCountDown();
            mSkipContainer.setOnRippleCompleteListener(null);
            mOpenContainer.setOnRippleCompleteListener(null);
            mVolumeContainer.setOnRippleCompleteListener(null);
            mPipContainer.setOnRippleCompleteListener(null);
        }
    }

    /**
     * Removes pending runnables so none touch views after destroy, and stops the image loader's
     * threads; later redraws load no coin image.
     */
    public void onDestroy() {
        removeRunnableHandler();
        mAutoSkipToggle.setOnCheckedChangeListener(null);
        mPicasso.shutdown();
        mPicasso = null;
    }

    /**
     * Callbacks from the controller to its host, keyed by gid where one applies.
     */
    public interface Listener {
        void videoReachEndpoint(String gId, int timestamp);

        void videoNotAvailable();

        void forceStopVideo();

        void youtubePlayableError(String gid, String errMsg);

        void enablePictureInPicture();

        void skipVideo(String gid);
    }

    /**
     * Receives the verification result for the current video. It adds the current response's
     * coins, stores the result as the next response and updates the skip UI. Then it either
     * replays the countdown or loads the next response.
     */
    public void verifiedYtVideo(EmbedGigsResponse response) {
        if (mResponse != null) {
            mTotalCoinEarned += mResponse.coins_converted;
        }
        mNextYtInfo = response;
        initSkipAd();
        // For a continuous response, a success without video info restarts the countdown on the
        // same video. This resets the progress and re-enters PLAYING through the opened gate.
        if (!mIsVideoError && mResponse != null && mResponse.continuous && response != null
                && response.success && response.video_info == null) {
            measureSkipContainerWidth();
            mFirstTime = true;
            mCurrentSeconds = 0;
            mSkipRevealView.setVisibility(View.GONE);
            mSkipLoading.setVisibility(View.VISIBLE);
            mSkipProgress.setProgress(0);
            mIsInitialize = true;
            mCountDownRunnable = null;
            onStateChange(PlayerConstants.PlayerState.PLAYING);
        } else if (response != null && mResponse != null && (mPref
                .getBooleanValue(YT_IS_AUTO_SKIP,
                        false) || mIsYtEnded)) {
            mPlayerIsPlaying = false;
            initYtVideoInfo(response);
        }
    }

    /**
     * Stores and applies the mute state. The volume button is shown only in the double-video
     * activity, with its icon matching the state.
     */
    public void setMute(boolean isMute) {
        mIsMute = isMute;
        youTubePlayer.setMute(isMute);
        if (mVolume != null && mActivity instanceof EmbedDoubleVideoActivity) {
            mVolume.setVisibility(View.VISIBLE);
            mVolume.setImageDrawable(ResourcesUtil.getDrawable(isMute ?
                    R.drawable.volume_mute : R.drawable.volume_up));
        }
    }

    public String getPlayingVideoId() {
        return mIdVideoPlaying;
    }

    /**
     * Replays mResponse from the start of loading with no delay. The progress, coin and
     * next-response fields that initializeYtVideoInfo resets are saved first and restored
     * afterwards, so the countdown resumes where it was.
     */
    public void reload() {
        refreshUI();
        float tempCurrentSeconds = mCurrentSeconds;
        int tempTotalTimeWatched = mTotalTimeWatched;
        EmbedGigsResponse tempNextYtInfo = mNextYtInfo;
        double tempTotalCoinEarned = mTotalCoinEarned;
        mPlayerIsPlaying = false;
        mDefaultInterval = 0;
        initializeYtVideoInfo(mResponse);
        //restore
        mTotalTimeWatched = tempTotalTimeWatched;
        mCurrentSeconds = tempCurrentSeconds;
        mTotalCoinEarned = tempTotalCoinEarned;
        mNextYtInfo = tempNextYtInfo;
    }

    /**
     * Enables and shows the volume container, or disables and hides it.
     */
    public void setVolumeControl(boolean enabled) {
        mVolumeContainer.setEnabled(enabled);
        mVolumeContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the video UI, opens the PLAYING gate and initializes the player view with the stored
     * response's URL and HTML. It then sets the delay for the next start.
     */
    class ViewDelayRunnable implements Runnable {
        private EmbedGigsResponse response;

        ViewDelayRunnable(EmbedGigsResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            showUiVideo();
            mIsInitialize = true;
            mPlayerView.initPlayer(response.video_info.url, response.video_html);
            mDefaultInterval = mDelayInterval;
        }
    }

    /**
     * Loads the video by its unique id once the player is ready. Non-live videos start at
     * mCurrentSeconds, and the first start settles initial mute.
     */
    class DelayRunnable implements Runnable {
        private String mVideoId;

        DelayRunnable(String videoId) {
            this.mVideoId = videoId;
        }

        @Override
        public void run() {
            showUiVideo();
            createErrorReportCountdown();
            mIsInitialize = true;
            mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color
                    .transparent));
            float startSeconds = mCurrentSeconds;
            // Any type containing "live" starts at 0, because a saved offset does not apply to a
            // stream.
            if (mVideoType.contains("live")) {
                startSeconds = 0;
            }

            if (mIsVideoStart) {
                setInitialMute();
                mIsVideoStart = false;
            }

            youTubePlayer.loadVideo(mVideoId, startSeconds);
            mDefaultInterval = mDelayInterval;
        }
    }

    /**
     * Fires when playback has not reached PLAYING within the allowed time and reports it as an
     * UNKNOWN error.
     */
    class ErrorCountDownRunnable implements Runnable {

        @Override
        public void run() {
            onError(PlayerConstants.PlayerError.UNKNOWN);
        }
    }

    /**
     * One countdown tick. It advances mCurrentSeconds, animates the progress bar and asks
     * onCurrentSecond whether to tick again in countdownInterval ms. While paused, it calls
     * onPause and stops until onResume reposts it.
     */
    class CountDownRunnable implements Runnable {

        @Override
        public void run() {
            if (!mIsOnPause) {
                // Clearing every pending task here collapses duplicate posts into a single chain,
                // but it also drops any pending DelayRunnable or error countdown.
                mHandler.removeCallbacksAndMessages(null);
                if (mMinWatchTime > 0) {
                    // With mMinWatchTime 0 the count stays at 0, which onCurrentSecond treats as
                    // the endpoint.
                    mCurrentSeconds = mCurrentSeconds + 1;
                }
                if (mSkipProgress != null) {
                    // Each animation starts from the bar's current progress, so a new tick takes
                    // over smoothly from one still running its 3000 ms.
                    ObjectAnimator anim =
                            ObjectAnimator.ofFloat(mSkipProgress, "progress", mSkipProgress
                                    .getProgress(), mCurrentSeconds);
                    anim.setDuration(3000);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
                if (onCurrentSecond(Math.round(mCurrentSeconds))) {
                    mHandler.postDelayed(mCountDownRunnable, countdownInterval);
                } else {
                    // When ticking stops, the skip state is shown only if a next response with
                    // video info is already waiting.
                    if (mNextYtInfo != null && mNextYtInfo.video_info != null) {
                        initSkipAd();
                    }
                }
            } else {
                onPause();
            }
        }
    }
}
