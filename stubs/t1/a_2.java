package t1;

import android.content.Context;

import org.json.JSONObject;

/**
 * Plain stand-in for the AWS mobile client (shrunk name t1.a_2), which can't be had here. Its
 * set-up reads the Cognito pool id and region from the configuration it is given and answers the
 * callback: a guest user when both are there, an error when either is missing. It signs in nowhere.
 */
public class a_2 {
    private static final a_2 instance = new a_2();

    public interface Callback {
        void onResult(String userState);

        void onError(Exception e);
    }

    /** The one instance. */
    public static a_2 o() {
        return instance;
    }

    /** The set-up: answers the callback from the configuration. */
    public void u(Context context, x1.a_2 configuration, Callback callback) {
        JSONObject json = configuration == null ? null : configuration.a();
        JSONObject provider = json == null ? null : json.optJSONObject("CredentialsProvider");
        JSONObject identity = provider == null ? null : provider.optJSONObject("CognitoIdentity");
        JSONObject cognito = identity == null ? null : identity.optJSONObject("Default");
        if (context == null || cognito == null || cognito.optString("PoolId").isEmpty()
                || cognito.optString("Region").isEmpty()) {
            callback.onError(new IllegalStateException("AWS configuration lacks a context, a Cognito pool id or a region"));
        } else {
            callback.onResult("GUEST");
        }
    }
}
