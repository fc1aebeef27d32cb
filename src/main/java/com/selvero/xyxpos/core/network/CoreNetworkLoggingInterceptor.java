/*
 * Collects one text entry per call: the request line, headers and body, then the status with
 * elapsed milliseconds, the response headers and the body. It hands that entry to
 * CoreLogger.network with persist true, so the entry reaches the log file in every build and
 * logcat only in debug. A call that fails logs what was collected so far plus the exception, and
 * then rethrows it.
 */
package com.selvero.xyxpos.core.network;

import com.selvero.xyxpos.core.log.CoreLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request and its response to the app log: method, URL, headers with Authorization
 * redacted, text bodies up to 64 KiB. The response body is only peeked, never consumed.
 */
public final class CoreNetworkLoggingInterceptor implements Interceptor {
    private static final String TAG = "CoreNetwork";
    /**
     * One cap serves both directions: the request-size test and the response peek.
     */
    private static final long MAX_BODY = 64 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        StringBuilder text = new StringBuilder("--> ").append(request.method()).append(' ').append(url).append('\n');
        appendHeaders(text, request.headers());
        RequestBody body = request.body();
        // An unknown length (-1) passes the size test. One-shot bodies are skipped because they
        // may be written only once, and this copy would use up that one write before the real
        // send.
        if (body != null && isText(body.contentType()) && !body.isOneShot() && body.contentLength() <= MAX_BODY) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // Decoded as UTF-8 whatever charset the content type names.
            text.append(buffer.readUtf8()).append('\n');
        }
        // Timing starts after the request text is built, so it covers only chain.proceed.
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException failure) {
            CoreLogger.network(TAG, text + "<-- FAILED " + failure, url, true);
            throw failure;
        }
        text.append("<-- ").append(response.code()).append(' ').append(response.message()).append(" (")
                .append(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)).append(" ms)\n");
        appendHeaders(text, response.headers());
        if (response.body() != null && isText(response.body().contentType())) {
            // Bodies longer than MAX_BODY appear cut at that length in the entry.
            text.append(response.peekBody(MAX_BODY).string());
        }
        CoreLogger.network(TAG, text.toString(), url, true);
        return response;
    }

    private static void appendHeaders(StringBuilder text, Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            text.append(name).append(": ")
                    .append("Authorization".equalsIgnoreCase(name) ? "<redacted>" : headers.value(i)).append('\n');
        }
    }

    private static boolean isText(MediaType type) {
        // Matches, for example, text/plain, application/json and
        // application/x-www-form-urlencoded. multipart/form-data also matches, because its subtype
        // contains "form"; image/png does not.
        return type != null && ("text".equals(type.type()) || type.subtype().contains("json")
                || type.subtype().contains("xml") || type.subtype().contains("form"));
    }
}
