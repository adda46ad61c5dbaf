/*
 * Values read from system properties once, when the class loads; because the fields are public and
 * non-final, they can be reassigned afterwards.
 */
package com.quavador.dca.mqtt;

/**
 * The speaker hub's address and sign-in; the settings dca.hub, dca.username and dca.password
 * point them elsewhere.
 */
public class MqttConstants {
    public static String IOT_HUB_ADDR = System.getProperty("dca.hub", "ssl://localhost:8883");
    public static String USERNAME = System.getProperty("dca.username", "dca");
    public static String PASSWORD = System.getProperty("dca.password", "");
}
