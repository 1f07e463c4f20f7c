/*
 * Hosts one offerwall screen, chosen by the "page_type" intent extra. onCreate marks the window
 * secure and copies all intent extras into a bundle. It then places the matching fragment in the
 * placeholder under a tag equal to its page type; other or unknown types fall back to a general
 * web view fragment. The tags let the back button and the home button find the category and gig
 * fragments later. Those fragments can then consume navigation inside their WebViews before the
 * activity closes.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ImageViewerFragment;

public class SubActivity extends AppCompatActivity {
    public static final String TYPE = "page_type";
    public static final String HISTORY_PAGE = "history_page";
    public static final String URL = "url";
    public static final String FAQ_PAGE = "faq_page";
    public static final String IMAGE_VIEWER = "image_viewer_page";
    public static final String GIGS_ITEM_PAGE = "gigs_item_page";
    public static final String GIGS_CAT_PAGE = "gigs_category_page";
    public static final String HELP_PAGE = "help_page";
    public static final String OTHER_PAGE = "other_page";
    public static final String AUTO_REDIRECT_PAGE = "auto_redirect_page";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);

        Window window = getWindow();
        if (window != null) {
            // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays
            // for every page type hosted here.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String pageType = intent.getStringExtra(TYPE);
            Fragment f = null;
            // Fragments receive a copy of all extras, including the page type itself; the history
            // page is given the intent extras directly instead.
            Bundle bundle = new Bundle();
            if (intent.getExtras() != null) {
                bundle.putAll(intent.getExtras());
            }

            // Each fragment is added under a tag equal to its page type, which onBackPressed and
            // onOptionsItemSelected use to look it up again.
            switch (pageType) {
                case HELP_PAGE:
                    f = OfferwallFragmentHelp.newInstance(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, f, HELP_PAGE).commit();
                    break;
                case GIGS_CAT_PAGE:
                    f = OfferwallFragment.newInstance(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, f, GIGS_CAT_PAGE).commit();
                    break;
                case GIGS_ITEM_PAGE:
                    f = OfferwallFragmentGigsItem.newInstance(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, f, GIGS_ITEM_PAGE).commit();
                    break;
                case HISTORY_PAGE:
                    f = OfferwallFragmentHistory.newInstance(intent.getExtras());
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, f, HISTORY_PAGE).commit();
                    break;
                case IMAGE_VIEWER:
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, ImageViewerFragment.newInstance(bundle), IMAGE_VIEWER).commit();
                    break;
                case AUTO_REDIRECT_PAGE:
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, AutoRedirectWebViewFragment.newInstance(bundle), AUTO_REDIRECT_PAGE).commit();
                    break;
                case OTHER_PAGE:
                // Any page type not listed above is shown in the general web view fragment, the
                // same as "other_page".
                default:
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, WebviewFragment.newInstance(bundle), OTHER_PAGE).commit();
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only changes what getIntent returns. The fragment on screen is not replaced, because
        // onCreate does not run again for a new intent.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first lets the category page step back in its own history, then lets the gig page
        // step back in its WebView. Only when neither consumes the press does the activity run its
        // default back action. Every page type goes into the same placeholder, so at most one of
        // these fragments is found.
        OfferwallFragment offerwallFragment = (OfferwallFragment) getSupportFragmentManager().findFragmentByTag(SubActivity.GIGS_CAT_PAGE);
        OfferwallFragmentGigsItem gigsItemFragment = (OfferwallFragmentGigsItem) getSupportFragmentManager().findFragmentByTag(SubActivity.GIGS_ITEM_PAGE);

        if (offerwallFragment != null && offerwallFragment.canGoBack()) {
            offerwallFragment.goBack();
        } else if (gigsItemFragment == null || !gigsItemFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button consults only the category page. On any other page, including a gig
            // page with WebView history, it closes the activity directly.
            case android.R.id.home:
                OfferwallFragment offerwallFragment = (OfferwallFragment) getSupportFragmentManager().findFragmentByTag(SubActivity.GIGS_CAT_PAGE);

                if (offerwallFragment != null && offerwallFragment.canGoBack()) {
                    offerwallFragment.goBack();
                } else {
                    finish();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
