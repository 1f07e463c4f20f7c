package com.torvito.sdk;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.torvito.sdk.offerwall.OfferwallActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    @BeforeClass
    public static void backend() {
        Host.startBackend();
    }

    @Test
    public void wallOpensTheCategoryPage() {
        Activity host = Host.newHostActivity();
        Offerwall.initApp(host, "demo-app-key", "user-1");
        Offerwall.show();
        OfferwallActivity wall = Host.follow(OfferwallActivity.class);
        Fragment page = wall.getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");
        WebView web = page.getView().findViewById(R.id.web);
        Host.waitUntil("the category page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.offerwall.example/gigs/?"));
        assertTrue(url, url.contains("sub_pubid=user-1"));
        assertEquals("demo-app-key", shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("sdk"));
    }
}
