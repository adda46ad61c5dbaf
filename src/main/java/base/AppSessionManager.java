/*
 * Process-wide holder for the signed-in user's profile and IoT settings, plus the token request to
 * the app server. getInstance lazily builds the single instance, whose Handler is bound to the
 * main looper, so post always runs work on the main thread. requestToken reads the stored profile,
 * makes the HTTP call on a new thread through postJson, and returns the parsed answer through
 * post.
 */
package base;

import android.os.Handler;
import android.os.Looper;

import callback.TokenCallback;

import model.IotConfig;
import model.UserProfile;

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
 * The signed-in session: its user profile and IoT settings, the main thread, and the app server's
 * token call.
 */
public class AppSessionManager {
    /**
     * The app server's token call; the setting app.tokenUrl points it elsewhere.
     */
    public static String tokenUrl = System.getProperty("app.tokenUrl", "http://localhost:8090/iot/token");

    private static AppSessionManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UserProfile userProfile;
    private IotConfig iotConfig;

    public static synchronized AppSessionManager getInstance() {
        // Synchronized, so two threads calling at the same moment still get the same instance.
        if (instance == null) instance = new AppSessionManager();
        return instance;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void saveUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public IotConfig getIotConfig() {
        return iotConfig;
    }

    public void saveIotConfig(IotConfig iotConfig) {
        this.iotConfig = iotConfig;
    }

    public void post(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Asks the app server for a new IoT token for the stored user. The answer reaches the callback
     * on the main thread: onSuccess with the server's JSON (holding iotToken), or onError with the
     * server's code, or -1 when the server can't be reached.
     */
    public void requestToken(final TokenCallback callback) {
        // Captured before the thread starts, so a profile saved later does not change this
        // request; a null profile sends an empty name and secret.
        final UserProfile profile = userProfile;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    request.put("userName", profile == null ? "" : profile.getUserName());
                    request.put("userSecret", profile == null ? "" : profile.getUserSecret());
                    // The body is parsed whatever the HTTP status, because postJson also returns
                    // error bodies; an empty or non-JSON body throws JSONException and ends in
                    // onError with -1.
                    final JSONObject answer = new JSONObject(postJson(tokenUrl, request.toString()));
                    // A missing code counts as -1, so only an explicit code 0 is a success; for
                    // example, {"code":5,"message":"x"} gives onError(5, "x").
                    final int code = answer.optInt("code", -1);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (code == 0) callback.onSuccess(answer.toString());
                            else callback.onError(code, answer.optString("message"));
                        }
                    });
                } catch (IOException | JSONException e) {
                    // Built on the worker thread; the posted task only delivers it.
                    final String message = e.toString();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(-1, message);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the body as UTF-8 JSON and returns the response body as text, both on success and on
     * an HTTP error, with ten-second connect and read timeouts.
     */
    private static String postJson(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above reads the error stream, so the server's error JSON still
            // comes back; that stream can be null, and the loop then reads nothing and returns an
            // empty string.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            // Releases the connection whether the call returned or threw.
            connection.disconnect();
        }
    }
}
