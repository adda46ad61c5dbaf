/*
 * Starts a Moquette MQTT broker on a free local port with only TLS enabled, admitting the users of
 * a given name-to-password map. The first broker in the JVM creates an RSA certificate with
 * keytool and installs it as the default trust store and default SSLContext, so Paho clients
 * accept the broker's certificate. An interceptor records every subscribed topic filter, and
 * waitForSubscription polls that record. publish keeps one connection per user. waitFor keeps
 * idling the Robolectric main looper, because callbacks of the code under test run there.
 */
package testsupport;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * The tests' MQTT broker: Moquette on a free port of this machine, TLS only, checking user names
 * and passwords. Its certificate is made once, and this machine trusts it as a phone trusts its
 * broker's CA.
 */
public class TestBroker {
    /**
     * Used both as the key store password and as the key password.
     */
    private static final String STORE_PASSWORD = "broker-store";
    /**
     * Non-null only after the certificate was made and trusted, so later brokers reuse it.
     */
    private static File keyStore;

    public final Server server = new Server();
    public final int port;
    private final Map<String, String> users;
    /**
     * Guarded by the synchronized publish.
     */
    private final Map<String, MqttClient> publishers = new HashMap<>();
    /**
     * Concurrent, because broker threads add to it while tests poll it.
     */
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

    public TestBroker(Map<String, String> users) throws Exception {
        this.users = users;
        makeAndTrustCertificate();
        // Port 0 asks the system for a free port. The socket is closed again so that Moquette can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        // The plain port is disabled, so clients must use TLS on ssl_port.
        properties.setProperty("port", "disabled");
        properties.setProperty("ssl_port", String.valueOf(port));
        properties.setProperty("jks_path", keyStore.getPath());
        properties.setProperty("key_store_type", "jks");
        properties.setProperty("key_store_password", STORE_PASSWORD);
        properties.setProperty("key_manager_password", STORE_PASSWORD);
        // Anonymous clients are refused; the authenticator below checks every connect.
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("telemetry_enabled", "false");
        // Retained messages and sessions are kept only in memory and vanish with stopServer.
        properties.setProperty("persistence_enabled", "false");
        server.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
                    public String getID() {
                        return "subscriptions";
                    }

                    public void onSubscribe(InterceptSubscribeMessage message) {
                        // Records the filter exactly as subscribed, so waitForSubscription must be
                        // given the same string.
                        subscribed.add(message.getTopicFilter());
                    }

                    public void onSessionLoopError(Throwable error) {
                    }
                }), null,
                (clientId, user, password) -> password != null && user != null
                        && new String(password, StandardCharsets.UTF_8).equals(users.get(user)),
                null);
    }

    private static synchronized void makeAndTrustCertificate() throws Exception {
        // Synchronized with this check, so the certificate is made at most once per JVM.
        if (keyStore != null) return;
        File folder = Files.createTempDirectory("broker").toFile();
        File keys = new File(folder, "broker.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "JKS", "-keystore", keys.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
        // A nonzero keytool exit stops the broker before it starts with a missing key store.
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore source = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keys)) {
            source.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        // Loading with null creates an empty store that holds only the broker certificate.
        trust.load(null, null);
        trust.setCertificateEntry("broker", source.getCertificate("broker"));
        File trustFile = new File(folder, "trust.jks");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        // Sets the standard trust-store properties to the same file for code that builds its own
        // trust managers from them.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // Replaces the JVM-wide default context for code that asks for SSLContext's default.
        SSLContext.setDefault(context);
        // Set last, so a failure above leaves it null and the next broker tries again.
        keyStore = keys;
    }

    /** A client of the broker signed in as the user, for publishing and listening in tests. */
    public MqttClient client(String user) throws MqttException {
        // A random client id per connection, so connections never take over each other's session,
        // since MQTT drops an older connection with the same id.
        MqttClient client = new MqttClient("ssl://localhost:" + port, "test-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(users.get(user).toCharArray());
        client.connect(options);
        return client;
    }

    /** Subscribes the client to the topic, putting each message's text in the queue. */
    public static void listen(MqttClient client, String topic, BlockingQueue<String> into) throws MqttException {
        // QoS 1, so the broker acknowledges each delivered message.
        client.subscribe(topic, 1, (t, message) -> into.add(message.toString()));
    }

    /** Publishes as the user, retained when asked, over one connection kept for that user. */
    public synchronized void publish(String user, String topic, String payload, boolean retained) throws MqttException {
        // The first publish for a user opens that connection, and later publishes reuse it.
        if (!publishers.containsKey(user)) publishers.put(user, client(user));
        publishers.get(user).publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    /**
     * Waits until a client has subscribed the topic. A message that is published while the broker
     * takes a subscription can miss it, even a retained one, so tests publish after this.
     */
    public void waitForSubscription(String topic) throws InterruptedException {
        waitFor(() -> subscribed.contains(topic));
    }

    public void stop() {
        server.stopServer();
    }

    /** Runs the main looper's due tasks until the condition holds, for at most 30 seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Real-time deadline of 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check, so callbacks posted to the main looper have run when the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Gives broker and client threads time between checks.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 30 s");
    }
}
