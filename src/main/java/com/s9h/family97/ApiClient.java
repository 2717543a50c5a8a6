/*
 * Sends the app's HTTP requests and hands each parsed reply to the caller's callback on the main
 * thread. The four request overloads only choose the URL, the body and the parser. Panel calls
 * POST params to ApiConfig.apiUrl after withAccount fills in the stored account. Host calls GET
 * Application.host plus a path. send does the network work on a new thread for each call and posts
 * either the parsed reply or a failure to the main looper, so no callback runs before the calling
 * code returns.
 */
package com.s9h.family97;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.a.d.a_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the panel API at ApiConfig.apiUrl and to the host the user logged in to. Each request
 * runs on its own thread, and its callback runs on the main thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onSuccess(JSONArray response);
        void onError(a_2 error);
    }

    public interface ApiCallback2 {
        void onSuccess(JSONObject response);
        void onError(a_2 error);
    }

    /**
     * Gets the raw reply text; a JSONException thrown from it becomes a parseError failure in
     * send.
     */
    private interface Result {
        void deliver(String body) throws JSONException;
    }

    private interface Failure {
        void deliver(a_2 error);
    }

    private static ApiClient instance;

    /**
     * Created on the first call. ApiClient keeps no other state, so every caller shares this one
     * object.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Sends params to the panel as JSON, with the stored activation code, account and MAC added.
     */
    public void request(JSONObject params, final ApiCallback callback) {
        // The array parser rejects a reply that is a JSON object, so a panel answering {} here
        // reaches onError as a parseError carrying the reply text.
        send(ApiConfig.apiUrl, withAccount(params), body -> callback.onSuccess(new JSONArray(body)), callback::onError);
    }

    public void request(JSONObject params, final ApiCallback2 callback) {
        send(ApiConfig.apiUrl, withAccount(params), body -> callback.onSuccess(new JSONObject(body)), callback::onError);
    }

    /**
     * GETs path, such as "/player_api.php?...", from the host of the host login.
     */
    public void request(String path, final ApiCallback callback) {
        // A null body means GET. The path is appended as it is, so it needs its leading "/". While
        // host is null the URL text begins with "null", new URL throws MalformedURLException,
        // which is an IOException, and onError gets a connectionError.
        send(Application.host + path, null, body -> callback.onSuccess(new JSONArray(body)), callback::onError);
    }

    public void request(String path, final ApiCallback2 callback) {
        send(Application.host + path, null, body -> callback.onSuccess(new JSONObject(body)), callback::onError);
    }

    /**
     * Writes into the caller's params and returns that same object, so the caller's JSONObject
     * keeps the added keys. code, user and pass come from preferences only when absent, so values
     * the caller set win; mac is always replaced. Missing preferences give empty strings.
     */
    private JSONObject withAccount(JSONObject params) {
        SharedPreferences prefs = AppUtils.getPreferences(Application.getContext());
        try {
            if (!params.has("code")) params.put("code", prefs.getString("SP_VAR_ACTIVATION_CODE", ""));
            if (!params.has("user")) params.put("user", prefs.getString("SP_VAR_ACTIVATION_USERNAME", ""));
            if (!params.has("pass")) params.put("pass", prefs.getString("SP_VAR_ACTIVATION_PASSWORD", ""));
            params.put("mac", AppUtils.getMacAddress(Application.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * POSTs body when it is given, else GETs. A failed connection, an error status or a reply that
     * is not the expected JSON reaches onError.
     */
    private void send(final String url, final JSONObject body, final Result result, final Failure failure) {
        // Created on the calling thread but bound to the main looper, so every callback runs on
        // the main thread whichever thread called send.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    final int code = connection.getResponseCode();
                    // getInputStream throws for a status of 400 or more, so the error body comes
                    // from getErrorStream, which may be null and then reads as an empty string.
                    final String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A 404 with body "Not found" reaches failure with code 404, that text
                            // and responseFromServerError; such a body is never parsed.
                            if (code >= 400) {
                                failure.deliver(new a_2(code, text, "responseFromServerError", null));
                                return;
                            }
                            try {
                                result.deliver(text);
                            } catch (JSONException e) {
                                failure.deliver(new a_2(code, text, "parseError", e));
                            }
                        }
                    });
                } catch (final IOException e) {
                    // A refused connection, a timeout or a bad URL has no status, so the code is
                    // 0; "" + getMessage() turns a null message into "null".
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            failure.deliver(new a_2(0, "" + e.getMessage(), "connectionError", e));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the stream to its end in 8 KB chunks, closes it, and decodes all bytes at once as
     * UTF-8, so a character split across two chunks stays whole.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
