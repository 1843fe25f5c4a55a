/*
 * Rewrites each outgoing OkHttp request before sending it on. intercept replaces the User-Agent
 * with one built from the app version, Android release, locale country and device brand and model.
 * It then adds a Cookie header looked up in the private cookies_prefs SharedPreferences, first
 * under the full request URL and then under the host. The response from chain.proceed is returned
 * untouched.
 */
package com.dalnero.cube.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddCookiesInterceptor implements Interceptor {

    private Context mContext;

    /**
     * Name of the preferences file read by getCookie. Keys are full URLs or hosts, and values are
     * ready-made Cookie header strings.
     */
    private final static String COOKIE_PREF = "cookies_prefs";

    public AddCookiesInterceptor(Context context) {
        super();
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // Replace the User-Agent header with the app's own
        Request.Builder requestBuilder = original.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getHeader());

        String cookie = getCookie(original.url().toString(), original.url().host());
        // No Cookie header is added when neither key holds a non-empty value.
        if (!TextUtils.isEmpty(cookie)) {
            requestBuilder.addHeader("Cookie", cookie);
            Log.i("okHttpClient == null", "AddCookiesInterceptor intercept : cookie header added");
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    /**
     * Get cookies from SharePreferences in APP
     */
    private String getCookie(String url, String requestHost) {
        // The full-URL key wins and must match exactly, query string included. Otherwise the host
        // key is tried, and null comes back when both are missing or empty.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        //try to get cookie by url
        if (!TextUtils.isEmpty(url) && sharedPreferences.contains(url)
                && !TextUtils.isEmpty(sharedPreferences.getString(url, ""))) {
            return sharedPreferences.getString(url, "");
        } else if (!TextUtils.isEmpty(requestHost) && sharedPreferences.contains(requestHost)
                && !TextUtils.isEmpty(sharedPreferences.getString(requestHost, ""))) {//try to get cookie according request host as domain
            return sharedPreferences.getString(requestHost, "");
        }
        return null;
    }

    private String getHeader() {
        // Android phone's device model
        String model = getPhoneModel();
        // Android version
        String androidVersion = android.os.Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        // Client software version
        String appVersion = getVersionInfo();
        // Yields e.g. "CUBE 2.1 build: 21 (Android 13;US;brand model)". The country part is empty
        // when the default locale has none.
        return "CUBE " + appVersion + " (Android " + androidVersion + ";"
                + locale.getCountry() + ";" + model + ")";
    }

    /**
     * Returns "" when the package can't be found, so the header then reads "CUBE  (Android ...".
     */
    private String getVersionInfo() {
        String packageName = mContext.getPackageName();
        PackageManager pkgManager = mContext.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = pkgManager.getPackageInfo(packageName,
                    PackageManager.GET_CONFIGURATIONS);
            versionName = info.versionName;
            versionName += " build: " + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    private String getPhoneModel() {
        String brand = android.os.Build.BRAND; // 手机制造商
        String model = android.os.Build.MODEL; // 手机类型号
        // Gives empty model text if either build field is null, rather than printing "null".
        if (brand == null || model == null) {
            return "";
        }
        return brand + " " + model;
    }

}
