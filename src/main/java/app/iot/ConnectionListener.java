/*
 * Receives the events of one IotMqttClient, forwarded from Paho's threads. onConnectFailure
 * receives a null token when the attempt never started, and onMessage receives the payload already
 * turned into text.
 */
package app.iot;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Events of one MQTT client: connect and subscribe results, messages, deliveries and losses.
 */
public interface ConnectionListener {
    void onSubscribeFailure(IMqttToken token, Throwable error);

    void onSubscribeSuccess(IMqttToken token);

    void onMessage(String topic, String message, int qos);

    void onConnectSuccess(IMqttToken token);

    void onConnectFailure(IMqttToken token, Throwable error);

    void deliveryComplete(IMqttDeliveryToken token);

    void connectionLost(Throwable cause);
}
