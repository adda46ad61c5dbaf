/*
 * onSuccess receives the server's whole JSON answer as text.
 */
package callback;

/**
 * Answer of the app server's token call.
 */
public interface TokenCallback {
    void onSuccess(String result);

    void onError(int code, String error);
}
