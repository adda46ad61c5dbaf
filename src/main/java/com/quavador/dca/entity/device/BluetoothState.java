/*
 * Holds a Bluetooth state number, which is zero until it is filled.
 */
package com.quavador.dca.entity.device;

public class BluetoothState {
    private int state;

    public int getState() {
        return state;
    }
}
