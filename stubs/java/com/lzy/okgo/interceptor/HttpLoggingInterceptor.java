/*
 * Replacement for the OkGo HTTP library's interceptor.HttpLoggingInterceptor: an OkHttp
 * Interceptor that logs each request and response through java.util.logging under the given
 * tag, with as much detail as the print level asks for (NONE, BASIC, HEADERS, BODY).
 */
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long MAX_BODY_LOG = 64 * 1024;

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final Logger logger;
    private volatile Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        if (level == null) throw new NullPointerException("printLevel == null. Use Level.NONE instead.");
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    private void log(String message) {
        logger.log(colorLevel, message);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Level level = printLevel;
        if (level == Level.NONE) return chain.proceed(request);

        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        StringBuilder sb = new StringBuilder();
        sb.append("--> ").append(request.method()).append(' ').append(request.url());
        RequestBody requestBody = request.body();
        if (logHeaders) {
            appendHeaders(sb, request.headers());
            if (requestBody != null && requestBody.contentType() != null) {
                sb.append("\n\tContent-Type: ").append(requestBody.contentType());
            }
            if (logBody && requestBody != null) {
                // Request bodies over 64 KB, or of unknown length, are summarized by their size
                // here, where OkGo logs every plain-text body in full.
                if (isText(requestBody.contentType()) && requestBody.contentLength() <= MAX_BODY_LOG) {
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    sb.append("\n\tbody:").append(buffer.readString(charset(requestBody.contentType())));
                } else {
                    sb.append("\n\tbody: (binary or large, ").append(requestBody.contentLength()).append(" bytes)");
                }
            }
        }
        log(sb.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        sb = new StringBuilder();
        sb.append("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms)");
        if (logHeaders) {
            appendHeaders(sb, response.headers());
            ResponseBody body = response.body();
            if (logBody && body != null) {
                if (isText(body.contentType())) {
                    // peekBody leaves the body for the caller
                    ResponseBody copy = response.peekBody(MAX_BODY_LOG);
                    sb.append("\n\tbody:").append(copy.string());
                } else {
                    sb.append("\n\tbody: (binary, ").append(body.contentLength()).append(" bytes)");
                }
            }
        }
        log(sb.toString());
        return response;
    }

    private static void appendHeaders(StringBuilder sb, Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            sb.append("\n\t").append(headers.name(i)).append(": ").append(headers.value(i));
        }
    }

    private static boolean isText(MediaType type) {
        if (type == null) return false;
        String subtype = type.subtype() == null ? "" : type.subtype().toLowerCase();
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("html") || subtype.contains("x-www-form-urlencoded")
                || subtype.contains("plain");
    }

    private static Charset charset(MediaType type) {
        Charset c = type == null ? null : type.charset(UTF8);
        return c == null ? UTF8 : c;
    }
}
