/*
 * Drives a custom overlay on a video player that enforces a minimum watch time, counts it down on
 * a skip button and chains to the next video. The host feeds video info in through
 * initializeYtVideoInfo and verifiedYtVideo, player events arrive through the listener callbacks,
 * and milestones go back to the host through the Listener interface. The fields mPlayerIsPlaying,
 * mNextYtInfo, mIsYtEnded and mFirstTime are shared by these paths: a new video is accepted only
 * while mPlayerIsPlaying is false. A queued next video starts on skip, on the end of playback, or
 * at once when auto-skip is on or the previous video has ended. Loading is deferred through a
 * main-thread Handler, so the first video starts with no delay and later ones wait the configured
 * interval.
 */
package com.torvito.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.torvito.sdk.video.player.PlayerConstants;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;

public class CustomYoutubeUIController extends AbstractVideoPlayerListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Preference key for the auto-skip switch; read in initUI and verifiedYtVideo and written when
     * the switch changes.
     */
    static final private String YT_IS_AUTO_SKIP = "yt_is_auto_skip";
    private Context context;
    private Button mSkipButton, mStopButton;
    private SwitchCompat mAutoSkipToggle;
    private View mPanel, mLoadingBar, mAutoSkipContainer;
    private Listener mListener;
    private SharedPreferencesUtil mPref;
    private VideoPlayer youTubePlayer;
    /**
     * True from the moment a video is loaded until its minimum watch time is reached; it gates
     * both the countdown and the single videoReachEndpoint call per video.
     */
    private boolean mFirstTime;
    private int mTimestamp;
    /**
     * Set when playback ends and cleared when the next video loads; while set, verifiedYtVideo
     * starts the queued video at once.
     */
    private boolean mIsYtEnded;

    /**
     * Guard for initializeYtVideoInfo, which accepts a new video only while this is false; set by
     * PLAYING, BUFFERING or VIDEO_CUED and cleared on ENDED, on skip and before auto-advance.
     */
    private boolean mPlayerIsPlaying;

    /**
     * Delay in ms before the next video loads: 0 for the first video, then replaced by
     * mDelayInterval.
     */
    private int mDefaultInterval = 0;
    /**
     * Default of 100000 ms, kept when the constructor gets a delay of 0 or less.
     */
    private int mDelayInterval = 100000;
    private String mIdVideoPlaying;

    /**
     * Video info queued by verifiedYtVideo and started on skip or on ENDED; cleared once a video
     * is scheduled or loaded.
     */
    private EmbedGigsResponse mNextYtInfo;

    /**
     * Whole second of playback at which the watch is reported to the host.
     */
    private int mMinWatchTime;
    private Handler mHandler;

    /**
     * delayInterval is in milliseconds (the activity passes seconds times 1000), and values of 0
     * or less keep the default.
     */
    public CustomYoutubeUIController(Context context, View customPlayerUI, VideoPlayer youTubePlayer, int delayInterval) {
        this.context = context;
        // This context must implement this interface.
        if (context instanceof Listener)
            mListener = (Listener) context;

        this.youTubePlayer = youTubePlayer;

        if (delayInterval > 0)
            mDelayInterval = delayInterval;

        initViews(customPlayerUI);

        mPref = new SharedPreferencesUtil(context);
    }

    private void initViews(View customPlayerUI) {
        mPanel = customPlayerUI.findViewById(R.id.panel);
        mSkipButton = customPlayerUI.findViewById(R.id.skip_button);
        mLoadingBar = customPlayerUI.findViewById(R.id.progress_bar);
        mAutoSkipContainer = customPlayerUI.findViewById(R.id.yt_auto_skip_container);
        mAutoSkipToggle = customPlayerUI.findViewById(R.id.yt_auto_skip);
        mStopButton = customPlayerUI.findViewById(R.id.stop_button);

        mAutoSkipToggle.setOnCheckedChangeListener(this);
        mSkipButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
        // Cued and buffering count as playing too, so a cued video that has not started still
        // blocks initializeYtVideoInfo.
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            mPlayerIsPlaying = true;
            mPanel.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            mPlayerIsPlaying = false;
            // The end of playback starts the queued next video, if any; mPlayerIsPlaying is
            // cleared first so initializeYtVideoInfo accepts it.
            if(mNextYtInfo != null)
                initializeYtVideoInfo(mNextYtInfo);
            // Set after the attempt, so when no next video was queued yet, a later verifiedYtVideo
            // starts it immediately; DelayRunnable clears it again.
            mIsYtEnded = true;
        }
    }

    @Override
    public void onCurrentSecond(float second) {
        // Progress is compared in whole seconds, e.g. 29.6 rounds to 30, so with a minimum of 30
        // the endpoint fires on that tick.
        int roundSec = Math.round(second);

        // mFirstTime is cleared here, so later ticks at the same second do not call
        // videoReachEndpoint again.
        if (roundSec == mMinWatchTime && mFirstTime) {
            mFirstTime = false;
            mListener.videoReachEndpoint(mIdVideoPlaying, mTimestamp);
            mSkipButton.setVisibility(View.GONE);
        } else if (mFirstTime && roundSec < mMinWatchTime) {
            // Before the threshold, the button shows the seconds left and stays disabled, e.g. a
            // minimum of 30 at second 12 shows 18.
            mSkipButton.setVisibility(View.VISIBLE);
            initSkipAdCountDown(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), mMinWatchTime - roundSec));
        }
    }

    @Override
    public void onError(@NonNull PlayerConstants.PlayerError error) {
        super.onError(error);

        // Blacks out the panel, asks the host for its no-video dialog, reports the mapped error
        // code for the current video and restores the loading controls.
        mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
        mListener.videoNotAvailable();

        mListener.youtubePlayableError(mIdVideoPlaying, parsePlayerError(error));
        initUI();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Skip only starts a video already queued by verifiedYtVideo; with nothing queued it just
        // clears the playing flag.
        if (id == R.id.skip_button) {
            mPlayerIsPlaying = false;
            if (mNextYtInfo != null) {
                initializeYtVideoInfo(mNextYtInfo);
            }
        } else if (id == R.id.stop_button) {
            mListener.forceStopVideo();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.yt_auto_skip) {
            // Persisting the choice lets initUI restore the switch for the next video.
            mAutoSkipToggle.setChecked(isChecked);
            mPref.putBooleanValue(YT_IS_AUTO_SKIP, isChecked);
        }
    }

    /**
     * Ignored while a video counts as playing; otherwise it pauses the player and, on a successful
     * response with video_info, stores the threshold, gid and timestamp used by later callbacks
     * before scheduling the load.
     */
    public void initializeYtVideoInfo(EmbedGigsResponse info) {
        if (!mPlayerIsPlaying) {
            youTubePlayer.pause();
            mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
            if (info.success && info.video_info != null) {

                mMinWatchTime = info.video_info.min_watch_time;

                mIdVideoPlaying = info.gid;
                mTimestamp = info.ts;

                initUI();
                mHandler = new Handler(Looper.getMainLooper());
                // The video loads only after the delay, so the loading bar and controls from
                // initUI stay visible until then.
                mHandler.postDelayed(new DelayRunnable(info.video_info.id), mDefaultInterval);

                // Following videos start after the configured delay.
                mDefaultInterval = mDelayInterval;

                // Clearing the queue here stops the same info from being started twice, e.g. by
                // both skip and ENDED.
                mNextYtInfo = null;
            } else {
                // A failed response or missing video_info makes the host show its no-video dialog.
                mPanel.setBackgroundColor(ResourcesUtil.getColor(android.R.color.black));
                mListener.videoNotAvailable();
            }
        }
    }

    /**
     * Shows the loading state and restores the saved auto-skip choice, off by default;
     * DelayRunnable hides these views again once the video loads.
     */
    public void initUI() {
        mLoadingBar.setVisibility(View.VISIBLE);
        mAutoSkipContainer.setVisibility(View.VISIBLE);
        mStopButton.setVisibility(View.VISIBLE);

        mAutoSkipToggle.setChecked(mPref.getBooleanValue(YT_IS_AUTO_SKIP, false));
    }

    /**
     * Drops a pending delayed load so it cannot drive the player after the host is destroyed, and
     * detaches the view listeners.
     */
    public void onDestroy() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mAutoSkipToggle.setOnCheckedChangeListener(null);
        mStopButton.setOnClickListener(null);
    }

    /**
     * Receives the server reply after a watch is verified or an error reported, queues it as the
     * next video and turns the button into an enabled skip; playback starts now only if auto-skip
     * is saved as on or the current video has ended.
     */
    public void verifiedYtVideo(EmbedGigsResponse info) {
        mNextYtInfo = info;
        initSkipAd();

        if (mPref.getBooleanValue(YT_IS_AUTO_SKIP, false) || mIsYtEnded) {
            mPlayerIsPlaying = false;
            initializeYtVideoInfo(info);
        }
    }


    /**
     * The button is disabled during the countdown so a tap cannot skip before the threshold.
     */
    private void initSkipAdCountDown(String text) {
        mSkipButton.setText(text);
        mSkipButton.setTextSize(12);
        int px = Utils.dpToPx(8);
        mSkipButton.setPadding(px, px, px, px);
        mSkipButton.setEnabled(false);
    }

    private void initSkipAd() {
        mSkipButton.setText(R.string.yt_skip_video);
        int px = Utils.dpToPx(8);
        mSkipButton.setPadding(px, px, px, px);
        mSkipButton.setEnabled(true);
        mSkipButton.setVisibility(View.VISIBLE);
    }

    /**
     * Performs the deferred load on the main thread and resets per-video state: mFirstTime re-arms
     * the countdown and endpoint, while mIsYtEnded and mNextYtInfo start empty for the new video.
     */
    class DelayRunnable implements Runnable {

        private String mVideoId;

        DelayRunnable(String id) {
            mVideoId = id;
        }

        @Override
        public void run() {
            mFirstTime = true;
            youTubePlayer.loadVideo(mVideoId, 0f);

            mIsYtEnded = false;
            mNextYtInfo = null;

            mLoadingBar.setVisibility(View.GONE);
            mAutoSkipContainer.setVisibility(View.GONE);
            mStopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps player errors to the numeric strings sent through youtubePlayableError; any error not
     * listed maps to "0".
     */
    @NonNull
    private String parsePlayerError(PlayerConstants.PlayerError error) {
        String code;
        if (error.equals(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST))
            code = "2"; // The request contains an invalid parameter value.
        else if (error.equals(PlayerConstants.PlayerError.HTML_5_PLAYER))
            code = "5"; // The requested content cannot be played in an HTML5 player.
        else if (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_FOUND))
            code = "100"; // The video requested was not found.
        else if (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER))
            code = "101"; // The owner of the requested video does not allow it to be played in embedded players.
        else if (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER))
            code = "150"; // The owner of the requested video does not allow it to be played in embedded players.
        else
            code = "0";
        return code;
    }


    /**
     * Host callbacks, taken by the constructor from the Context when it implements this interface.
     */
    public interface Listener {

        void videoReachEndpoint(String gid, int timestamp);

        void videoNotAvailable();

        void forceStopVideo();

        void youtubePlayableError(String gid, String errorCode);
    }
}
