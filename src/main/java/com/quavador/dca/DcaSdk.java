/*
 * Holds one DeviceManager, created when the class loads, for all callers.
 */
package com.quavador.dca;

public class DcaSdk {
    private static final DeviceManager deviceManager = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return deviceManager;
    }
}
