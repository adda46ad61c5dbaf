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
    public MqttAsyncClient mqttClient;
    public ConnectionListener listener;

    public IotMqttClient(Options options) {
        this.options = options;
    }

    /**
     * Connects with the options, reporting the result and every later event to the listener.
     */
    public void connect(ConnectionListener listener) throws MqttException {
        this.listener = listener;
        if (mqttClient == null) {
            mqttClient = new MqttAsyncClient(options.serverUri, options.clientId, new MemoryPersistence());
            mqttClient.setCallback(new ListenerCallback(this));
        }
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setCleanSession(options.cleanSession);
        connectOptions.setKeepAliveInterval(options.keepAlive);
        connectOptions.setAutomaticReconnect(options.autoReconnect);
        connectOptions.setConnectionTimeout(options.connectTimeout);
        if (options.username != null) connectOptions.setUserName(options.username);
        if (options.password != null) connectOptions.setPassword(options.password.toCharArray());
        mqttClient.connect(connectOptions, null, new ConnectResult(this));
    }

    public boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    public void disconnect() {
        try {
            if (isConnected()) mqttClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (mqttClient != null) mqttClient.close(true);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a client's connect result to the listener of that client when it arrives.
     */
    static class ConnectResult implements IMqttActionListener {
        private final IotMqttClient client;

        ConnectResult(IotMqttClient client) {
            this.client = client;
        }

        @Override
        public void onSuccess(IMqttToken token) {
            client.listener.onConnectSuccess(token);
        }

        @Override
        public void onFailure(IMqttToken token, Throwable error) {
            client.listener.onConnectFailure(token, error);
        }
    }

    /**
     * Hands a client's messages, deliveries and losses to its listener.
     */
    static class ListenerCallback implements MqttCallback {
        private final IotMqttClient client;

        ListenerCallback(IotMqttClient client) {
            this.client = client;
        }

        @Override
        public void connectionLost(Throwable cause) {
            client.listener.connectionLost(cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            client.listener.onMessage(topic, message.toString(), message.getQos());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            client.listener.deliveryComplete(token);
        }
    }
}
