/*
 * Passes the outcome of a Paho subscribe action to the given client's listener, forwarding the
 * token, and on failure the error, to onSubscribeSuccess or onSubscribeFailure.
 */
package app.iot;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class SubscribeCallbackAdapter implements IMqttActionListener {
    public final IotMqttClient client;

    public SubscribeCallbackAdapter(IotMqttClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(IMqttToken token, Throwable throwable) {
        client.listener.onSubscribeFailure(token, throwable);
    }

    @Override
    public void onSuccess(IMqttToken token) {
        client.listener.onSubscribeSuccess(token);
    }
}
