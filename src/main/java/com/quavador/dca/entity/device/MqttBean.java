/*
 * Generic envelope whose JSON key "do", a Java keyword, maps to the field action through Gson's
 * SerializedName; data is typed by T.
 */
package com.quavador.dca.entity.device;

import com.google.gson.annotations.SerializedName;

/**
 * A hub message: the action under "do" and its data.
 */
public class MqttBean<T> {
    @SerializedName("do")
    private String action;
    private T data;

    public void setAction(String action) {
        this.action = action;
    }

    public T getData() {
        return data;
    }
}
