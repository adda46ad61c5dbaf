/*
 * Holds a volume number, which is zero until it is filled.
 */
package com.quavador.dca.entity.music;

public class Volume {
    private int volume;

    public int getVolume() {
        return volume;
    }
}
