/*
 * Owns one Paho MqttAsyncClient for a fixed set of options and sends its asynchronous events to
 * one ConnectionListener. connect must be called first: it stores the listener, creates the Paho
 * client on the first call only, and starts the connect. After that, the private Events object
 * receives the connect outcome and every later message, delivery and loss, and forwards each one
 * to the listener that the latest connect stored. disconnect and close print their errors instead
 * of throwing.
 */
package app.iot;

import android.app.Application;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The IoT broker's MQTT client over Paho's MqttAsyncClient. TLS uses the platform's trust.
 */
public class IotMqttClient {

    public static class Options {
        public boolean cleanSession;
        public String clientId;
        public String serverUri;
        public int keepAlive;
        public String username;
        public String password;
        public boolean autoReconnect;
        public int connectTimeout;
        public int networkType;
        public Application application;
    }

    public final Options options;
    /**
     * Null until the first connect; it is public so that callers can subscribe on it directly.
     */
    public MqttAsyncClient mqttClient;
    /**
     * Set by connect; Events reads it at the moment each event arrives.
     */
    public ConnectionListener listener;
    private final Events events = new Events();

    public IotMqttClient(Options options) {
        this.options = options;
    }

    /**
     * Connects with the options, reporting the result and every later event to the listener.
     */
    public void connect(ConnectionListener listener) throws MqttException {
        this.listener = listener;
        // Reusing the client keeps one Paho client and its in-memory session state across
        // reconnects, and the callback is attached only once, together with the client.
        if (mqttClient == null) {
            mqttClient = new MqttAsyncClient(options.serverUri, options.clientId, new MemoryPersistence());
            mqttClient.setCallback(events);
        }
        // The options are rebuilt on every call, so changes made to options between connects take
        // effect.
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setCleanSession(options.cleanSession);
        connectOptions.setKeepAliveInterval(options.keepAlive);
        connectOptions.setAutomaticReconnect(options.autoReconnect);
        connectOptions.setConnectionTimeout(options.connectTimeout);
        // A null user name or password is left out of the connect instead of being sent.
        if (options.username != null) connectOptions.setUserName(options.username);
        if (options.password != null) connectOptions.setPassword(options.password.toCharArray());
        // No user context is passed; Events is the action listener, so this attempt's success or
        // failure lands in its onSuccess or onFailure.
        mqttClient.connect(connectOptions, null, events);
    }

    public boolean isConnected() {
        // Returns false before the first connect, when no Paho client exists yet.
        return mqttClient != null && mqttClient.isConnected();
    }

    public void disconnect() {
        try {
            // Runs only while connected; a failure is printed and otherwise ignored.
            if (isConnected()) mqttClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            // Passing true forces the close; a client that was never built is skipped.
            if (mqttClient != null) mqttClient.close(true);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the connect result, messages, deliveries and losses to the client's listener.
     */
    private class Events implements IMqttActionListener, MqttCallback {
        @Override
        public void onSuccess(IMqttToken token) {
            listener.onConnectSuccess(token);
        }

        @Override
        public void onFailure(IMqttToken token, Throwable error) {
            listener.onConnectFailure(token, error);
        }

        @Override
        public void connectionLost(Throwable cause) {
            listener.connectionLost(cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload is turned into text and passed on with its QoS.
            listener.onMessage(topic, message.toString(), message.getQos());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            listener.deliveryComplete(token);
        }
    }
}
