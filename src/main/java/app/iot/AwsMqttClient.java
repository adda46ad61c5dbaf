/*
 * Wraps an IotMqttClient built from AWS-style options. The constructor copies each option onto the
 * inner client's options once, and the other methods delegate to that client. connect and
 * subscribe catch an MqttException thrown while starting and report it as a listener failure
 * instead of throwing, so callers learn of every error through the ConnectionListener. close
 * disconnects first and then closes the inner client.
 */
package app.iot;

import android.app.Application;
import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The AWS IoT channel's client. AWS IoT can't be had here, so this client reaches the MQTT broker
 * that stands in for it at options.host (port: setting aws.port) over TLS with the platform's
 * trust, through Paho, signing in with the access key as user name and the secret key as
 * password; the session token is not sent. The Cognito pool id and region that the AWS set-up
 * reads are the settings aws.poolId and aws.region.
 */
public class AwsMqttClient {

    public interface ConnectCallback {
        void onConnect();
    }

    public static class Options {
        public boolean cleanSession;
        public String clientId;
        public String host;
        public String accessKey;
        public String secretKey;
        public String sessionToken;
        public int keepAliveSeconds;
        public boolean autoReconnect;
        public int connectTimeout;
        public ConnectCallback connectCallback;
        public Application application;
    }

    /**
     * Static, so each new AwsMqttClient overwrites it with its own application, and all instances
     * see the latest one.
     */
    public static Context appContext;

    public final Options options;
    /**
     * Read from the system properties when each instance is built; a property changed afterwards
     * does not affect an existing client.
     */
    public final String poolId = System.getProperty("aws.poolId", "local:identity-pool");
    public final String region = System.getProperty("aws.region", "local");
    private final IotMqttClient client;

    public AwsMqttClient(Options options) {
        this.options = options;
        appContext = options.application;
        IotMqttClient.Options clientOptions = new IotMqttClient.Options();
        clientOptions.cleanSession = options.cleanSession;
        clientOptions.clientId = options.clientId;
        clientOptions.serverUri = "ssl://" + options.host + ":" + Integer.getInteger("aws.port", 8883);
        clientOptions.keepAlive = options.keepAliveSeconds;
        clientOptions.username = options.accessKey;
        clientOptions.password = options.secretKey;
        clientOptions.autoReconnect = options.autoReconnect;
        clientOptions.connectTimeout = options.connectTimeout;
        clientOptions.application = options.application;
        client = new IotMqttClient(clientOptions);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Connects, reporting the result and every later event to the listener; an error that stops
     * the attempt from starting reaches onConnectFailure.
     */
    public void connect(ConnectionListener listener) {
        try {
            client.connect(listener);
        } catch (MqttException e) {
            // The token is null because no attempt was started.
            listener.onConnectFailure(null, e);
        }
    }

    public void subscribe(String topic, e2.g_2 qos) {
        try {
            // The ordinal of qos is passed as the QoS number, so ordinals 0, 1 and 2 mean QoS 0, 1
            // and 2.
            client.mqttClient.subscribe(topic, qos.ordinal(), null, new SubscribeCallbackAdapter(client));
        } catch (MqttException e) {
            // A subscribe that fails to start is reported with a null token to the listener that
            // the last connect stored.
            client.listener.onSubscribeFailure(null, e);
        }
    }

    public void close() {
        // Disconnects while still connected, then releases the Paho client; both steps swallow
        // MqttException.
        client.disconnect();
        client.close();
    }
}
