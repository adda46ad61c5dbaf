/*
 * Each callback receives the topic the event came on, so one listener can serve many topics.
 */
package com.quavador.dca.mqtt;

/**
 * Online, offline and unbind events on any subscribed topic, with the topic.
 */
public interface MqttBatchListener {
    void onOnline(String topic);

    void onOffline(String topic);

    void onUnbind(String topic);
}
