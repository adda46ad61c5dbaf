/*
 * A single callback that takes two strings, the keyword first and the id second.
 */
package com.quavador.dca.mqtt;

/**
 * miguInfo messages on the end-to-end topic: the channel code and the topic's third part.
 */
public interface MiguMqttListener {
    void onExpire(String keyword, String id);
}
