/*
 * Robolectric tests of the offer wall as a host app opens it. Each test goes through
 * Offerwall.initApp and show, follows the OfferwallActivity that starts, and checks the page it
 * loads, its menu, back handling, and the error view for missing keys, refused apps, VPN, no
 * network and an unreachable server. BackendStub is started once for the class. The wall field
 * holds the activity that the last open call followed, and menu reads it, so open must come first.
 * Loads and errors arrive after background work, so every check waits through Host.waitUntil.
 */
package com.torvito.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.core.Http;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    /**
     * Set by open; menu and the back and home checks act on whichever wall it points to.
     */
    private OfferwallActivity wall;

    @BeforeClass
    public static void backend() {
        Host.startBackend();
    }

    @Test
    public void wallOpensTheCategoryPage() {
        HashMap<String, String> extras = new HashMap<>();
        // The host's extras become cookies for the wall's domain: dbm keeps its name, and az_dbm
        // is stored as dbm_key.
        extras.put("dbm", "d1");
        extras.put("az_dbm", "k1");
        WebView web = web(open("demo-app-key", "user-1", extras));
        String url = loaded(web);
        assertTrue(url, url.startsWith("https://www.offerwall.example/gigs/?"));
        assertTrue(url, url.contains("sub_pubid=user-1"));
        // The app key and an sdk flag of 1 travel as extra HTTP headers of the category page load,
        // not in its query.
        assertEquals("demo-app-key", shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("sdk"));
        // Robolectric's cookie store matches by the host the cookie was set for: the wall's domain
        String cookies = CookieManager.getInstance().getCookie(".offerwall.example");
        assertTrue(cookies, cookies.contains("dbm=d1") && cookies.contains("dbm_key=k1"));
    }

    @Test
    public void menuOpensHistoryAndHelp() {
        WebView web = web(open("demo-app-key", "user-1", null));
        // the page finishes and answers the wall's evalJS("available") with 1
        Host.loaded(web, loaded(web));
        // The regex keeps the number between "return '" and the pipe in the evalJS call the wall
        // loaded last and appends |1. A call containing return '4| would give the message 4|1,
        // answering that call with 1.
        Host.alert(web, shadowOf(web).getLastLoadedUrl().replaceFirst(".*return '(\\d+)\\|.*", "$1|1"));

        // The history item opens a SubActivity on the history listing; help carries vpn=0 and
        // gig=1, the gig flag following the answer of 1 above.
        assertEquals("https://www.offerwall.example/gigs/?ty=3", loaded(menu(R.id.menu_history)));
        assertEquals("https://www.offerwall.example/gigs/?ty=faq&vpn=0&gig=1", loaded(menu(R.id.menu_help)));
        // home closes the wall and opens nothing
        shadowOf(wall).clickMenuItem(android.R.id.home);
        // Home finishes the wall, and no other activity is started.
        assertTrue(wall.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backStepsThroughThePageBeforeClosingTheWall() {
        WebView web = web(open("demo-app-key", "user-1", null));
        // the web view's history: the category page, then a page the user went on to
        shadowOf(web).pushEntryToHistory(loaded(web));
        shadowOf(web).pushEntryToHistory("https://www.offerwall.example/tasks/?cid=3");
        wall.onBackPressed();
        // The first back press is spent on the web view's history and leaves the wall open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!wall.isFinishing());
        wall.onBackPressed();
        // With no earlier entry left, the second back press closes the wall.
        assertTrue(wall.isFinishing());
    }

    @Test
    public void emptyKeyOrUserShowsTheLayoutMessageWithoutRetry() {
        // An empty value in either place alone is enough for the missing-key message, with the
        // retry button gone.
        for (String[] keyUser : new String[][]{{"", "user-1"}, {"demo-app-key", ""}}) {
            Fragment page = open(keyUser[0], keyUser[1], null);
            assertError(page, "Offers cannot be shown: the app key or the user ID is missing.");
            assertEquals(View.GONE, page.getView().findViewById(R.id.retry).getVisibility());
        }
        // started with no extras at all: a retry asks with neither and gets the same message
        Fragment page = Robolectric.buildActivity(OfferwallActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");
        // Clicking retry asks again with neither value and still gets the same message.
        page.getView().findViewById(R.id.retry).performClick();
        assertError(page, "Offers cannot be shown: the app key or the user ID is missing.");
    }

    @Test
    public void refusedPoliceAndNoGigsAppsShowTheirMessages() {
        // The unknown key gets the server's own text back, while police-app-key and nogigs-app-key
        // both get the SDK's error_no_offer string.
        assertError(open("unknown-key", "user-1", null), "Unknown app key");
        String noOffer = RuntimeEnvironment.getApplication().getString(R.string.error_no_offer);
        assertError(open("police-app-key", "user-1", null), noOffer);
        assertError(open("nogigs-app-key", "user-1", null), noOffer);
    }

    @Test
    public void vpnBlocksTheWallAndIsFlaggedToHelp() {
        ConnectivityManager cm = connectivity();
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The active network is marked with the VPN transport; that alone makes the wall show the
        // no_offer_not_allowed_vpn string.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertError(open("demo-app-key", "user-1", null),
                RuntimeEnvironment.getApplication().getString(R.string.no_offer_not_allowed_vpn));
        // Help then carries vpn=1 and gig=0, against vpn=0 and gig=1 after a page answered 1 in
        // menuOpensHistoryAndHelp.
        assertEquals("https://www.offerwall.example/gigs/?ty=faq&vpn=1&gig=0", loaded(menu(R.id.menu_help)));
    }

    @Test
    public void offlineThenServerDownThenRetryLoads() {
        ConnectivityManager cm = connectivity();
        // Kept so the network can be put back after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info the device reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Fragment page = open("demo-app-key", "user-1", null);
        assertError(page, "No internet connection");

        shadowOf(cm).setActiveNetworkInfo(online);
        // the server can't be reached: requests go through a proxy that refuses them, on fresh
        // connections
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        // Dropping the static client means the retry below builds a new one that picks up the
        // proxy properties.
        Http.destroy();
        try {
            page.getView().findViewById(R.id.retry).performClick();
            assertError(page, "Connection problem");
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // Without the proxy, this retry reaches BackendStub and loads the category page.
        page.getView().findViewById(R.id.retry).performClick();
        assertTrue(loaded(web(page)).startsWith("https://www.offerwall.example/gigs/?"));
    }

    /**
     * Uses the four-argument initApp so tests can pass extras or null. It returns the fragment
     * under offerwall_fragment_tag, which holds the web view, the error view and the retry button.
     */
    private Fragment open(String key, String user, HashMap<String, String> extras) {
        Offerwall.initApp(Host.newHostActivity(), key, user, extras);
        Offerwall.show();
        wall = Host.follow(OfferwallActivity.class);
        return wall.getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");
    }

    /**
     * Taps the wall's menu item, which must be shown, and gives the web view of the page it opens.
     */
    private WebView menu(int id) {
        Toolbar bar = wall.findViewById(R.id.action_bar);
        // Menu items appear only once the wall shows them, so this waits up to Host's limit for
        // the item to exist and be visible.
        Host.waitUntil("menu item", () -> bar.getMenu().findItem(id) != null && bar.getMenu().findItem(id).isVisible());
        // performIdentifierAction runs the item as a tap would; the SubActivity it starts is then
        // created through Host.follow.
        bar.getMenu().performIdentifierAction(id, 0);
        SubActivity sub = Host.follow(SubActivity.class);
        return sub.findViewById(R.id.web);
    }

    private static WebView web(Fragment page) {
        return page.getView().findViewById(R.id.web);
    }

    private static String loaded(WebView web) {
        // Waits for any load at all; the returned URL is the last one the shadow recorded.
        Host.waitUntil("a page load", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void assertError(Fragment page, String message) {
        TextView label = page.getView().findViewById(R.id.error_label);
        // Polls until the error view is shown and the label reads exactly the message. Any other
        // text keeps it waiting until Host's time limit fails the test.
        Host.waitUntil("the error " + message, () -> page.getView().findViewById(R.id.error).isShown()
                && message.equals(label.getText().toString()));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
