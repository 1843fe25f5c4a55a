/*
 * Replacement for the OkGo HTTP library's cookie.store.SPCookieStore: keeps the cookies in the
 * SharedPreferences file "okgo_cookie" (a JSON list of {host, Set-Cookie text}), so every
 * instance, in this process or a later one, sees the same cookies until they expire.
 */
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SPCookieStore implements CookieStore {
    private static final String SP_NAME = "okgo_cookie";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences sp;

    public SPCookieStore(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** A stored cookie with the host it came from. */
    private static final class Entry {
        final String host;
        final Cookie cookie;

        Entry(String host, Cookie cookie) {
            this.host = host;
            this.cookie = cookie;
        }
    }

    private List<Entry> read() {
        List<Entry> list = new ArrayList<>();
        String text = sp.getString(KEY_COOKIES, null);
        if (text == null) return list;
        long now = System.currentTimeMillis();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String host = o.getString("host");
                HttpUrl url = HttpUrl.parse("http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + "/");
                Cookie cookie = url == null ? null : Cookie.parse(url, o.getString("cookie"));
                if (cookie != null && cookie.expiresAt() > now) list.add(new Entry(host, cookie));
            }
        } catch (JSONException e) {
            Log.w("SPCookieStore", "bad stored cookies", e);
        }
        return list;
    }

    private void write(List<Entry> list) {
        JSONArray array = new JSONArray();
        try {
            for (Entry e : list) {
                JSONObject o = new JSONObject();
                o.put("host", e.host);
                o.put("cookie", e.cookie.toString());
                array.put(o);
            }
        } catch (JSONException ignored) {
        }
        sp.edit().putString(KEY_COOKIES, array.toString()).apply();
    }

    private static boolean sameCookie(Cookie a, Cookie b) {
        return a.name().equals(b.name()) && a.domain().equals(b.domain()) && a.path().equals(b.path());
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        List<Entry> list = read();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (sameCookie(list.get(i).cookie, cookie)) list.remove(i);
            }
            // an already expired cookie is the server deleting it
            if (cookie.expiresAt() > now) list.add(new Entry(url.host(), cookie));
        }
        write(list);
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Entry e : read()) {
            if (e.cookie.matches(url)) result.add(e.cookie);
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getAllCookie() {
        List<Cookie> result = new ArrayList<>();
        for (Entry e : read()) result.add(e.cookie);
        return result;
    }

    @Override
    public synchronized boolean removeAllCookie() {
        sp.edit().remove(KEY_COOKIES).apply();
        return true;
    }
}
