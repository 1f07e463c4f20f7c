package com.torvito.sdk.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Handle the cookies even when the webview is active. Make sure the cookies have the same cookie
 * set in the webview. Basically it just sync the webview cookie.
 */
public class SyncCookieHandler implements CookieJar {

    /**
     * The WebView's process-wide CookieManager is the single cookie store for both OkHttp and
     * WebView, so a login made in either one is visible to the other.
     */
    private CookieManager webviewCookieManager;

    public SyncCookieHandler() {
        this.webviewCookieManager = CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

        String urlString = url.toString();

        for(Cookie cookie : cookies) {
            // cookie.toString() keeps the domain, path and expiry attributes, so WebView stores
            // each cookie with the same scope OkHttp received.
            webviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookiesString = null;
        try {
            // getCookie can throw IllegalStateException. That case is treated the same as having
            // no cookies.
            cookiesString = webviewCookieManager.getCookie(urlString);
        } catch(IllegalStateException ex) {

        }

        if(cookiesString != null && !cookiesString.isEmpty()) {
            //We can split on the ';' char as the cookie manager only returns cookies
            //that match the url and haven't expired, so the cookie attributes aren't included
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for(String header : cookieHeaders) {
                // Cookie.parse returns null for a piece it cannot read, and that piece is dropped.
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null && cookie.value() != null && cookie.name() != null){
                    cookies.add(cookie);
                }
            }

            return cookies;
        }

        return Collections.emptyList();
    }
}
