/*
 * A device's state and Wi-Fi name as text; both are null until filled.
 */
package com.quavador.dca.entity.device;

public class DeviceInfo {
    private String state;
    private String wifiSsid;

    public String getState() {
        return state;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }
}
