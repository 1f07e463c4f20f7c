/*
 * Hosts the offerwall fragment, giving it a copy of the launch intent's extras, and marks the
 * window secure. On Back, the fragment gets the first chance to handle the event before the
 * default behaviour runs.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.torvito.sdk.R;

public class OfferwallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);
        Intent intent = getIntent();
        Bundle b = new Bundle();
        // The extras are copied into a new Bundle, so the fragment gets an empty, non-null Bundle
        // when the intent has none.
        if (intent.getExtras() != null) b.putAll(intent.getExtras());
        // A recreated activity keeps the fragment the system restored.
        if (savedInstanceState == null) {
            // onBackPressed uses this tag to find the fragment again.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder,
                    OfferwallFragment.newInstance(b), "offerwall_fragment_tag").commit();
        }
        //Block screenshots and screen recording
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This changes only what getIntent returns; the fragment already on screen keeps the
        // extras it was created with.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        boolean actionHandled = false;
        if (getSupportFragmentManager() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "offerwall_fragment_tag");
            // When the fragment reports that it handled Back, the activity does not run the
            // default Back behaviour.
            if (fragment != null && fragment instanceof OfferwallFragment)
                actionHandled = ((OfferwallFragment) fragment).onBackPressed();
        }
        if (!actionHandled)
            super.onBackPressed();
    }
}
