/*
 * Gets the speaker state from the speaker cloud over HTTP. getDeviceState reads the user id on the
 * caller's thread, runs the GET on a new thread through get, and reads errId and errMsg from the
 * JSON answer. It then posts the outcome to the main thread through a Handler bound to the main
 * looper.
 */
package com.quavador.dca;

import android.os.Handler;
import android.os.Looper;

import com.quavador.dui.account.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The signed-in user's speakers, as the speaker cloud knows them.
 */
public class DeviceManager {
    /**
     * The speaker cloud's state call; the setting dca.cloudUrl points it elsewhere.
     */
    public static String cloudUrl = System.getProperty("dca.cloudUrl", "http://localhost:8091/device/state");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asks the speaker cloud to have the signed-in user's speaker report its state. The cloud's
     * answer reaches the callback on the main thread: onSuccess for errId 0, else onFailure with
     * the cloud's errId and errMsg, or -1 when the cloud can't be reached.
     */
    public void getDeviceState(final Callback2 callback) {
        // Read before the thread starts, so the request uses the user who was signed in when the
        // call was made.
        final String userId = AccountManager.getInstance().getUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String message;
                try {
                    // The user id is URL-encoded as UTF-8 before it is appended as the query
                    // value.
                    JSONObject answer = new JSONObject(get(cloudUrl + "?userId=" + URLEncoder.encode(userId, "UTF-8")));
                    // A missing errId counts as -1, so only an explicit 0 is a success; for
                    // example, {"errId":3,"errMsg":"busy"} gives onFailure(3, "busy").
                    code = answer.optInt("errId", -1);
                    message = answer.optString("errMsg");
                } catch (IOException | JSONException e) {
                    // Network failures, HTTP error statuses (for which getInputStream throws an
                    // IOException) and unparsable answers all become -1 with the exception's text.
                    code = -1;
                    message = e.toString();
                }
                // Copied into final locals because the posted Runnable can only capture
                // effectively final variables.
                final int error = code;
                final String errorMessage = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == 0) callback.onSuccess();
                        else callback.onFailure(error, errorMessage);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole response body as UTF-8 text with ten-second timeouts and always disconnects
     * afterwards.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
