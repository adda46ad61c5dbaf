/*
 * Holds a player mode number, which is zero until it is filled.
 */
package com.quavador.dca.entity.device;

public class MqttPlayMode {
    private int mode;

    public int getMode() {
        return mode;
    }
}
