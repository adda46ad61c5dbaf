/*
 * Robolectric tests of MqttManager against a TLS MQTT broker and an HTTP SpeakerCloud server, both
 * started once for the whole class. MqttConstants and DeviceManager are pointed at those servers
 * before any manager exists. Each test then clears MqttManager's static instance and client by
 * reflection, takes a random eight-character id as user id and topic suffix, registers one
 * Recorder as all five listener kinds, and calls initMqtt. Test messages are published as the
 * broker user "speaker". The Recorder turns each callback into a string, and the tests compare
 * those string lists. Delivery is asynchronous, so every wait goes through TestBroker.waitFor,
 * which keeps idling the main looper.
 */
package com.quavador.dca.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestBroker.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quavador.dca.DeviceManager;
import com.quavador.dca.entity.child.MusicBean;
import com.quavador.dca.entity.device.DeviceInfo;
import com.quavador.dca.entity.smproxy.SmMessage;
import com.quavador.dui.account.AccountManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.SpeakerCloud;
import testsupport.TestBroker;

@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {
    private static TestBroker broker;
    private static SpeakerCloud cloud;

    private final Recorder recorder = new Recorder();
    private MqttManager manager;
    private String id;
    private String device;

    @BeforeClass
    public static void startServers() throws Exception {
        // Two accounts: hub for the manager under test and speaker for the test-side publishers
        // and listeners.
        broker = new TestBroker(Map.of("hub", "hub-password", "speaker", "speaker-password"));
        cloud = new SpeakerCloud(0);
        // The port is read back from the server, so the URL always matches where it listens.
        DeviceManager.cloudUrl = "http://localhost:" + cloud.getPort() + "/device/state";
        // The ssl scheme matches the broker, which has only a TLS port.
        MqttConstants.IOT_HUB_ADDR = "ssl://localhost:" + broker.port;
        MqttConstants.USERNAME = "hub";
    }

    @AfterClass
    public static void stopServers() {
        cloud.stop();
        broker.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Reset before every test because aFailedConnectIsRetried sets a wrong password.
        MqttConstants.PASSWORD = "hub-password";
        Application app = RuntimeEnvironment.getApplication();
        // Binding to MqttService now returns the binder of a service Robolectric created, which
        // MqttAndroidClient needs under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        // Clearing the static instance and client means getInstance below creates a new manager
        // for this test instead of returning the previous test's one.
        staticField("instance").set(null, null);
        staticField("mqttClient").set(null, null);
        // The broker is shared by the whole class and keeps retained messages, so a fresh id keeps
        // an earlier test's topics and retained messages away from this one.
        id = UUID.randomUUID().toString().substring(0, 8);
        device = "device/" + id;
        AccountManager.getInstance().setUserId(id);
        manager = MqttManager.getInstance();
        manager.registerListener(recorder);
        // One Recorder serves all five listener kinds, so a single list shows the order of all
        // callbacks.
        manager.registerBatchListener(recorder);
        manager.registerChatListener(recorder);
        manager.registerMiguListener(recorder);
        manager.registerSmListener(recorder);
        manager.initMqtt(app);
    }

    @After
    public void tearDown() throws Exception {
        MqttAndroidClient client = (MqttAndroidClient) staticField("mqttClient").get(null);
        // Only a connected client is disconnected. The idle then runs whatever the disconnect
        // posted to the main looper.
        if (client != null && client.isConnected()) client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field staticField(String name) throws Exception {
        Field field = MqttManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void connect(String topic) throws Exception {
        manager.connectAndSubscribe(topic);
        // Returns only once the manager reports a connection, or fails after 30 s.
        waitFor(manager::isConnected);
    }

    private void send(String topic, String message) throws Exception {
        // Not retained, so only clients already subscribed receive it.
        broker.publish("speaker", topic, message, false);
    }

    /** Sends the retained message once the topic is subscribed, and waits for the event it gives. */
    private void sendRetained(String topic, String message, String event) throws Exception {
        broker.waitForSubscription(topic);
        broker.publish("speaker", topic, message, true);
        waitFor(() -> recorder.events.contains(event));
    }

    @Test
    public void connectSubscribesEveryStoredTopicAndAsksForTheDeviceState() throws Exception {
        // The cloud must know a speaker for this user before the connect asks for the device
        // state.
        cloud.bindSpeaker(id, "sn-" + id);
        // The cloud is shared across tests, so the count is taken as a baseline.
        int requests = cloud.getStateRequests();
        manager.connectAndSubscribeUserTopic("app_" + id);
        manager.subscribeEndToEndTopic("e2e_x_" + id);
        manager.connectAndSubscribe(new String[]{"group/" + id});
        // These calls only store topics while the manager is unconnected. The connect below
        // subscribes all of them.
        manager.connectAndSubscribeSmTopic();
        connect(device);
        sendRetained(device, "{\"do\":\"app_online\"}", "online");
        sendRetained("app_" + id, "{\"do\":\"app_chat_message_in\"}", "chat");
        // A miguInfo header reaches the Migu listener's onExpire with the chCode c1 and the id.
        sendRetained("e2e_x_" + id, "{\"header\":{\"message\":\"miguInfo\"},\"data\":{\"chCode\":\"c1\"}}", "expire:c1:" + id);
        // The array topic reaches the batch listener together with its topic name.
        sendRetained("group/" + id, "{\"do\":\"app_offline\"}", "batchOffline:group/" + id);
        // The smart-home topic was built from the user id set in setUp.
        sendRetained("smarthome/toUser/" + id, "{\"do\":\"x\"}", "sm");
        // Connecting made exactly one device-state request.
        assertEquals(requests + 1, cloud.getStateRequests());
    }

    @Test
    public void subscribedTopicsChangeWhileConnected() throws Exception {
        connect(device);
        // Subscribing an array while connected adds to the single device topic already subscribed.
        manager.connectAndSubscribe(new String[]{device, "group/" + id});
        // A new single topic replaces device; it stays reachable only through the array.
        manager.connectAndSubscribe("device/other-" + id);
        sendRetained("device/other-" + id, "{\"do\":\"app_online\"}", "online");
        // The old device topic is in the topic array, so it stays subscribed.
        send(device, "{\"do\":\"app_offline\"}");
        waitFor(() -> recorder.events.contains("batchOffline:" + device));
        // This array no longer holds device, so that topic is dropped.
        manager.connectAndSubscribe(new String[]{"group/" + id});
        manager.connectAndSubscribeUserTopic("app_" + id);
        manager.unSubscribeUserTopic();
        manager.unSubscribe("group/" + id);
        // Subscribed after the changes above, so once its message arrives they are done.
        manager.subscribeEndToEndTopic("e2e_x_" + id);
        sendRetained("e2e_x_" + id, "{\"header\":{\"message\":\"miguInfo\"},\"data\":{\"chCode\":\"c1\"}}", "expire:c1:" + id);
        // Cleared so that only the sends below are compared.
        recorder.events.clear();
        send(device, "{\"do\":\"app_offline\"}");
        send("app_" + id, "{\"do\":\"app_chat_message_in\"}");
        send("group/" + id, "{\"do\":\"app_offline\"}");
        send("device/other-" + id, "{\"do\":\"app_online\"}");
        waitFor(() -> recorder.events.contains("online"));
        // Of the four topics only device/other still delivers. Its message reaches the batch
        // listener first and then the plain listener.
        assertEquals(List.of("batchOnline:device/other-" + id, "online"), recorder.events);
        assertTrue(manager.isConnected());
    }

    @Test
    public void deviceActionsReachTheListener() throws Exception {
        connect(device);
        // app_first_online also gives online, and the retained send makes sure the device topic is
        // subscribed before the burst below.
        sendRetained(device, "{\"do\":\"app_first_online\"}", "online");
        String[] messages = {
                "{\"do\":\"app_play_mode\",\"data\":{\"mode\":2}}",
                "{\"do\":\"app_bluetooth\",\"data\":{\"state\":0}}",
                "{\"do\":\"app_prev\",\"data\":{\"musicId\":\"m1\"}}",
                "{\"do\":\"app_next\",\"data\":{\"musicId\":\"m2\"}}",
                "{\"do\":\"app_continue_play\",\"data\":{}}",
                "{\"do\":\"app_suspend\",\"data\":{}}",
                "{\"do\":\"app_play\",\"data\":{\"musicId\":\"m3\"}}",
                "{\"do\":\"app_play\",\"data\":{\"musicId\":\"m4\",\"musicTitle\":\"T\"}}",
                "{\"do\":\"app_sound\",\"data\":{\"volume\":30}}",
                "{\"do\":\"app_state\",\"data\":{\"state\":\"free\",\"wifiSsid\":\"home\"}}",
                "{\"do\":\"app_state\",\"data\":{\"state\":\"playing\",\"wifiSsid\":\"home\"}}",
                "{\"do\":\"app_state\",\"data\":{\"state\":\"playing\",\"wifiSsid\":\"home\",\"musicTitle\":\"U\"}}",
                "{\"do\":\"app_like\",\"data\":{\"musicId\":\"m5\"}}",
                "{\"do\":\"app_cancel_like\",\"data\":{\"musicId\":\"m6\"}}",
                "{\"do\":\"app_offline\"}",
                "{\"do\":\"app_unbind\"}"};
        // Sent one after another over one publisher connection. The exact list below relies on
        // them arriving in that order.
        for (String message : messages) send(device, message);
        // app_unbind is the last message, so its event means all the others have been handled.
        waitFor(() -> recorder.events.contains("unbind"));
        // Sixteen messages yield sixteen events here. One app_play and one app_state give no
        // event, while app_offline and app_unbind each reach both the batch and the plain
        // listener. bluetooth state 0 is reported as connected true.
        assertEquals(List.of("online", "mode:2", "bluetooth:true", "pre:m1", "next:m2", "resume", "pause", "play:T",
                "volume:30", "device:home:null", "device:home:U", "like:m5", "unlike:m6", "batchOffline:" + device,
                "offline", "batchUnbind:" + device, "unbind"), recorder.events);
    }

    @Test
    public void publishesMessagesAndTheRetainedUnbind() throws Exception {
        connect(device);
        MqttClient speaker = broker.client("speaker");
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The wildcard receives both topics below into one queue.
        TestBroker.listen(speaker, "to/" + id + "/#", received);
        manager.publishMessage("to/" + id + "/a", "hello");
        manager.publishRetainMessage("to/" + id + "/b", "kept");
        // The plain message arrives first, then the retained one.
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        assertEquals("kept", received.poll(10, TimeUnit.SECONDS));
        manager.unbind("sn/" + id);
        // Runs the part of unbind that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        MqttClient later = broker.client("speaker");
        // This client subscribes only after the publish and still receives the message, which
        // shows that unbind publishes it retained.
        TestBroker.listen(later, "sn/" + id, received);
        assertEquals("{\"do\":\"unbind\"}", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unregisteredListenersHearNothing() throws Exception {
        manager.unRegisterListener(recorder);
        manager.unRegisterBatchListener(recorder);
        manager.unRegisterChatListener(recorder);
        manager.unRegisterMiguListener(recorder);
        // The sentinel stays registered as the smart-home listener and marks when delivery has
        // finished.
        Recorder sentinel = new Recorder();
        manager.registerSmListener(sentinel);
        manager.unRegisterSmListener(recorder);
        manager.connectAndSubscribeUserTopic("app_" + id);
        manager.subscribeEndToEndTopic("e2e_x_" + id);
        manager.connectAndSubscribeSmTopic();
        connect(device);
        // The smart-home topic is subscribed last, so once its message arrives all topics are.
        broker.waitForSubscription("smarthome/toUser/" + id);
        broker.publish("speaker", "smarthome/toUser/" + id, "{}", true);
        // The first smart-home message proves every topic is subscribed.
        waitFor(() -> sentinel.events.size() == 1);
        send(device, "{\"do\":\"app_online\"}");
        send("app_" + id, "{\"do\":\"app_chat_message_in\"}");
        send("e2e_x_" + id, "{\"header\":{\"message\":\"miguInfo\"},\"data\":{\"chCode\":\"c1\"}}");
        send("smarthome/toUser/" + id, "{}");
        // The sentinel's second message was sent last on the same connection, so the three earlier
        // messages have been handled by now.
        waitFor(() -> sentinel.events.size() == 2);
        // None of the unregistered callbacks fired.
        assertEquals(List.of(), recorder.events);
    }

    @Test
    public void aFailedConnectIsRetried() throws Exception {
        // The broker's authenticator rejects this password, so the connect fails.
        MqttConstants.PASSWORD = "wrong";
        manager.connectAndSubscribe(device);
        // Gives the failing connect attempt time to finish before the looper runs its result.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isConnected());
        MqttConstants.PASSWORD = "hub-password";
        // With the password restored, a later retry of the manager connects.
        retryUntilConnected();
    }

    @Test
    public void aLostConnectionReconnectsAndSubscribesAgain() throws Exception {
        connect(device);
        sendRetained(device, "{\"do\":\"app_online\"}", "online");
        recorder.events.clear();
        MqttAndroidClient client = (MqttAndroidClient) staticField("mqttClient").get(null);
        // The broker drops the client and its session, so the subscriptions are gone on the broker
        // side too.
        broker.server.disconnectAndPurgeClientState(client.getClientId());
        waitFor(() -> !manager.isConnected());
        retryUntilConnected();
        // The new session has to subscribe the device topic again before the retained message
        // reaches it.
        sendRetained(device, "{\"do\":\"app_online\"}", "online");
    }

    /** Lets time pass a second at a time until the manager's retry has connected. */
    private void retryUntilConnected() throws Exception {
        waitFor(() -> {
            // Advances the looper clock by a second per pass, so retries the manager delayed on
            // the main looper become due. waitFor's 30 s real-time limit bounds the loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return manager.isConnected();
        });
    }

    /**
     * Each callback appends a short tag with its argument. Batch callbacks add the topic, which
     * tells array topics apart.
     */
    static class Recorder implements MqttListener, MqttBatchListener, ChatMqttListener, MiguMqttListener, SmMqttListener {
        /**
         * Callbacks append while waitFor conditions read the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onUnbind() {
            events.add("unbind");
        }

        public void onAppOffline() {
            events.add("offline");
        }

        public void onAppOnline() {
            events.add("online");
        }

        public void onPlayerMode(int mode) {
            events.add("mode:" + mode);
        }

        /**
         * The boolean is written as true or false.
         */
        public void onBlueToothState(boolean connected) {
            events.add("bluetooth:" + connected);
        }

        public void onPlayerPre(MusicBean music) {
            events.add("pre:" + music.getMusicId());
        }

        public void onPlayerNext(MusicBean music) {
            events.add("next:" + music.getMusicId());
        }

        public void onPlayerResume() {
            events.add("resume");
        }

        public void onPlayerPause() {
            events.add("pause");
        }

        public void onPlayerPlay(MusicBean music) {
            events.add("play:" + music.getMusicTitle());
        }

        public void onVolume(int volume) {
            events.add("volume:" + volume);
        }

        public void onDeviceInfo(DeviceInfo deviceInfo, MusicBean music) {
            // A null music is written as "null", so device:home:null means no music came with the
            // state.
            events.add("device:" + deviceInfo.getWifiSsid() + ":" + (music == null ? null : music.getMusicTitle()));
        }

        public void onLike(MusicBean music) {
            events.add("like:" + music.getMusicId());
        }

        public void onCancelLike(MusicBean music) {
            events.add("unlike:" + music.getMusicId());
        }

        public void onOnline(String topic) {
            events.add("batchOnline:" + topic);
        }

        public void onOffline(String topic) {
            events.add("batchOffline:" + topic);
        }

        public void onUnbind(String topic) {
            events.add("batchUnbind:" + topic);
        }

        public void onMsgIn() {
            events.add("chat");
        }

        public void onExpire(String keyword, String topicId) {
            // The tests expect keyword to be the chCode and topicId to be the id from the e2e
            // topic.
            events.add("expire:" + keyword + ":" + topicId);
        }

        public void onMsgArrived(SmMessage message) {
            events.add("sm");
        }
    }
}
