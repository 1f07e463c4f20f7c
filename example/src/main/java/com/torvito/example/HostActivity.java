/*
 * Builds its layout in code from a tagged status line and two tagged buttons. onCreate initialises
 * the wall and the video SDK with the static key and user, and registers a listener that writes
 * video availability into the status line. It then shows the wall at once when the intent carries
 * az_screenshot.
 */
package com.torvito.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.video.TorvitoVideo;

/**
 * A host app's screen: it starts the SDK's offer wall and rewarded video, and opens the wall again
 * when the screenshot task brings it back (az_screenshot).
 */
public class HostActivity extends Activity {

    /** The host's app key and its user's id. */
    public static String appKey = "demo-app-key";
    /**
     * Like appKey, this is static and non-final, so RunExample can replace both from system
     * properties before the activity is built.
     */
    public static String userId = "alice";

    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Host app");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mStatus = new TextView(this);
        // RunExample finds this view and the buttons through these tags.
        mStatus.setTag("status");
        mStatus.setText("Host app, user " + userId);
        layout.addView(mStatus);
        addButton(layout, "wall", "Offer wall").setOnClickListener(v -> Offerwall.show());
        addButton(layout, "video", "Watch a video").setOnClickListener(v -> TorvitoVideo.show());
        setContentView(layout);

        // Initialisation runs after the layout is set and before the az_screenshot check below, so
        // the wall that check may open has already been initialised.
        Offerwall.initApp(this, appKey, userId);
        TorvitoVideo.initApp(this, appKey, userId);
        TorvitoVideo.setVideoListener(new TorvitoVideo.AzRewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailable() {
                // runOnUiThread posts the text change to the UI thread, whichever thread calls the
                // listener.
                runOnUiThread(() -> mStatus.setText("A video is available"));
            }

            @Override
            public void onRewardedVideoNotAvailable(String errorDetails) {
                runOnUiThread(() -> mStatus.setText("No video: " + errorDetails));
            }
        });

        if (getIntent().getBooleanExtra("az_screenshot", false)) {
            Offerwall.show();
        }
    }

    private Button addButton(LinearLayout layout, String tag, String text) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(text);
        layout.addView(button);
        return button;
    }
}
