/*
 * Replacement for the OkGo HTTP library's callback.AbsCallback: what a request reports to.
 * onStart, onSuccess/onError and onFinish run on the main thread; convertResponse runs on
 * the network thread and turns the OkHttp response into the body type.
 */
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class AbsCallback<T> {

    /** Before the request is sent (main thread). */
    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<T> response);

    /** Network failure, HTTP 404/5xx or a body that could not be converted. */
    public void onError(Response<T> response) {
        Throwable e = response.getException();
        Log.w("OkGo", "request failed: code=" + response.code(), e);
    }

    /** After onSuccess or onError (main thread). */
    public void onFinish() {
    }

    /** Network thread: reads the body of the response. */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;
}
