/*
 * Commands go from Java to the page as script strings through run, which calls evaluateJavascript.
 * Reports go the other way through Bridge: each one is converted by toState, toError or
 * parseFloat, posted to mMainHandler, and delivered to a snapshot of the listeners. mReleased
 * gates every path. loadPage, loadBlank and release empty the handler queue, so reports from an
 * old page never reach listeners. The default page is read once and cached.
 */
package com.torvito.sdk.video.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torvito.sdk.video.R;
import com.torvito.sdk.video.player.listeners.VideoPlayerListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * VideoPlayer on a WebView page, by default res/raw/video_player.html. Java calls the page's
 * script functions; the page reports back through {@link Bridge}, which it sees as
 * window.TorvitoPlayerBridge.
 */
public class WebViewVideoPlayer extends WebView implements VideoPlayer {

    public static final String BRIDGE_NAME = "TorvitoPlayerBridge";
    private static final String TAG = "WebViewVideoPlayer";

    /**
     * Insertion order decides delivery order; adding the same listener twice returns false and
     * does not double its reports.
     */
    private final Set<VideoPlayerListener> mListeners = new LinkedHashSet<>();
    /**
     * Every report is queued here, so clearing its queue drops all pending reports at once.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Bridge mBridge = new Bridge();
    /**
     * Stays null when reading fails, so the next loadPage that needs it tries again.
     */
    private String mDefaultPage;
    /**
     * Once set, it is never cleared; a released player cannot be used again.
     */
    private boolean mReleased;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    WebViewVideoPlayer(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // Lets the page start playback without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(Color.BLACK);
        addJavascriptInterface(mBridge, BRIDGE_NAME);
    }

    /**
     * The object the page calls; tests play the page's part through it.
     */
    @NonNull
    public Bridge getBridge() {
        return mBridge;
    }

    /**
     * Loads html, or the default player page when html is empty, with baseUrl as base URL.
     * Reports still queued from the previous page are dropped.
     */
    void loadPage(@Nullable String baseUrl, @Nullable String html) {
        if (mReleased) {
            return;
        }
        // Stale reports are dropped before the page changes. This happens before readDefaultPage,
        // so an error posted by a failed read stays queued.
        mMainHandler.removeCallbacksAndMessages(null);
        if (html == null || html.isEmpty()) {
            if (mDefaultPage == null) {
                mDefaultPage = readDefaultPage();
            }
            // When the resource cannot be read, an empty page loads.
            html = mDefaultPage != null ? mDefaultPage : "";
        }
        // An empty base URL is treated like none.
        loadDataWithBaseURL(baseUrl == null || baseUrl.isEmpty() ? null : baseUrl, html,
                "text/html", "utf-8", null);
    }

    /**
     * Leaves an empty page: playback stops and queued reports are dropped.
     */
    void loadBlank() {
        if (mReleased) {
            return;
        }
        mMainHandler.removeCallbacksAndMessages(null);
        loadUrl("about:blank");
    }

    void release() {
        // The flag is set first, so a bridge report posted from another thread after the queue is
        // cleared still finds it set and is dropped.
        mReleased = true;
        mMainHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        removeJavascriptInterface(BRIDGE_NAME);
        destroy();
    }

    @Override
    public void loadVideo(@NonNull String videoId, float startSeconds) {
        // The id goes through quote and the float through Java's toString; loadVideo("abc", 0f)
        // runs loadVideo('abc', 0.0).
        run("loadVideo(" + quote(videoId) + ", " + startSeconds + ")");
    }

    /**
     * A channel is a live stream URL here, played from its live position.
     */
    @Override
    public void loadChannel(@NonNull String channelId) {
        run("loadVideo(" + quote(channelId) + ", 0)");
    }

    @Override
    public void cueVideo(@NonNull String videoId, float startSeconds) {
        run("cueVideo(" + quote(videoId) + ", " + startSeconds + ")");
    }

    @Override
    public void play() {
        run("play()");
    }

    @Override
    public void pause() {
        run("pause()");
    }

    @Override
    public void setVolume(int percent) {
        // The percent is passed unchanged, with no clamping.
        run("setVolume(" + percent + ")");
    }

    @Override
    public void setMute(boolean muted) {
        run(muted ? "mute()" : "unMute()");
    }

    @Override
    public void seekTo(float seconds) {
        run("seekTo(" + seconds + ")");
    }

    @Override
    public boolean addListener(@NonNull VideoPlayerListener listener) {
        return mListeners.add(listener);
    }

    @Override
    public boolean removeListener(@NonNull VideoPlayerListener listener) {
        return mListeners.remove(listener);
    }

    private void run(String script) {
        // Commands after release are dropped silently; the script's result is not read.
        if (!mReleased) {
            evaluateJavascript(script, null);
        }
    }

    /**
     * A single-quoted JavaScript string literal holding s.
     */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\\' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                // Always four lowercase hex digits; Locale.US keeps the digits ASCII.
                out.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('\'').toString();
    }

    /**
     * Reads the whole raw resource in 4 KB chunks and decodes it as UTF-8.
     */
    private String readDefaultPage() {
        try (InputStream in = getResources().openRawResource(R.raw.video_player)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "player page unreadable", e);
            // A failed read is reported as code "0", which toError maps to UNKNOWN.
            mBridge.sendError("0");
            return null;
        }
    }

    private interface Event {
        void sendTo(VideoPlayerListener listener);
    }

    /**
     * Bridge calls arrive on a WebView thread; listeners hear them on the main thread.
     */
    private void dispatch(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so reports posted just before release are still
                // dropped.
                if (mReleased) {
                    return;
                }
                // Iterates over a copy, so a listener that adds or removes listeners during
                // delivery does not break the loop.
                for (VideoPlayerListener listener : new ArrayList<>(mListeners)) {
                    event.sendTo(listener);
                }
            }
        });
    }

    static PlayerConstants.PlayerState toState(@Nullable String name) {
        try {
            // Trim and upper-casing let " playing" match PLAYING; null input throws a
            // NullPointerException and an unknown name throws from valueOf, and both are caught
            // and mapped to UNKNOWN.
            return PlayerConstants.PlayerState.valueOf(name.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            return PlayerConstants.PlayerState.UNKNOWN;
        }
    }

    /**
     * Codes as CustomVideoUIController reports them back: 2, 5, 100, 101/150, 102; else UNKNOWN.
     */
    static PlayerConstants.PlayerError toError(@Nullable String code) {
        // Null becomes an empty string, which maps to UNKNOWN; trimming lets " 100" map to
        // VIDEO_NOT_FOUND.
        switch (code == null ? "" : code.trim()) {
            case "2":
                return PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST;
            case "5":
                return PlayerConstants.PlayerError.HTML_5_PLAYER;
            case "100":
                return PlayerConstants.PlayerError.VIDEO_NOT_FOUND;
            case "101":
            case "150":
                return PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER;
            case "102":
                return PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE;
            default:
                return PlayerConstants.PlayerError.UNKNOWN;
        }
    }

    /**
     * What the page calls, as window.TorvitoPlayerBridge; every value comes as a string.
     */
    public class Bridge {

        @JavascriptInterface
        public void sendReady() {
            dispatch(new Event() {
                @Override
                public void sendTo(VideoPlayerListener listener) {
                    listener.onReady();
                }
            });
        }

        @JavascriptInterface
        public void sendStateChange(String state) {
            // The name is converted on the calling thread, and only the converted value is carried
            // to the main thread.
            final PlayerConstants.PlayerState playerState = toState(state);
            dispatch(new Event() {
                @Override
                public void sendTo(VideoPlayerListener listener) {
                    listener.onStateChange(playerState);
                }
            });
        }

        @JavascriptInterface
        public void sendCurrentSecond(String seconds) {
            final float second;
            try {
                // A value that cannot be parsed, null included, is dropped with no report at all.
                second = Float.parseFloat(seconds);
            } catch (RuntimeException e) {
                return;
            }
            dispatch(new Event() {
                @Override
                public void sendTo(VideoPlayerListener listener) {
                    listener.onCurrentSecond(second);
                }
            });
        }

        @JavascriptInterface
        public void sendError(String code) {
            // The code is mapped before posting, so listeners always get a PlayerError and never a
            // raw string.
            final PlayerConstants.PlayerError error = toError(code);
            dispatch(new Event() {
                @Override
                public void sendTo(VideoPlayerListener listener) {
                    listener.onError(error);
                }
            });
        }
    }
}
