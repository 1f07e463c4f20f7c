/*
 * Hosts the video player screen: it initialises the player view, builds the UI controller once the
 * player exists, and runs backend calls through a BackgroundWorker. When the player is ready a
 * video is fetched (TASK_GET_YT) and handed to the controller. The controller's endpoint and error
 * callbacks start verify or report tasks, whose replies go back to the controller as the next
 * video and are announced with a local broadcast. Lifecycle methods pause and resume the player
 * and tear down the controller, and a missing video shows a dialog that closes the activity.
 */
package com.torvito.sdk.offerwall;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.torvito.sdk.R;
import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.common.CustomYoutubeUIController;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;
import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;

public class YoutubeActivity extends AppCompatActivity implements CustomYoutubeUIController.Listener, BackgroundWorker.Callbacks, VideoPlayerInitListener {

    private static final String TASK_GET_YT = "youtube_task_init";
    private static final String TASK_VERIFY_YT = "youtube_task_verify";

    private static final String TASK_REPORT_YOUTUBE = "youtube_task_report";

    private static final String OBJ_GIGS_BACKEND = "gigs_backend.youtube";

    private VideoPlayerView mYouTubePlayerView;
    private View mCustomPlayerUI;
    private CustomYoutubeUIController mCustomPlayerUIController;
    private VideoPlayer mYoutubePlayer;
    private BackgroundWorker mWorker;
    private GigsApi mGigsBackend;
    private AlertDialog mNoVideoDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        mYouTubePlayerView = findViewById(R.id.player);
        getLifecycle().addObserver(mYouTubePlayerView);
        // The inflated overlay is kept for the controller built in onInitSuccess.
        mCustomPlayerUI = mYouTubePlayerView.inflateCustomPlayerUI(R.layout.custom_youtube_ui);

        mYouTubePlayerView.initialize(this, true);

        mWorker = new BackgroundWorker(this);
        // Reuses a GigsApi already stored in the worker under this key, and creates and stores one
        // otherwise.
        mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
        if (mGigsBackend == null) {
            mGigsBackend = new GigsApi(this);
            mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mYoutubePlayer is set only in onReady, so resume and pause do nothing until the player
        // is ready.
        if (mYoutubePlayer != null)
            mYoutubePlayer.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mYoutubePlayer != null)
            mYoutubePlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCustomPlayerUIController != null)
            mCustomPlayerUIController.onDestroy();
    }

    @Override
    public void onInitSuccess(final VideoPlayer youTubePlayer) {

        if (getApplicationContext() != null) {
            // Delay between 2 video play.
            NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(getApplicationContext());
            // passive_video_interval is treated as seconds and converted to ms; with no notice
            // response 0 is passed and the controller keeps its own default.
            mCustomPlayerUIController = new CustomYoutubeUIController(
                    this, mCustomPlayerUI, youTubePlayer,
                    noticeResponse != null ? noticeResponse.passive_video_interval * 1000 : 0);

            youTubePlayer.addListener(mCustomPlayerUIController);

            // The first fetch waits for onReady, so a video is requested only once the player can
            // load it; the player reference is stored at the same point.
            youTubePlayer.addListener(new AbstractVideoPlayerListener() {
                @Override
                public void onReady() {
                    mYoutubePlayer = youTubePlayer;
                    mWorker.executeTask(TASK_GET_YT, null, YoutubeActivity.this);
                }
            });
        }
    }

    @Override
    public Result executeTaskInBackground(String taskId, Bundle args) {
        // Every task gets the is_featured flag from the launching intent, so null args are
        // replaced by an empty Bundle first.
        if (args == null)
            args = new Bundle();
        // featured gigs
        args.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));

        switch (taskId) {
            case TASK_GET_YT:
                return mGigsBackend.getYtVideo(args);
            case TASK_VERIFY_YT:
                return mGigsBackend.verifyWatchedYtVideo(args);
            case TASK_REPORT_YOUTUBE:
                return mGigsBackend.reportYoutube(args);
            default:
                return null;
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String taskId, Result result) {
        EmbedGigsResponse info;
        switch (taskId) {
            case TASK_GET_YT:
                // Failed fetch results are not passed to the controller.
                if (result.isSuccess()) {
                    info = (EmbedGigsResponse) result.getResult();
                    mCustomPlayerUIController.initializeYtVideoInfo(info);
                }
                break;
            // Verify and report replies are handled alike: the returned info becomes the
            // controller's next video and the offer wall is told to refresh.
            case TASK_VERIFY_YT:
            case TASK_REPORT_YOUTUBE:
                if (result.isSuccess()) {
                    info = (EmbedGigsResponse) result.getResult();
                    mCustomPlayerUIController.verifiedYtVideo(info);
                    Intent intent = new Intent("offerwall_refresh_receiver");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;
        }
    }

    /**
     * Sends the watched video's id and timestamp for verification; the reply reaches
     * verifiedYtVideo.
     */
    @Override
    public void videoReachEndpoint(String id, int timestamp) {
        Bundle args = new Bundle();
        args.putString("tid", id);
        args.putInt("ts", timestamp);
        mWorker.executeTask(TASK_VERIFY_YT, args, YoutubeActivity.this);
    }

    @Override
    public void videoNotAvailable() {
        if (!isFinishing()) {
            // A new dialog is built only when none exists or the previous one is not showing, so
            // repeated calls do not stack dialogs.
            if (mNoVideoDialog == null || (!mNoVideoDialog.isShowing() && !isFinishing())) {
                mNoVideoDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle))
                        .setCancelable(false)
                        .setMessage(R.string.no_video_retry)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so OK is the only way out and it
                                // closes the activity.
                                finish();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void forceStopVideo() {
        if (!isFinishing())
            finish();
    }

    @Override
    public void youtubePlayableError(String tid, String sid) {
        Bundle args = new Bundle();

        args.putString("tid", tid);
        args.putString("sid", sid);

        mWorker.executeTask(TASK_REPORT_YOUTUBE, args, YoutubeActivity.this);
    }
}
