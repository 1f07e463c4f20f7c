/*
 * Hosts one video page inside an EmbedDoubleVideoActivity, which it casts its host to, and moves a
 * video through fetch, watch, verify, skip and report steps. Its arguments carry a page number
 * and, optionally, a JSON video response. The page number is appended to every task tag, so two
 * fragments in the same activity keep their BackgroundWorker tags apart. Once the player reports a
 * successful init, a CustomVideoUIController is built, and it calls back here on video end, skip,
 * playback error and unavailability. Background results are matched by tag in
 * onBackgroundTaskCompleted, which either swaps in a new response for the controller or reports
 * the page as unavailable to the listener.
 */
package com.torvito.sdk.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.BackgroundWorker;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;

import java.util.ArrayList;

public class EmbedVideoFragment extends Fragment implements BackgroundWorker.Callbacks,
        VideoPlayerInitListener,
        CustomVideoUIController.Listener {

    /**
     * Argument key for the page index. The same value is appended to the task tags and passed to
     * the listener's videoNotAvailable.
     */
    public static final String EMBED_PAGE = "page";

    /**
     * Base task tags. onCreate appends the page number, so these are per-instance fields rather
     * than constants; for example, page 1 turns video_task_init into video_task_init1.
     */
    private String TASK_GET_VIDEO = "video_task_init";
    private String TASK_GET_SAME_VIDEO = "video_task_same_init";
    private String TASK_VERIFY_VIDEO = "video_task_verify";
    private String TASK_REPORT_VIDEO = "video_task_report";
    private String TASK_SKIP_VIDEO = "video_task_skip";
    /**
     * Key under which the GigsApi instance is kept in the BackgroundWorker.
     */
    private String OBJ_GIGS_BACKEND = "gigs_backend.video";

    private GigsApi mGigsBackend;
    private VideoPlayerView mYouTubePlayerView;
    private CustomVideoUIController mCustomPlayerUIController;
    private View mCustomPlayerUI;
    private EmbedVideoInterface mListener;
    private NoticeResponse mNoticeResponse;
    private BackgroundWorker mWorker;
    /**
     * The current video. It is set from the video_response argument and then replaced by each
     * accepted background result; its gid is left out of the exclude list sent with requests.
     */
    private EmbedGigsResponse mVideoGigsResponse;
    private int mPage;

    /**
     * Always attaches a Bundle, so getArguments is non-null for fragments built here.
     */
    public static EmbedVideoFragment newInstance(Bundle args) {
        EmbedVideoFragment frag = new EmbedVideoFragment();
        if (args == null) {
            args = new Bundle();
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mWorker = new BackgroundWorker(getActivity());
            // Reuses a GigsApi the worker already holds under this key; otherwise it creates one
            // and stores it.
            mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
            if (mGigsBackend == null) {
                mGigsBackend = new GigsApi(getContext());
                mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
            }

            mNoticeResponse = NoticeApi.getNoticeResponse(getContext());
            String strResponse = null;
            if (getArguments() != null) {
                strResponse = getArguments().getString("video_response", null);
                mPage = getArguments().getInt(EMBED_PAGE);

                // The suffixes must be added before any task starts, because
                // onBackgroundTaskCompleted compares incoming tags against these suffixed values.
                TASK_GET_VIDEO += mPage;
                TASK_VERIFY_VIDEO += mPage;
                TASK_REPORT_VIDEO += mPage;
                TASK_SKIP_VIDEO += mPage;
                TASK_GET_SAME_VIDEO += mPage;
            }

            // Without a video_response argument, mVideoGigsResponse stays null until a later
            // result sets it.
            if (strResponse != null) {
                mVideoGigsResponse = App.gson()
                        .fromJson(getArguments().getString("video_response"), EmbedGigsResponse.class);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_embed_video, container, false);
        mYouTubePlayerView = view.findViewById(R.id.player);

        mCustomPlayerUI = mYouTubePlayerView.inflateCustomPlayerUI(R.layout.custom_video_ui);
        // The controller is built in onInitSuccess, so it is null until the player reports a
        // successful init. A recreated view brings a new player: the old view's controller goes.
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onDestroy();
            mCustomPlayerUIController = null;
        }
        // The controller is built in onInitSuccess once this init succeeds.
        mYouTubePlayerView.initialize(this, true);

        if (getActivity() != null) {
            // The host must be an EmbedDoubleVideoActivity; the player view is handed to its
            // addLifecycleObserver.
            EmbedDoubleVideoActivity activity = (EmbedDoubleVideoActivity) getActivity();
            activity.addLifecycleObserver(mYouTubePlayerView);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().clearFocus();
        }
        // The controller is null before the player's first init success, so lifecycle forwarding
        // is skipped until then.
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onDestroy();
        }
    }

    /**
     * Runs on the worker for every tag. It adds exclusion and filter arguments, then dispatches by
     * tag to GigsApi; an unrecognised tag yields null.
     */
    @Override
    public Result executeTaskInBackground(String tag, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        if (getActivity() != null && getActivity() instanceof EmbedDoubleVideoActivity) {
            // Copies the gids now playing in the activity and removes this page's own gid, so the
            // backend excludes only what other pages show. For example, if [a, b] are playing and
            // this page shows a, exclude_gid is [b].
            ArrayList<String> gids = new ArrayList<>(((EmbedDoubleVideoActivity) getActivity()).getCurrentPlayingGid());
            if (gids.size() > 0) {
                gids.remove(mVideoGigsResponse.gid);
                args.putSerializable("exclude_gid", gids);
            }
        }

        if (getArguments() != null) {
            // Filters copied from the fragment arguments, defaulting to not featured and category
            // 0.
            args.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
            args.putInt("video_category", getArguments().getInt("video_category", 0));
        }

        // Both fetch tags call the same backend method; the tag only decides which branch
        // onBackgroundTaskCompleted takes.
        if (tag.equals(TASK_GET_VIDEO) || tag.equals(TASK_GET_SAME_VIDEO)) {
            return mGigsBackend.getYtVideo(args);
        } else if (tag.equals(TASK_VERIFY_VIDEO)) {
            return mGigsBackend.verifyWatchedYtVideo(args);
        } else if (tag.equals(TASK_REPORT_VIDEO)) {
            return mGigsBackend.reportYoutube(args);
        } else if (tag.equals(TASK_SKIP_VIDEO)) {
            return mGigsBackend.skipVideo(args);
        }
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        // TASK_GET_VIDEO takes the result without checking success and hands it to the controller.
        if (tag.equals(TASK_GET_VIDEO)) { // init
            mVideoGigsResponse = (EmbedGigsResponse) result.getResult();
            mCustomPlayerUIController.initializeYtVideoInfo(mVideoGigsResponse);

        } else if (tag.equals(TASK_VERIFY_VIDEO)
                || tag.equals(TASK_REPORT_VIDEO)
                || tag.equals(TASK_SKIP_VIDEO)
                || tag.equals(TASK_GET_SAME_VIDEO)) {
            if (result.isSuccess()) {
                EmbedGigsResponse videoResponse = (EmbedGigsResponse) result.getResult();
                if (videoResponse != null
                        && videoResponse.gid != null
                        && getActivity() != null) {
                    // If the returned gid is already playing in the activity and is not this
                    // page's current video, another page is showing it. In that case it fetches
                    // again with TASK_GET_SAME_VIDEO and returns; the result comes back through
                    // this same branch, so fetching repeats until an unused gid arrives.
                    if (getActivity() != null
                            && ((EmbedDoubleVideoActivity) getActivity()).isVideoIdExist(videoResponse.gid)
                            && !videoResponse.gid.equals(mCustomPlayerUIController.getPlayingVideoId())) {
                        mWorker.executeTask(TASK_GET_SAME_VIDEO, null, this);
                        return;
                    } else {
                        // Accepts the video and records its gid with the activity, so requests
                        // from other pages exclude it.
                        mVideoGigsResponse = videoResponse;
                        ((EmbedDoubleVideoActivity) getActivity()).addPlayingGid(videoResponse.gid);
                    }
                }
                // Also reached when the response or its gid is null; that case skips the duplicate
                // check, and the controller receives the response as it is.
                mCustomPlayerUIController.verifiedYtVideo(videoResponse);

                // Sent after every successful result in this branch, on the
                // gigs_force_refresh_receiver action.
                Intent intent = new Intent("gigs_force_refresh_receiver");
                if (getContext() != null) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            } else {
                // A failed verify, report, skip or refetch makes the page report itself
                // unavailable.
                videoNotAvailable();
            }
        } else {
            // Tags that match none of this page's tags are also treated as unavailable.
            videoNotAvailable();
        }
    }

    /**
     * Needs the controller, so it is valid only after onInitSuccess.
     */
    public String getCurrentPlayingVideoId() {
        return mCustomPlayerUIController.getPlayingVideoId();
    }

    @Override
    public void enablePictureInPicture() {

    }

    @Override
    public void videoReachEndpoint(String tid, int timestampFinish) {
        // A missing notice response counts as police mode. In police mode the finished video is
        // not verified and the page reports itself unavailable; otherwise the tid and finishing
        // timestamp go to TASK_VERIFY_VIDEO.
        boolean isPoliceValue = mNoticeResponse == null || mNoticeResponse.is_police;
        if (!isPoliceValue) {
            Bundle taskArgs = new Bundle();
            taskArgs.putString("tid", tid);
            taskArgs.putInt("ts", timestampFinish);
            mWorker.executeTask(TASK_VERIFY_VIDEO, taskArgs, this);
        } else {
            videoNotAvailable();
        }
    }

    @Override
    public void skipVideo(String tid) {
        // Same police gate as videoReachEndpoint, sending only the tid.
        boolean isPoliceValue = mNoticeResponse == null || mNoticeResponse.is_police;
        if (!isPoliceValue) {
            Bundle taskArgs = new Bundle();
            taskArgs.putString("tid", tid);
            mWorker.executeTask(TASK_SKIP_VIDEO, taskArgs, this);
        } else {
            videoNotAvailable();
        }
    }

    @Override
    public void videoNotAvailable() {
        // Does nothing when the activity is gone or finishing, or when no listener is set.
        if (getActivity() != null && !getActivity().isFinishing() && mListener != null) {
            mListener.videoNotAvailable(mPage);
        }
    }

    @Override
    public void forceStopVideo() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void youtubePlayableError(String tid, String sid) {
        Bundle taskArgs = new Bundle();
        taskArgs.putString("tid", tid);
        taskArgs.putString("sid", sid);
        // Reporting runs whatever the police mode, and its result goes through the shared success
        // branch in onBackgroundTaskCompleted.
        mWorker.executeTask(TASK_REPORT_VIDEO, taskArgs, this);
    }

    @Override
    public void onInitSuccess(@NonNull final VideoPlayer videoPlayer) {
        // Builds the controller once per view, since onCreateView clears it for a new player. The
        // passive interval is multiplied by 1000, so 30 gives 30000. With no notice response the
        // interval is 0 and police mode is passed as false, whereas videoReachEndpoint and
        // skipVideo treat a null notice as police mode.
        if (mCustomPlayerUIController == null) {
            mCustomPlayerUIController = new CustomVideoUIController(getActivity(), this, mPage, mCustomPlayerUI, videoPlayer, mYouTubePlayerView,
                    mNoticeResponse != null ? mNoticeResponse.passive_video_interval * 1000 : 0,
                    mNoticeResponse != null && mNoticeResponse.is_police);
            // The controller listens to player events and shows mVideoGigsResponse, which may
            // still be null.
            videoPlayer.addListener(mCustomPlayerUIController);
            mCustomPlayerUIController.initializeYtVideoInfo(mVideoGigsResponse);
        }
    }

    public void setListener(EmbedVideoInterface listener) {
        mListener = listener;
    }

    /**
     * setMute, setVolumeControl and reload do nothing until the controller exists.
     */
    public void setMute(boolean isMute) {
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.setMute(isMute);
        }
    }

    public void setVolumeControl(boolean enabled) {
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.setVolumeControl(enabled);
        }
    }

    public void reload() {
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.reload();
        }
    }

    /**
     * Lets the host learn which page could not play a video.
     */
    public interface EmbedVideoInterface {

        void videoNotAvailable(int page);
    }
}
