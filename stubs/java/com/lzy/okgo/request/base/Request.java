/*
 * Replacement for the OkGo HTTP library's request.base.Request: one HTTP request (url, tag,
 * headers) built on OkHttp. execute() sends it on OkHttp's threads, sends it again after a
 * timeout up to OkGo's retry count, converts the body there and reports onStart,
 * onSuccess/onError and onFinish on the main thread.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;

public abstract class Request<T, R extends Request> {
    protected String url;
    protected Object tag;
    protected HttpHeaders headers = new HttpHeaders();

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** The method name and body, e.g. "GET" with null. */
    protected abstract String method();

    protected abstract RequestBody generateRequestBody();

    protected okhttp3.Request generateRequest() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).tag(tag);
        // Only OkGo's common headers are applied here; the library also adds its common params to
        // each request, which this stub does not carry.
        for (Map.Entry<String, String> e : OkGo.getInstance().getCommonHeaders().getHeadersMap().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : headers.getHeadersMap().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        builder.method(method(), generateRequestBody());
        return builder.build();
    }

    /**
     * Every call goes to the network here; OkGo's cache modes and cache keys are not consulted.
     */
    public void execute(final AbsCallback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        final Handler delivery = okGo.getDelivery();
        final Request<T, R> self = this;
        delivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(self);
            }
        });
        final okhttp3.Request request;
        try {
            request = generateRequest();
        } catch (Exception e) {
            // e.g. a url without http(s)://
            deliver(callback, Response.<T>error(e, null));
            return;
        }
        final int maxRetry = okGo.getRetryCount();
        okGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            private int retried = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return; // cancelTag: nobody is told
                if (e instanceof SocketTimeoutException && retried < maxRetry) {
                    retried++;
                    call.clone().enqueue(this);
                    return;
                }
                deliver(callback, Response.<T>error(e, null));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                int code = raw.code();
                if (code == 404 || code >= 500) {
                    raw.close();
                    deliver(callback, Response.<T>error(
                            new IOException("HTTP " + code + " " + raw.message()), raw));
                    return;
                }
                try {
                    T body = callback.convertResponse(raw);
                    if (call.isCanceled()) return;
                    deliver(callback, Response.success(body, raw));
                } catch (Throwable t) {
                    if (call.isCanceled()) return;
                    deliver(callback, Response.<T>error(t, raw));
                }
            }
        });
    }

    private void deliver(final AbsCallback<T> callback, final Response<T> response) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }
}
