/*
 * Plain mutable holder for both channels' connection settings, with one getter and one setter per
 * field and no checks, so every value may be null.
 */
package model;

/**
 * Connection settings of the IoT channel (iotHost ... subscribeTopic) and of AWS IoT (productKey ... topic).
 */
public class IotConfig {
    private String iotHost;
    /**
     * Kept as text; the tests store the broker's port number as a decimal string.
     */
    private String port;
    /**
     * Client id of the IoT channel; the tests give it a random suffix so that each run is unique.
     */
    private String clientId;
    private String username;
    /**
     * In the tests, a wrong value here makes the broker refuse the connect.
     */
    private String password;
    private String subscribeTopic;
    /**
     * The tests expect this to be null until a token refresh and set after one.
     */
    private String token;
    private String productKey;
    private String awsHost;
    /**
     * The tests use accessKey and secretKey as the user name and password of the broker account,
     * which is how AwsMqttClient sends them.
     */
    private String accessKey;
    private String secretKey;
    private String sessionToken;
    /**
     * Topic that the AWS client subscribes to in the tests.
     */
    private String topic;

    public String getIotHost() {
        return iotHost;
    }

    public void setIotHost(String iotHost) {
        this.iotHost = iotHost;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    public void setSubscribeTopic(String subscribeTopic) {
        this.subscribeTopic = subscribeTopic;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getAwsHost() {
        return awsHost;
    }

    public void setAwsHost(String awsHost) {
        this.awsHost = awsHost;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
