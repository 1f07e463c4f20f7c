/*
 * Runs a landscape screen with up to two embedded video players. Startup parses the "video_params"
 * intent query and requests a notice in the background. If that succeeds, the screen loads either
 * one WebviewFragment or a video fetched from the gigs backend. Each fetched video becomes an
 * EmbedVideoFragment tagged with EMBED_FRAGMENT_TAG plus page. When double video is enabled, a
 * second fetch follows one second later. The fragments call back here to decide which player has
 * sound, to share the list of gids on screen, and to remove a failed player or show a closing
 * dialog.
 */
package com.torvito.sdk.video;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.Fragment;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.BackgroundWorker;
import com.torvito.sdk.video.core.Logger;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.utils.NetworkUtil;
import com.torvito.sdk.video.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class EmbedDoubleVideoActivity extends AppCompatActivity implements BackgroundWorker.Callbacks,
    EmbedVideoFragment.EmbedVideoInterface {

  /**
   * Both video tasks run the same background fetch; only a failure of TASK_GET_VIDEO shows the
   * no-video dialog.
   */
  private static final String TASK_REQUEST_NOTICE = "task_request_notice";
  private static final String TASK_GET_VIDEO = "video_task_init";
  private static final String TASK_GET_VIDEO_2 = "video_task_init_2";
  private static final String OBJ_NOTICE_API = "obj_notice_api";
  private static final String QUERY_PARAMS = "query_params";
  /**
   * Player tags are this prefix plus the page number, so the players are "embed_video_1" and
   * "embed_video_2", and every loop over index 1 to 2 depends on that.
   */
  private static final String EMBED_FRAGMENT_TAG = "embed_video_";
  private static final String OBJ_GIGS_BACKEND = "gigs_backend.video";
  private AlertDialog mNoVideoDialog;
  private GigsApi mGigsBackend;
  private NoticeApi mNoticeApi;
  private EmbedGigsResponse mVideoGigsResponse;
  private boolean mIsReady;
  private BackgroundWorker mWorker;
  private LinearLayout mRootView;
  private NoticeResponse mNoticeResponse;
  /**
   * Tag index (1 or 2) of the player that currently holds sound, or 0 when none does.
   */
  private int mUnmuteVideoPlayer;
  private boolean mViewPlaying = false;
  /**
   * Gids of the videos on screen, sent as "exclude_gid" so the second fetch does not return a
   * video already shown.
   */
  private ArrayList<String> mPlayingGidList;
  private final Object mSync = new Object();
  /**
   * Elapsed-realtime stamp of the last player failure handled, used to space failure handling at
   * least one second apart.
   */
  private long mLastNotAvailableTime = 0;
  /**
   * Set when a fetch result arrives while paused, so onResume fetches again.
   */
  private boolean mFragmentNotAdded;
  private String mQuery;
  private Bundle mQueryBundle;
  private boolean mIsPolice;
  /**
   * Number of the next player to add; it starts at 1, grows after each added player and reaches 3
   * once both are shown.
   */
  int page = 1;
  /**
   * True for two seconds after setIsSkipClicked.
   */
  private boolean mIsSkipClicked;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    setContentView(R.layout.activity_embed_video_2);
    mRootView = findViewById(R.id.embed_video_root);
    mWorker = new BackgroundWorker(this);
    // The cached notice read here is replaced only by a successful request; the video completion
    // reads its double_video flag.
    mNoticeResponse = NoticeApi.getNoticeResponse(getApplicationContext());
    if (mNoticeApi == null) {
      mNoticeApi = new NoticeApi(getApplicationContext());
      mWorker.put(OBJ_NOTICE_API, mNoticeApi);
    }

    // The gigs backend is taken from the worker when one is already stored there, and created and
    // stored only when absent.
    mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
    if (mGigsBackend == null) {
      mGigsBackend = new GigsApi(this);
      mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
    }
    mPlayingGidList = new ArrayList<>();

    // Without a non-empty query no task is started and the screen stays empty.
    mQuery = getIntent().getStringExtra("video_params");
    if (mQuery != null && !mQuery.isEmpty()) {
      mQueryBundle = new Bundle();
      mQueryBundle.putString(QUERY_PARAMS, mQuery);
      mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    mIsReady = true;
    // Refetches only while the first player is still missing (page is 1) and a result was dropped
    // during a pause.
    if (page == 1 && mFragmentNotAdded) {
      mWorker.executeTask(TASK_GET_VIDEO, null, this);
      mFragmentNotAdded = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // While false, fetch results are not turned into fragment transactions.
    mIsReady = false;
  }

  @Override
  public Result executeTaskInBackground(String name, Bundle bundle) {
    // The video tasks are started with a null bundle, and keys are put into it below.
    if (bundle == null) {
      bundle = new Bundle();

    }
    switch (name) {
      case TASK_REQUEST_NOTICE: {
        String query = bundle.getString(QUERY_PARAMS);
        if (query != null) {
          HashMap<String, String> params = Utils.queryToHashMap(query);
          // The notice is requested only when both app_key and sub_pubid are present and
          // non-empty; otherwise the EMPTY error result leads to the no-video dialog.
          if (params.containsKey("app_key") && !params.get("app_key")
              .isEmpty() && params.containsKey("sub_pubid")
              && !params.get("sub_pubid").isEmpty()) {
            return mNoticeApi.request(params);
          }
        }

        return new Result(com.torvito.sdk.video.core.Error.EMPTY);
      }
      case TASK_GET_VIDEO:
      case TASK_GET_VIDEO_2: {
        // Sends the gids already shown so the backend can skip them.
        if (mPlayingGidList != null && mPlayingGidList.size() > 0) {
          bundle.putSerializable("exclude_gid", mPlayingGidList);
        }

        bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));
        return mGigsBackend.getYtVideo(bundle);
      }
    }
    // Unknown task names give a null result.
    return null;
  }

  @Override
  public void onBackgroundTaskCompleted(String name, Result result) {
    switch (name) {
      case TASK_REQUEST_NOTICE: {
        // Work goes on only when the request succeeded, the notice is not police and the
        // credential succeeded; every other case falls through to the dialog.
        if (result != null && result.isSuccess()) {
          mNoticeResponse = (NoticeResponse) result.getResult();
          mIsPolice = mNoticeResponse != null && mNoticeResponse.is_police;
          if (!mIsPolice && mNoticeResponse != null && mNoticeResponse.credential.success) {
            // In webview mode the whole view is one WebviewFragment whose URL is the backend
            // domain plus the same query the getYoutube call uses. It is tagged like a player, but
            // it is not an EmbedVideoFragment, so the player loops skip it.
            if (mNoticeResponse.video_webview_control) {
              Bundle bundle = new Bundle();
              bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
              bundle
                  .putInt("video_category", getIntent().getIntExtra("video_category", 0));
              bundle.putBoolean("video_webview_control", true);
              String url = mGigsBackend.getDomain() +
                  Utils.hashMapToQuery(mGigsBackend.getParams("GigsBackend.getYoutube", bundle));

              if (isEnableDoubleVideo(mNoticeResponse.double_video)) {
                // For example, "...?a=b" becomes "...?a=b&vc=2".
                url += "&vc=2";
              }

              Bundle args = new Bundle();
              args.putString("url", url);
              getSupportFragmentManager()
                  .beginTransaction()
                  .add(R.id.embed_video_root, WebviewFragment.newInstance(args),
                      EMBED_FRAGMENT_TAG + page)
                  .commit();

            } else {
              mWorker.executeTask(TASK_GET_VIDEO, null, this);
            }
            return;
          }
        }

        videoNotAvailable();
        break;
      }

      case TASK_GET_VIDEO:
      case TASK_GET_VIDEO_2: {
        // A result that arrives while paused is dropped and marked so that onResume asks again.
        if (result.isSuccess() && mIsReady) {
          mVideoGigsResponse = (EmbedGigsResponse) result.getResult();
          if (mVideoGigsResponse.success) {
            // The JSON response and the current page go into the intent extras, and the whole
            // extras bundle becomes the fragment's arguments, so each player receives its own page
            // number.
            getIntent().putExtra("video_response", App.gson().toJson(mVideoGigsResponse));
            getIntent().putExtra("page", page);
            // Recorded before the second fetch is posted, so that fetch excludes this gid.
            addPlayingGid(mVideoGigsResponse.gid);
            EmbedVideoFragment fragment = EmbedVideoFragment
                .newInstance(getIntent().getExtras());
            fragment.setListener(this);
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.embed_video_root, fragment, EMBED_FRAGMENT_TAG + page)
                .commit();

            // Load the second player shortly after the first one
            if (isEnableDoubleVideo(mNoticeResponse.double_video) && page < 2) {
              // Fires only for the first player: page is still 1 here because it grows only after
              // this check.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  mWorker.executeTask(TASK_GET_VIDEO_2, null, EmbedDoubleVideoActivity.this);
                }
              }, 1000);
            }

            page++;
            return;
          }

        } else if (!mIsReady) {
          mFragmentNotAdded = true;
          return;
        }

        // A failed second fetch leaves the single player on screen without a dialog.
        if (name.equalsIgnoreCase(TASK_GET_VIDEO)) {
          videoNotAvailable();
        }
        break;
      }

    }
  }

  public void videoNotAvailable() {
    // Builds a new dialog only when the activity is not finishing and no earlier dialog is
    // showing; its OK button closes the activity.
    if (!isFinishing() && (mNoVideoDialog == null ||
        (!mNoVideoDialog.isShowing() && !isFinishing()))) {
      mNoVideoDialog = new AlertDialog.Builder(new ContextThemeWrapper(EmbedDoubleVideoActivity.this,
          R.style.AlertDialog))
          .setCancelable(false)
          .setMessage(R.string.no_video_retry)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              }).show();
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Undoes the landscape lock set in onCreate.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }


  public void addLifecycleObserver(VideoPlayerView videoPlayerView) {
    getLifecycle().addObserver(videoPlayerView);
  }

  public void muteAllHtmlEmbedPlayer(int position) {
    // Before the sound is handed over, each attached player other than position gets
    // setMute(false) and becomes the holder, but only when some player holds sound; the player at
    // position gets setVolumeControl(false). Example: the holder is 1, position is 1 and player 2
    // is attached, so the holder becomes 2; with no player 2 the holder stays 1 and is reset to 0
    // below.
    mViewPlaying = true;
    for (int index = 1; index <= 2; index++) {
      Fragment fg = getSupportFragmentManager()
          .findFragmentByTag(EMBED_FRAGMENT_TAG + index);
      if (fg != null && (fg instanceof EmbedVideoFragment)) {
        if (index != position) {
          if (mUnmuteVideoPlayer > 0) {
            mUnmuteVideoPlayer = index;
            ((EmbedVideoFragment) fg).setMute(false);
          }

        } else {
          ((EmbedVideoFragment) fg).setVolumeControl(false);
        }
      }
    }
    // No other player took the sound: it stops with this player's video, so the next one takes it.
    if (mUnmuteVideoPlayer == position) {
      mUnmuteVideoPlayer = 0;
    }
  }

  public void testSkipAd(String currentVideoId, int position) {
    // Player 1 is handed currentVideoId, while player 2 is handed its own current video id; both
    // get the same position.
    for (int index = 1; index <= 2; index++) {
      Fragment fg = getSupportFragmentManager()
          .findFragmentByTag(EMBED_FRAGMENT_TAG + index);
      if (fg != null && (fg instanceof EmbedVideoFragment)) {
        if (index == 1) {
          ((EmbedVideoFragment) fg).videoReachEndpoint(currentVideoId, position);
        } else {
          ((EmbedVideoFragment) fg).videoReachEndpoint(((EmbedVideoFragment) fg).getCurrentPlayingVideoId(), position);
        }
      }
    }
  }

  public void setViewPlaying(boolean isPlaying) {
    mViewPlaying = isPlaying;
  }

  public void unmuteSkipVideoPlayer(int position) {
    // Acts only when the skipped player holds sound. It mutes every attached player and hands
    // sound to the other attached one; with no other player attached the holder is unchanged.
    if (position == mUnmuteVideoPlayer) {
      int viewPosition = 0;
      for (int index = 1; index <= 2; index++) {
        Fragment fg = getSupportFragmentManager()
            .findFragmentByTag(EMBED_FRAGMENT_TAG + index);
        if (fg != null && (fg instanceof EmbedVideoFragment)) {
          ((EmbedVideoFragment) fg).setMute(true);
          if (position != index) {
            viewPosition = index;
          }
        }
      }

      if (viewPosition > 0) {
        Fragment fg = getSupportFragmentManager()
            .findFragmentByTag(EMBED_FRAGMENT_TAG + viewPosition);
        if (fg != null && (fg instanceof EmbedVideoFragment)) {
          ((EmbedVideoFragment) fg).setMute(false);
        }
        mUnmuteVideoPlayer = viewPosition;
      }
    }
  }

  public void unmuteVideoPlayer(int position) {
    // Mutes every attached player and then picks the next holder. A position that does not hold
    // sound takes it; the current holder passes sound to the other attached player, or to 0 when
    // it is alone. Example: both players are attached, the holder is 0 and position is 1, so the
    // holder becomes 1; a second call with position 1 makes the holder 2.
    int viewPosition = 0;
    int attached = 0;
    for (int index = 1; index <= 2; index++) {
      Fragment fg = getSupportFragmentManager()
          .findFragmentByTag(EMBED_FRAGMENT_TAG + index);
      if (fg != null && (fg instanceof EmbedVideoFragment)) {
        ((EmbedVideoFragment) fg).setMute(true);
        if (position != mUnmuteVideoPlayer) {
          viewPosition = position;
        } else {
          if (position != index) {
            viewPosition = index;
          }
        }

        attached++;
      }
    }

    if (viewPosition != mUnmuteVideoPlayer) {
      Fragment fg = getSupportFragmentManager()
          .findFragmentByTag(EMBED_FRAGMENT_TAG + viewPosition);
      if (fg != null && (fg instanceof EmbedVideoFragment)) {
        ((EmbedVideoFragment) fg).setMute(false);
      }

      // The index other than viewPosition: 2 for viewPosition 1, and 1 for viewPosition 2.
      int needReloadVideo = 0;
      for (int index = 1; index <= 2; index++) {
        if (index != viewPosition) {
          needReloadVideo = index;
        }
      }

      // The player without sound is reloaded only when both are attached and no view has been
      // marked as playing.
      if (viewPosition > 0 && attached == 2 && !mViewPlaying) {
        fg = getSupportFragmentManager()
            .findFragmentByTag(EMBED_FRAGMENT_TAG + needReloadVideo);
        if (fg != null && (fg instanceof EmbedVideoFragment)) {
          ((EmbedVideoFragment) fg).reload();
        }
      }
    }

    mUnmuteVideoPlayer = viewPosition;
  }

  public boolean isUnmuteVideoExist() {
    return mUnmuteVideoPlayer > 0;
  }

  public ArrayList<String> getCurrentPlayingGid() {
    // Logs the gids joined by commas and returns the live list itself, or a new empty list when
    // there are none.
    if (mPlayingGidList.size() > 0) {
      StringBuilder builder = new StringBuilder();
      for (String id : mPlayingGidList) {
        builder.append(id).append(",");
      }

      Logger.e(builder.toString());
      return mPlayingGidList;
    }

    return new ArrayList<>();
  }

  public boolean isVideoIdExist(String gid) {
    ArrayList<String> list = getCurrentPlayingGid();
    return list.size() > 0 && list.contains(gid);
  }

  public void addPlayingGid(String gid) {
    if (gid != null) {
      mPlayingGidList.add(gid);
    }
  }

  public void removePreviousPlayingId(String gid) {
    if (gid != null) {
      // Removes a single occurrence and then logs what remains.
      mPlayingGidList.remove(gid);
    }
    getCurrentPlayingGid();
  }

  @Override
  public void videoNotAvailable(final int page) {
    // A failure within one second of the last one handled is posted again every 500 ms. Example:
    // both players fail at 0 s; the first failure removes its player, and the second is retried at
    // 0.6 s and handled at 1.1 s.
    synchronized (mSync) {
      if (SystemClock.elapsedRealtime() - mLastNotAvailableTime < 1000) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            videoNotAvailable(page);
          }
        }, 500);
        return;
      }

      mLastNotAvailableTime = SystemClock.elapsedRealtime();
      Fragment fg1 = null;
      int fragAttached = 0;
      Fragment fg2;
      for (int index = 1; index <= 2; index++) {
        fg2 = getSupportFragmentManager()
            .findFragmentByTag(EMBED_FRAGMENT_TAG + index);
        if (fg2 != null && (fg2 instanceof EmbedVideoFragment)) {
          if (index == page) {
            fg1 = fg2;
          }

          fragAttached++;
        }
      }

      // With both players attached, the failed one is removed and the other keeps playing;
      // otherwise the no-video dialog is shown.
      if (fragAttached == 2 && fg1 != null) {
        getSupportFragmentManager()
            .beginTransaction().remove(fg1).commit();

      } else {
        videoNotAvailable();
      }
    }
  }

  public void updateCurrentPlayingGid(String gid) {
    // Only removes the given gid; nothing is added.
    removePreviousPlayingId(gid);
  }

  public boolean isClickedSkipButton() {
    return mIsSkipClicked;
  }

  public void setIsSkipClicked() {
    // Repeated calls while the flag is set do not extend the two-second window.
    if (!mIsSkipClicked) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mIsSkipClicked = false;
        }
      }, 2000);
      mIsSkipClicked = true;
    }
  }

  private boolean isEnableDoubleVideo(boolean enable) {
    // Double video needs the notice flag, a WebView package and a fast connection, all checked at
    // the time of the call.
    return enable && Utils.hasWebViewPackage() && NetworkUtil.isConnectedFast(getApplicationContext());
  }

  @Override
  public void applyOverrideConfiguration(Configuration overrideConfiguration) {
    // Override configuration is not applied on API 21 to 25
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
      return;
    }

    super.applyOverrideConfiguration(overrideConfiguration);
  }
}
