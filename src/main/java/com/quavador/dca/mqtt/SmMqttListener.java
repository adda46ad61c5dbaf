/*
 * A single callback for messages on the smart-home topic.
 */
package com.quavador.dca.mqtt;

import com.quavador.dca.entity.smproxy.SmMessage;

/**
 * Messages on the smart-home topic.
 */
public interface SmMqttListener {
    void onMsgArrived(SmMessage message);
}
