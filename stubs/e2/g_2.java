package e2;

/**
 * Stand-in for the AWS IoT SDK's QoS (shrunk name e2.g_2); the ordinal is the MQTT QoS level.
 */
public enum g_2 {
    QOS0, QOS1
}
