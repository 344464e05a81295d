/*
 * Sends URL-encoded form POSTs on a shared static pool and delivers each outcome on the main
 * thread. post rewrites the URL onto baseUrl(), encodes the parameters, sends the token as a
 * header, then reads the body from the error stream for statuses of 400 and above. On the main
 * thread it calls onResponse for a 200 or onError otherwise, and calls onAfter in both cases. Each
 * instance holds only its callback and a main-looper handler.
 */
package com.velretix.contacts.base.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form fields with the token to the app's backend and answers on the main thread through the
 * caller's onResponse, onError and onAfter. Only the path of each URL is kept: the base address is the
 * system property "contacts.api", by default http://127.0.0.1:8085.
 */
public class HttpRequestHelper {

    public interface Callback {
        void onResponse(String response, int id);

        void onError(String error, int id);

        void onAfter(String response, int id);
    }

    /**
     * A cached pool runs requests at once, so replies can arrive in any order. The id passed to
     * post tells them apart in the callback.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    public HttpRequestHelper(Callback callback) {
        this.callback = callback;
    }

    public static String baseUrl() {
        return System.getProperty("contacts.api", "http://127.0.0.1:8085");
    }

    public void post(Map<String, String> params, String url, String token, int id) {
        // The regex strips only a leading http or https scheme and host. A path such as
        // "/api/user/userInfo" has no match and is appended unchanged.
        String target = baseUrl() + url.replaceFirst("^https?://[^/]+", "");
        EXECUTOR.execute(() -> {
            String body = null;
            String error = null;
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // A null value is sent as an empty field. A null key makes URLEncoder throw,
                    // which ends as the network-failure message.
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setRequestMethod("POST");
                // 10 s to connect and 20 s between reads. Exceeding either throws and is reported
                // as a network failure.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // With a null token the header is still sent, with an empty value.
                conn.setRequestProperty("token", token == null ? "" : token);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // getErrorStream can return null, for example when the error response has no body.
                // The loop's null check then leaves body as an empty string.
                try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; in != null && (n = in.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                    body = buf.toString("UTF-8");
                }
                // Any status other than 200 goes to onError, including other 2xx codes. The body
                // that was read is still handed to onAfter.
                if (status != 200) {
                    error = "HTTP " + status;
                }
            } catch (Exception e) {
                // Every exception, whether from encoding, connecting or reading, becomes the same
                // message. body stays null in that case.
                error = "网络连接失败";
            }
            final String response = body;
            final String message = error;
            handler.post(() -> {
                if (message == null) {
                    callback.onResponse(response, id);
                } else {
                    callback.onError(message, id);
                }
                // onAfter runs after either branch, so it suits cleanup such as hiding a progress
                // view. Its response is null after a network failure.
                callback.onAfter(response, id);
            });
        });
    }
}
