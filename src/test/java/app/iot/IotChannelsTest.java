/*
 * Runs both channels of IotConnectionManager against a local TLS MQTT broker and a local token
 * server under Robolectric. setUp resets the singleton, records each status report as "state:type"
 * text, sends dispatched messages into a queue, and stores a fresh profile and config with a
 * random client id and topic. Delayed work is driven by idling the main looper with advance, while
 * network events arrive on Paho's threads, so the tests poll with waitFor. tearDown clears queued
 * work on both handlers and closes both clients.
 */
package app.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestBroker.waitFor;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import base.AppSessionManager;
import base.MessageDispatcher;
import callback.StatusListener;
import model.IotConfig;
import model.UserProfile;
import server.TokenServer;
import testsupport.TestBroker;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IotChannelsTest {
    private static TestBroker broker;
    private static TokenServer tokenServer;

    /**
     * A copy-on-write list, because status callbacks come from Paho's threads while the test
     * thread reads the list.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Blocking, so tests can wait for a message with a timeout.
     */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private IotConnectionManager manager;
    private UserProfile profile;
    private IotConfig config;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        // Two broker accounts: the IoT channel signs in as device, and the AWS client signs in
        // with aws-key as its access key and aws-secret as its secret key.
        broker = new TestBroker(Map.of("device", "device-password", "aws-key", "aws-secret"));
        tokenServer = new TokenServer(0);
        tokenServer.addUser("alice", "alice-secret");
        // The static URL is replaced before any token request is made.
        AppSessionManager.tokenUrl = "http://localhost:" + tokenServer.getPort() + "/iot/token";
        // Set before any AwsMqttClient is built, because its constructor reads the port.
        System.setProperty("aws.port", String.valueOf(broker.port));
    }

    @AfterClass
    public static void stopServers() {
        tokenServer.stop();
        broker.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the instance gives each test a new manager with no state left over from earlier
        // tests.
        IotConnectionManager.instance = null;
        manager = IotConnectionManager.getInstance();
        manager.statusListener = new StatusListener() {
            public void onConnecting(String clientId, String password, int type) {
                states.add("connecting:" + type);
            }

            public void onConnected(String token, int type) {
                states.add("connected:" + type);
            }

            public void onError(String token, String message, int type) {
                states.add("error:" + type + ":" + message);
            }

            public void onDisconnected(String message, int type) {
                states.add("disconnected:" + type);
            }
        };
        MessageDispatcher.getInstance().getChannel().setReceiver(messages::add);
        profile = new UserProfile();
        profile.setUserName("alice");
        profile.setUserSecret("alice-secret");
        // A token time one minute in the past lets messages stamped now pass the age check, while
        // a message stamped before it is dropped.
        profile.setTokenTimestamp(String.valueOf(System.currentTimeMillis() - 60000));
        config = new IotConfig();
        config.setIotHost("localhost");
        config.setPort(String.valueOf(broker.port));
        // Random client ids and topics keep each test's session and traffic apart from the others.
        config.setClientId("iot-" + UUID.randomUUID().toString().substring(0, 8));
        config.setUsername("device");
        config.setPassword("device-password");
        config.setSubscribeTopic("iot/" + UUID.randomUUID());
        AppSessionManager.getInstance().saveUserProfile(profile);
        AppSessionManager.getInstance().saveIotConfig(config);
    }

    @After
    public void tearDown() {
        // Removes queued connects so they cannot fire during later tests.
        manager.iotHandler.removeCallbacksAndMessages(null);
        manager.awsHandler.removeCallbacksAndMessages(null);
        if (manager.iotClient != null) {
            manager.iotClient.disconnect();
            manager.iotClient.close();
        }
        if (manager.awsClient != null) manager.awsClient.close();
    }

    /**
     * Runs the main-looper tasks that fall due within the given number of seconds of fake time.
     */
    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the next connect is queued, which the client's threads do after reporting. */
    private void waitForQueuedConnect() throws InterruptedException {
        waitFor(() -> manager.iotHandler.hasCallbacks(manager.iotConnectTask));
    }

    private long connectingCount() {
        return states.stream().filter(s -> s.startsWith("connecting")).count();
    }

    private void connectIot() throws InterruptedException {
        manager.rebuildIotClient(profile, config, app);
        waitFor(() -> manager.iotConnected);
    }

    @Test
    public void connectsOverTlsAndSubscribesTheTopic() throws Exception {
        connectIot();
        // Exactly one connecting report and then one connected report, both of type 1.
        assertEquals(List.of("connecting:1", "connected:1"), states);
        // No log line may contain the user secret.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("alice-secret")));
        broker.waitForSubscription(config.getSubscribeTopic());
        broker.publish("device", config.getSubscribeTopic(), "{\"msgid\":\"7\",\"t\":" + System.currentTimeMillis() + "}", true);
        assertEquals("7", new JSONObject(messages.poll(10, TimeUnit.SECONDS)).getString("msgid"));
    }

    @Test
    public void messagesAreUnwrappedAndThoseOlderThanTheTokenDropped() throws Exception {
        connectIot();
        long tokenTime = Long.parseLong(profile.getTokenTimestamp());
        broker.waitForSubscription(config.getSubscribeTopic());
        // The t of the old message is one millisecond before the token time, and the t of the new
        // message equals it.
        broker.publish("device", config.getSubscribeTopic(), "{\"msg\":{\"msgid\":\"old\",\"t\":" + (tokenTime - 1) + "}}", false);
        broker.publish("device", config.getSubscribeTopic(), "{\"msg\":{\"msgid\":\"new\",\"t\":" + tokenTime + "}}", false);
        JSONObject received = new JSONObject(messages.poll(10, TimeUnit.SECONDS));
        // The old message was published first, so receiving the new one first shows that the old
        // one was dropped; the missing msg key shows that the inner object was passed on.
        assertEquals("new", received.getString("msgid"));
        assertFalse(received.has("msg"));
        assertTrue(messages.isEmpty());
    }

    @Test
    public void message104IsMarkedAndStopsWhatFollows() throws Exception {
        // One millisecond after the token time, so the age check lets the message through.
        long t = Long.parseLong(profile.getTokenTimestamp()) + 1;
        manager.onIotMessage("{\"msgid\":\"104\",\"t\":" + t + "}");
        manager.onIotMessage("{\"msgid\":\"5\",\"t\":" + t + "}");
        JSONObject received = new JSONObject(messages.take());
        // The 104 message is passed on with invalidtype and invalidtime added, and the message
        // after it is swallowed.
        assertEquals("MQTT返回", received.getString("invalidtype"));
        assertTrue(received.has("invalidtime"));
        assertTrue(messages.isEmpty());
        assertTrue(manager.loggedOutElsewhere);
        // A message without t is dropped while a token time is stored, and passes when none is.
        manager.loggedOutElsewhere = false;
        manager.onIotMessage("{\"msgid\":\"6\"}");
        assertTrue(messages.isEmpty());
        for (String none : new String[] {null, ""}) {
            profile.setTokenTimestamp(none);
            manager.onIotMessage("{\"msgid\":\"6\"}");
            assertEquals("6", new JSONObject(messages.take()).getString("msgid"));
        }
    }

    @Test
    public void badPasswordBecomesA104AndIsNotRetried() throws Exception {
        // The broker refuses this password with return code 4, which the status error shows as
        // "(4)".
        config.setPassword("wrong");
        manager.rebuildIotClient(profile, config, app);
        waitFor(() -> !messages.isEmpty());
        JSONObject made = new JSONObject(messages.take());
        // The manager delivers a 104 message of its own, marked the same way as one from the
        // broker.
        assertEquals(104, made.getInt("msgid"));
        assertEquals("MQTT返回", made.getString("invalidtype"));
        assertTrue(states.get(1).contains("(4)"));
        // Even after two minutes there is only the first attempt, so a refused sign-in is never
        // retried.
        advance(120);
        assertEquals(1, connectingCount());
        assertTrue(manager.loggedOutElsewhere);
    }

    @Test
    public void clientClosedDropsTheClientAndRebuildsAMinuteLater() throws Exception {
        manager.rebuildIotClient(profile, config, app);
        // Clears whatever the rebuild queued, so that only the failures injected below act.
        manager.iotHandler.removeCallbacksAndMessages(null);
        // A client-closed failure makes the manager drop its client.
        manager.iotCallback.onConnectFailure(null, new MqttException(MqttException.REASON_CODE_CLIENT_CLOSED));
        assertNull(manager.iotClient);
        // A later connection-lost failure starts nothing of its own: there is no attempt after 59
        // seconds, and the rebuild connects at 60 seconds without a token refresh.
        manager.iotCallback.onConnectFailure(null, new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
        advance(59);
        assertEquals(0, connectingCount());
        advance(1);
        waitFor(() -> manager.iotConnected);
        assertFalse(manager.tokenRefreshing);
    }

    @Test
    public void aFailedConnectAfterTheRebuildBacksOff() throws Exception {
        manager.rebuildIotClient(profile, config, app);
        manager.iotHandler.removeCallbacksAndMessages(null);
        // The socket is closed when the block ends, leaving a port with nothing listening, so
        // every connect to it fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.setPort(String.valueOf(closed.getLocalPort()));
        }
        manager.iotCallback.onConnectFailure(null, new MqttException(MqttException.REASON_CODE_CLIENT_CLOSED));
        advance(60);
        // Three reports: the first rebuild's connecting, then the connecting and error of the
        // rebuild a minute later.
        waitFor(() -> states.size() == 3);
        waitForQueuedConnect();
        // Four seconds on, there is still no third attempt.
        advance(4);
        assertEquals(2, connectingCount());
    }

    @Test
    public void otherFailuresBackOffOneSecondMoreEachTimeUpToAMinute() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            config.setPort(String.valueOf(closed.getLocalPort()));
        }
        manager.rebuildIotClient(profile, config, app);
        waitFor(() -> states.size() == 2);
        waitForQueuedConnect();
        // The first retry comes 4 seconds after the first failure and the next one 5 seconds after
        // the second failure; for delay 4, 3 seconds give one attempt, one more second gives the
        // second attempt, and the report count reaches four.
        for (int delay = 4; delay <= 5; delay++) {
            advance(delay - 1);
            assertEquals(delay - 3, connectingCount());
            advance(1);
            int attempts = delay - 2;
            waitFor(() -> states.size() == 2 * attempts);
            waitForQueuedConnect();
        }
        // Running the connect task with the delay already at 60 leaves it at 60, which is its cap.
        manager.iotRetryDelay = 60;
        manager.iotConnectTask.run();
        assertEquals(60, manager.iotRetryDelay);
    }

    @Test
    public void lossWithAnOldTokenRefreshesItAndReconnects() throws Exception {
        connectIot();
        // A token time seven days old makes the loss start a token refresh before reconnecting.
        String oldTime = String.valueOf(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000);
        profile.setTokenTimestamp(oldTime);
        broker.server.disconnectClient(config.getClientId());
        waitFor(() -> states.contains("disconnected:1"));
        waitFor(() -> manager.iotConnected);
        assertNotNull(config.getToken());
        // The refresh stored a token and replaced the timestamp.
        assertNotEquals(oldTime, profile.getTokenTimestamp());
    }

    @Test
    public void lossWithAFreshTokenReconnectsAfterTheBackOff() throws Exception {
        connectIot();
        broker.server.disconnectClient(config.getClientId());
        waitFor(() -> states.contains("disconnected:1"));
        waitForQueuedConnect();
        // With the minute-old token, the reconnect comes after a 3-second back-off, and no token
        // is fetched.
        advance(3);
        waitFor(() -> manager.iotConnected);
        assertNull(config.getToken());
    }

    @Test
    public void tokenRefreshErrorsEndOn1023AndOtherwiseBackOff() throws Exception {
        manager.rebuildIotClient(profile, config, app);
        manager.iotHandler.removeCallbacksAndMessages(null);
        // Cleared so the test can see whether the error handling below sets it again.
        manager.iotConnecting = false;
        // The token server refuses the stale secret; after two minutes nothing is connecting, so
        // that error ends the retries.
        profile.setUserSecret("stale");
        AppSessionManager.getInstance().requestToken(new TokenRefreshCallback(manager, 1));
        advance(120);
        assertFalse(manager.iotConnecting);
        // An unreachable server reports -1 instead, which backs off and reconnects after 3
        // seconds.
        new TokenRefreshCallback(manager, 1).onError(-1, "unreachable");
        assertTrue(manager.iotConnecting);
        advance(3);
        waitFor(() -> manager.iotConnected);
    }

    @Test
    public void awsClientConnectsSubscribesAndPassesMessages() throws Exception {
        config.setProductKey("speaker");
        config.setAwsHost("localhost");
        config.setAccessKey("aws-key");
        config.setSecretKey("aws-secret");
        config.setTopic("aws/" + UUID.randomUUID());
        // The AWS channel reports as type 2, subscribes to config's topic, and passes its messages
        // to the dispatcher.
        manager.rebuildAwsClient(profile, config, app);
        waitFor(() -> manager.awsConnected);
        assertEquals(List.of("connecting:2", "connected:2"), states);
        broker.waitForSubscription(config.getTopic());
        broker.publish("aws-key", config.getTopic(), "{\"msgid\":\"9\",\"t\":" + System.currentTimeMillis() + "}", true);
        assertEquals("9", new JSONObject(messages.poll(10, TimeUnit.SECONDS)).getString("msgid"));
    }

    @Test
    public void awsSetUpErrorConnectsNothing() throws Exception {
        // An empty pool id makes the AWS set-up fail; it must be set before rebuildAwsClient,
        // because the client reads it when built, and cleared in finally so other tests get the
        // default.
        System.setProperty("aws.poolId", "");
        try {
            config.setAwsHost("localhost");
            manager.rebuildAwsClient(profile, config, app);
        } finally {
            System.clearProperty("aws.poolId");
        }
        advance(60);
        // A set-up error is only logged, so there is no status report and no connect attempt even
        // after a minute.
        assertTrue(states.isEmpty());
        assertFalse(manager.awsConnecting);
    }
}
