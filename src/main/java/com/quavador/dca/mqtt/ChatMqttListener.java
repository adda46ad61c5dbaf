/*
 * onMsgIn carries no data, so a listener learns only that a message arrived.
 */
package com.quavador.dca.mqtt;

/**
 * Chat messages on the user's app_<userId> topic.
 */
public interface ChatMqttListener {
    void onMsgIn();
}
