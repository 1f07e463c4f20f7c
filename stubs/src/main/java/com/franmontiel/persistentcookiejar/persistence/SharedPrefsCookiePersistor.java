/*
 * Stand-in for the PersistentCookieJar library's persistor (see PersistentCookieJar): the
 * persistent cookies as Set-Cookie lines in a preferences file of their own.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String domain = entry.getKey().split("\\|")[1];
            HttpUrl url = HttpUrl.parse("https://" + domain + "/");
            Cookie cookie = url != null ? Cookie.parse(url, String.valueOf(entry.getValue())) : null;
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Iterable<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                // Stores the Set-Cookie text under name|domain|path; the library stores a
                // serialized cookie keyed by scheme, domain, path and name.
                editor.putString(cookie.name() + "|" + cookie.domain() + "|" + cookie.path(), cookie.toString());
            }
        }
        editor.apply();
    }
}
