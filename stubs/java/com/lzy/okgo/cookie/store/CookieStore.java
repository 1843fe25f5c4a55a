/*
 * Replacement for the OkGo HTTP library's cookie.store.CookieStore: where CookieJarImpl keeps
 * the cookies the server sets.
 */
package com.lzy.okgo.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {

    void saveCookie(HttpUrl url, List<Cookie> cookies);

    /** The stored, unexpired cookies that apply to url. */
    List<Cookie> loadCookie(HttpUrl url);

    List<Cookie> getAllCookie();

    /** Forgets every cookie (logout). */
    boolean removeAllCookie();
}
