/*
 * Callbacks for each channel's connection state changes; every call carries the type, so one
 * listener can serve both channels.
 */
package callback;

/**
 * Connection states of the IoT channels; type 1 is IoT, type 2 is AWS.
 */
public interface StatusListener {
    void onConnecting(String clientId, String password, int type);

    void onConnected(String token, int type);

    void onError(String token, String message, int type);

    void onDisconnected(String message, int type);
}
