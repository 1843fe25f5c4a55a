/*
 * Replacement for the OkGo HTTP library's cache.CacheMode: only the mode the app sets
 * (NO_CACHE, every request goes to the network).
 */
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
