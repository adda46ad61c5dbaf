/*
 * Keeps one shared MQTT client connection for the app, remembers which topics it should hold, and
 * routes incoming JSON messages to registered listener lists. initMqtt must run first to build the
 * options and client; until then every connect and subscribe call returns or stores a topic
 * without doing anything on the network. The connectAndSubscribe family either subscribes right
 * away when connected or saves the topic in a field and connects, and connectListener.onSuccess
 * then subscribes every non-empty saved topic. Lost connections and failed connects are retried
 * every 3 seconds through the shared Handler, and messageArrived picks a listener list by
 * comparing the incoming topic with the saved topics and the "do" action field.
 */
package com.quavador.dca.mqtt;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.quavador.dca.Callback2;
import com.quavador.dca.DcaSdk;
import com.quavador.dca.entity.child.MusicBean;
import com.quavador.dca.entity.device.BluetoothState;
import com.quavador.dca.entity.device.DeviceInfo;
import com.quavador.dca.entity.device.MqttBean;
import com.quavador.dca.entity.device.MqttPlayMode;
import com.quavador.dca.entity.music.Volume;
import com.quavador.dca.entity.smproxy.SmMessage;
import com.quavador.dca.log.Log;
import com.quavador.dui.account.AccountManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mqtt管理。
 */
public class MqttManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile MqttManager instance;

    /**
     * Copy-on-write lists let listeners register or unregister from inside a callback: dispatch
     * iterates a snapshot, so there is no ConcurrentModificationException and a change shows up
     * only from the next message on. Duplicates are allowed, so a listener registered twice is
     * called twice.
     */
    private CopyOnWriteArrayList<MqttBatchListener> batchListeners = new CopyOnWriteArrayList<>();

    /**
     * Called only for messages whose topic equals the single device topic held in topic.
     */
    private CopyOnWriteArrayList<MqttListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Called only for messages on the "app_" + user id topic; those messages reach no other list.
     */
    private CopyOnWriteArrayList<ChatMqttListener> chatListeners = new CopyOnWriteArrayList<>();

    /**
     * Called for endToEndTopic messages whose header.message is "miguInfo"; those messages then
     * also go on to the batch listeners.
     */
    private CopyOnWriteArrayList<MiguMqttListener> miguListeners = new CopyOnWriteArrayList<>();

    /**
     * Called only for messages on smTopic; those messages reach no other list.
     */
    private CopyOnWriteArrayList<SmMqttListener> smListeners = new CopyOnWriteArrayList<>();

    /**
     * Static and created once in initMqtt, together with connectOptions, so a null client also
     * means the options were never built.
     */
    private static MqttAndroidClient mqttClient;
    private static MqttConnectOptions connectOptions;

    /**
     * Each saved topic is subscribed again by connectListener.onSuccess on every successful
     * connect; an empty string means skip it.
     */
    private String topic = "";
    private String userTopic = "";
    private String endToEndTopic = "";
    private String smTopic = "";
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have one, and all reconnects and unbind publishes run there.
     */
    private Handler handler = new Handler();
    /**
     * Batch topics kept as one set: the array overload replaces them all at once, and
     * connectAndSubscribe(String) leaves a topic alone when it is also in this array.
     */
    private String[] topicArray;

    private MqttManager() {
    }

    /**
     * Lazy creation with a locked second check, so concurrent first calls still build exactly one
     * instance.
     */
    public static MqttManager getInstance() {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager();
                }
            }
        }
        return instance;
    }

    /**
     * Result of each asynchronous connect started by connect(); failure schedules another attempt,
     * success restores all saved subscriptions.
     */
    private IMqttActionListener connectListener = new IMqttActionListener() {

        @Override
        public void onFailure(IMqttToken token, Throwable throwable) {
            throwable.printStackTrace();
            Log.i("MqttManager", "连接失败");
            // Retries forever at 3000 ms spacing; connect() returns at once if the client is
            // already connected, so extra retries pile up harmlessly.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 3000);
        }

        @Override
        public void onSuccess(IMqttToken token) {
            Log.i("MqttManager", "连接成功");
            // Each topic has its own try block, so one subscribe that throws does not stop the
            // others.
            if (!TextUtils.isEmpty(topic)) {
                try {
                    mqttClient.subscribe(topic, 1);
                    Log.w("MqttManager", "订阅主题 " + topic);
                    // Asked only after the device topic is subscribed, so that a reply published
                    // to that topic can arrive.
                    refreshDeviceState();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(userTopic)) {
                try {
                    mqttClient.subscribe(userTopic, 1);
                    Log.w("MqttManager", "订阅主题 " + userTopic);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(endToEndTopic)) {
                try {
                    mqttClient.subscribe(endToEndTopic, 1);
                    Log.d("MqttManager", "订阅主题 " + endToEndTopic);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            if(topicArray != null && topicArray.length > 0){
                try {
                    Log.w("MqttManager", "订阅主题数组 " + Arrays.toString(topicArray));
                    // subscribe(String[], int[]) needs one QoS per topic in the same order; for
                    // example three topics give {1, 1, 1}.
                    int[] qos = new int[topicArray.length];
                    Arrays.fill(qos, 1);
                    if (topicArray != null && topicArray.length > 0) {
                        mqttClient.subscribe(topicArray, qos);
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            if(!TextUtils.isEmpty(smTopic)){
                try {
                    mqttClient.subscribe(smTopic, 1);
                    Log.d("MqttManager", "订阅主题 " + smTopic);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Fires a device-state request and ignores its outcome; both callbacks are empty.
     */
    private void refreshDeviceState() {
        Log.i("MqttManager", "getDeviceState");
        DcaSdk.getDeviceManager().getDeviceState(new Callback2() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int error, String message) {

            }
        });
    }

    /**
     * Receives connection loss, incoming messages and delivery acknowledgements for the one client
     * set up in initMqtt.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable throwable) {
            if (throwable != null) {
                throwable.printStackTrace();
            }
            Log.i("MqttManager", "连接断开，尝试重新连接");
            // Same 3-second retry as a failed connect, and the saved topics are subscribed again
            // once the connect succeeds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 3000);
        }

        @Override
        public void messageArrived(String receiveTopic, MqttMessage mqttMessage) throws JSONException {
            String message = mqttMessage.toString();
            Log.i("MqttManager", " receivetopic : " + receiveTopic + " message : " + mqttMessage);
            // A payload that is not a JSON object makes this throw JSONException out of
            // messageArrived, and no listener sees that message.
            JSONObject object = new JSONObject(message);
            String action = object.optString("do", "");
            Log.d("MqttManager", "action : " + action);
            // Routing order matters: the sm and chat topics return early, the end-to-end topic
            // falls through, and every message that gets past here reaches the batch listeners
            // before the device-topic check.
            if(receiveTopic.equals(smTopic)){
                for(SmMqttListener listener : smListeners){
                    // A fresh SmMessage is parsed for each listener, so listeners do not share one
                    // object.
                    SmMessage smMessage = gson.fromJson(message, SmMessage.class);
                    listener.onMsgArrived(smMessage);
                }
                return;
            }else if(receiveTopic.equals("app_" + AccountManager.getInstance().getUserId())){
                for (ChatMqttListener listener: chatListeners) {
                    switch (action){
                        case "app_chat_message_in":
                            listener.onMsgIn();
                            break;
                        default:
                    }
                }
                return;
            }else if (receiveTopic.equals(endToEndTopic)){
                for (MiguMqttListener listener : miguListeners) {
                    JSONObject headerObject = object.optJSONObject("header");
                    if (headerObject != null) {
                        String tagStr = headerObject.optString("message", "");
                        if (tagStr.equals("miguInfo")) {
                            JSONObject dataObject = object.optJSONObject("data");
                            if (dataObject != null) {
                                String keyword = dataObject.optString("chCode", "");
                                // The third underscore-separated part of endToEndTopic is passed
                                // on; for "x_y_z", split gives ["x","y","z"] and "z" is used,
                                // while a topic with fewer than three parts gives no callback.
                                if (!TextUtils.isEmpty(keyword) && endToEndTopic.split("_") != null && endToEndTopic.split("_").length > 2) {
                                    listener.onExpire(keyword, endToEndTopic.split("_")[2]);
                                }
                            }
                        }
                    }
                }
            }
            // Batch listeners get the topic itself, so one listener can follow many devices
            // subscribed through topicArray or other topics.
            for (MqttBatchListener listener : batchListeners) {
                switch (action) {
                    case "app_online":
                        listener.onOnline(receiveTopic);
                        break;
                    case "app_offline":
                        listener.onOffline(receiveTopic);
                        break;
                    case "app_unbind":
                        listener.onUnbind(receiveTopic);
                    default:
                }
            }
            // Only the current device topic drives the player and state callbacks; a message for
            // any other topic stops at the log below.
            if (receiveTopic.equals(topic)) {
                for (MqttListener listener : listeners) {
                    switch (action) {
                        case "app_unbind":
                            listener.onUnbind();
                            break;
                        case "app_offline":
                            listener.onAppOffline();
                            break;
                        case "app_online":
                        case "app_first_online":
                            listener.onAppOnline();
                            break;
                        case "app_play_mode":
                            // Payloads are parsed as MqttBean envelopes, and only their data part
                            // is handed on, typed per action.
                            MqttPlayMode playMode = gson.<MqttBean<MqttPlayMode>>fromJson(message, new TypeToken<MqttBean<MqttPlayMode>>() {
                            }.getType()).getData();
                            listener.onPlayerMode(playMode.getMode());
                            break;
                        case "app_bluetooth":
                            BluetoothState bluetoothState = gson.<MqttBean<BluetoothState>>fromJson(message, new TypeToken<MqttBean<BluetoothState>>() {
                            }.getType()).getData();
                            // State 0 is reported as true and every other value as false.
                            listener.onBlueToothState(bluetoothState.getState() == 0);
                            break;
                        case "app_prev":
                            MusicBean prevMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType()).getData();
                            listener.onPlayerPre(prevMusic);
                            break;
                        case "app_next":
                            MqttBean<MusicBean> nextMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType());
                            Log.i("MqttManager", "next");
                            listener.onPlayerNext(nextMusic.getData());
                            break;
                        case "app_continue_play":
                            MqttBean<MusicBean> music = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType());
                            Log.i("MqttManager", "continue play");
                            // The parsed music is not used; resume and pause carry no track.
                            listener.onPlayerResume();
                            break;
                        case "app_suspend":
                            MqttBean<MusicBean> signalMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType());
                            Log.i("MqttManager", "pause");
                            listener.onPlayerPause();
                            Log.i("MqttManager", "onPlayerPause end");
                            break;
                        case "app_play":
                            MqttBean<MusicBean> playMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType());
                            MusicBean data = playMusic.getData();
                            Log.i("MqttManager", "play");
                            Log.i("MqttManager", "title : " + data.getMusicTitle());
                            // A play message without a title is dropped for this listener.
                            if (data.getMusicTitle() != null) {
                                listener.onPlayerPlay(playMusic.getData());
                            }
                            break;
                        case "app_sound":
                            MqttBean<Volume> volumeMusic = gson.<MqttBean<Volume>>fromJson(message, new TypeToken<MqttBean<Volume>>() {
                            }.getType());
                            Log.i("MqttManager", "volume :" + volumeMusic.getData().getVolume());
                            listener.onVolume(volumeMusic.getData().getVolume());
                            break;
                        case "app_state":
                            MqttBean<DeviceInfo> deviceInfo = gson.<MqttBean<DeviceInfo>>fromJson(message, new TypeToken<MqttBean<DeviceInfo>>() {
                            }.getType());
                            Log.i("MqttManager", "app state");
                            Log.i("MqttManager", "sisd : " + deviceInfo.getData().getWifiSsid());
                            DeviceInfo device = deviceInfo.getData();
                            MusicBean playingMusic = null;
                            // When the device is not "free", the same payload is parsed a second
                            // time, so its data can be read as the playing track as well as the
                            // device info.
                            if (!device.getState().equals("free")) {
                                MqttBean<MusicBean> mqttMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                                }.getType());
                                MusicBean stateMusic = mqttMusic.getData();
                                Log.i("MqttManager", "title : " + stateMusic.getMusicTitle());
                                // 非空闲状态但没有歌曲标题时不回调
                                if (stateMusic.getMusicTitle() == null) {
                                    // This break leaves only the switch, so the next listener
                                    // still runs and, on the same payload, also gets no callback.
                                    break;
                                }
                                playingMusic = mqttMusic.getData();
                            }
                            listener.onDeviceInfo(deviceInfo.getData(), playingMusic);
                            break;
                        case "app_like":
                            MqttBean<MusicBean> favMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType());
                            Log.i("MqttManager", "getMusicId " + "onLike : " + favMusic.getData().getMusicId());
                            listener.onLike(favMusic.getData());
                            break;
                        case "app_cancel_like":
                            MqttBean<MusicBean> unFavMusic = gson.<MqttBean<MusicBean>>fromJson(message, new TypeToken<MqttBean<MusicBean>>() {
                            }.getType());
                            Log.i("MqttManager", "getMusicId " + " onCancelLike : " + unFavMusic.getData().getMusicId());
                            listener.onCancelLike(unFavMusic.getData());
                            break;
                        default:
                    }
                }
            } else {
                Log.d("MqttManager", "topic : " + receiveTopic + " mTopic : " + topic + "topic not equals mTopic return");
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            try {
                Log.d("MqttManager", "deliveryComplete : " + token.getMessage());
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Declared after mqttCallback but used only when a message arrives, by which time construction
     * has already set it.
     */
    private Gson gson = new Gson();

    /**
     * 连接
     */
    public void connect() {
        // A null client means initMqtt has not run; returning here also keeps connectOptions from
        // being used before it is built.
        if (mqttClient == null || mqttClient.isConnected()) {
            return;
        }
        Log.d("MqttManager", "connect");
        // Credentials are set again before every attempt, so each retry uses the same login.
        connectOptions.setUserName(MqttConstants.USERNAME);
        connectOptions.setPassword(MqttConstants.PASSWORD.toCharArray());
        try {
            // Asynchronous; the result arrives later through connectListener, which subscribes the
            // saved topics.
            mqttClient.connect(connectOptions, null, connectListener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接并订阅主题
     *
     * @param newTopic
     */
    public void connectAndSubscribe(String newTopic) {
        Log.i("MqttManager", "connectAndSubscribe " + newTopic);
        // While disconnected, only the saved topic changes, and the subscribe happens in onSuccess
        // once the connection is up.
        if (mqttClient == null || !mqttClient.isConnected()) {
            topic = newTopic;
            connect();
        } else {
            if (!newTopic.equals(topic)) {
                try {
                    // The old device topic is kept when it is also one of the batch topics, so
                    // switching devices does not cut off the batch listeners for it.
                    if (topicArray == null || !Arrays.asList(topicArray).contains(topic)) {
                        Log.i("MqttManager", "unsubscribe mTopic : " + topic);
                        mqttClient.unsubscribe(topic);
                    }
                    Log.i("MqttManager", "subscribe mTopic : " + newTopic);
                    mqttClient.subscribe(newTopic, 1);
                } catch (MqttException e) {
                    Log.e("MqttManager", "unsubscribe mTopic failed");
                    e.printStackTrace();
                }
            }
            // Saved even when subscribe threw, so the next reconnect subscribes the new topic.
            topic = newTopic;
        }
    }

    /**
     * 连接并订阅多个主题
     *
     * @param topics
     */
    public void connectAndSubscribe(String[] topics) {
        // Same deferred pattern as the single-topic overload: saved now, subscribed on connect.
        if (mqttClient == null || !mqttClient.isConnected()) {
            topicArray = topics;
            connect();
        } else {
            try {
                Log.i("MqttManager", "subscribe topics : " + Arrays.toString(topics));
                // The whole previous array is dropped first, including topics that are also in the
                // new one, which are then added back right after.
                if (topicArray != null && topicArray.length > 0) {
                    Log.i("MqttManager", "unsubscribe topics : " + Arrays.toString(topicArray));
                    mqttClient.unsubscribe(topicArray);
                }
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 1);
                // An empty array only unsubscribes the old set; stored as empty, it is also
                // skipped on later connects.
                if (topics.length > 0) {
                    mqttClient.subscribe(topics, qos);
                }
            } catch (MqttException e) {
                Log.e("MqttManager", "unsubscribe mTopic failed");
                e.printStackTrace();
            }
            topicArray = topics;
        }
    }

    public void connectAndSubscribeSmTopic() {
        // Built from the current user id each call; an earlier smTopic is not unsubscribed when
        // the id changes.
        smTopic = "smarthome/toUser/" + AccountManager.getInstance().getUserId();
        if (mqttClient == null || !mqttClient.isConnected()) {
            connect();
        } else {
            try {
                Log.i("MqttManager", "subscribe mSmTopic : " + smTopic);
                mqttClient.subscribe(smTopic, 1);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接并订阅userid主题
     *
     * @param newTopic
     */
    public void connectAndSubscribeUserTopic(String newTopic) {
        Log.i("MqttManager", "connectAndSubscribeUserTopic " + newTopic);
        // Same deferred subscribe as the device topic, for the per-user topic.
        if (mqttClient == null || !mqttClient.isConnected()) {
            userTopic = newTopic;
            connect();
        } else {
            // When connected, the old user topic is replaced only when the new one differs, so
            // repeated calls with the same value do nothing.
            if (!newTopic.equals(userTopic)) {
                try {
                    Log.i("MqttManager", "unsubscribe mUserTopic : " + userTopic);
                    mqttClient.unsubscribe(userTopic);
                    Log.i("MqttManager", "subscribe mUserTopic : " + newTopic);
                    mqttClient.subscribe(newTopic, 1);
                } catch (MqttException e) {
                    Log.e("MqttManager", "unsubscribe mUserTopic failed");
                    e.printStackTrace();
                }
            }
            userTopic = newTopic;
        }
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void initMqtt(Context context) {
        // 创建连接参数================
        connectOptions = new MqttConnectOptions();
        // Not a clean session, so the broker keeps this client id's subscriptions and queued QoS 1
        // messages across reconnects.
        connectOptions.setCleanSession(false);
        // Paho takes both values in seconds: 10 s to establish the connection and 20 s between
        // keep-alive pings.
        connectOptions.setConnectionTimeout(10);
        connectOptions.setKeepAliveInterval(20);
        TrustManager[] trustManagers = {new CustomTrustManager()};

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sc.init(null, trustManagers, null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Every connection opens its socket through this context, so the TLS handshake checks the
        // server with the trust managers given above.
        SSLSocketFactory ssf = sc.getSocketFactory();
        connectOptions.setSocketFactory(ssf);
        // A new random 32-character hex id each call, made from a UUID with its dashes removed.
        String clientId = UUID.randomUUID().toString().replaceAll("-", "");
        Log.i("MqttManager", "clientId is " + clientId);
        // Only the first call creates the client; later calls replace connectOptions but keep the
        // existing client and its callback, so the id logged above is not used.
        if (mqttClient == null) {
            mqttClient = new MqttAndroidClient(context, MqttConstants.IOT_HUB_ADDR, clientId);
            mqttClient.setCallback(mqttCallback);
        }
    }

    public boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    /**
     * 发消息
     *
     * @param topic
     * @param message
     */
    public void publishMessage(String topic, String message) {
        try {
            MqttMessage msg = new MqttMessage();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            msg.setPayload(message.getBytes());
            Log.d("MqttManager", "publishMessage topic = " + topic + " , message = " + msg);
            // With no client the message is dropped silently; this sets neither QoS nor retain, so
            // the Paho defaults apply.
            if (mqttClient != null) {
                mqttClient.publish(topic, msg);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发保留消息
     *
     * @param topic
     * @param message
     */
    public void publishRetainMessage(String topic, String message) {
        try {
            MqttMessage msg = new MqttMessage();
            msg.setPayload(message.getBytes());
            // Retained at QoS 1, so the broker stores it as the topic's last message and delivers
            // it to anyone who subscribes later.
            msg.setQos(1);
            msg.setRetained(true);
            Log.d("MqttManager", "publishRetainMessage topic = " + topic + " , message = " + msg);
            if (mqttClient != null) {
                mqttClient.publish(topic, msg);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is ignored and nothing stops duplicates; each register needs its own unregister.
     */
    public void registerBatchListener(MqttBatchListener listener) {
        if (listener != null) {
            batchListeners.add(listener);
        }
    }

    public void registerChatListener(ChatMqttListener chatMqttListener) {
        if (chatMqttListener != null) {
            chatListeners.add(chatMqttListener);
        }
    }

    public void registerListener(MqttListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void registerMiguListener(MiguMqttListener listener) {
        if (listener != null) {
            miguListeners.add(listener);
        }
    }

    public void registerSmListener(SmMqttListener listener){
        if(listener != null){
            smListeners.add(listener);
        }
    }

    public void subscribeEndToEndTopic(String newTopic) {
        Log.i("MqttManager", "subscribeEndToEndTopic " + newTopic);
        if (mqttClient == null || !mqttClient.isConnected()) {
            endToEndTopic = newTopic;
            connect();
        } else {
            if (!newTopic.equals(endToEndTopic)) {
                try {
                    Log.i("MqttManager", "unsubscribe mEndToEndTopic : " + endToEndTopic);
                    mqttClient.unsubscribe(endToEndTopic);
                    Log.i("MqttManager", "subscribe mEndToEndTopic : " + newTopic);
                    mqttClient.subscribe(newTopic, 1);
                } catch (MqttException e) {
                    Log.e("MqttManager", "unsubscribe mEndToEndTopic failed");
                    e.printStackTrace();
                }
            }
            endToEndTopic = newTopic;
        }
    }

    /**
     * remove takes out one occurrence, so a listener registered twice needs two calls.
     */
    public void unRegisterBatchListener(MqttBatchListener listener) {
        if (listener != null) {
            batchListeners.remove(listener);
        }
    }

    public void unRegisterChatListener(ChatMqttListener chatMqttListener) {
        if (chatMqttListener != null) {
            chatListeners.remove(chatMqttListener);
        }
    }

    public void unRegisterListener(MqttListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void unRegisterMiguListener(MiguMqttListener listener) {
        if (listener != null) {
            miguListeners.remove(listener);
        }
    }

    public void unRegisterSmListener(SmMqttListener listener){
        if(listener != null){
            smListeners.remove(listener);
        }
    }

    /**
     * 解绑主题
     *
     * @param receiveTopic
     */
    public void unSubscribe(final String receiveTopic) {
        Log.i("MqttManager", "解绑主题" + receiveTopic);
        try {
            // Only works while connected, and the saved topic fields are not cleared, so a topic
            // that is still saved comes back on the next reconnect.
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.unsubscribe(receiveTopic);
            } else {
                Log.i("MqttManager", "mMqttAndroidClient is null or mMqttAndroidClient is not connected");
            }
        } catch (MqttException e) {
            Log.i("MqttManager", "解绑主题异常");
            e.printStackTrace();
        }
    }

    /**
     * 解绑userTopic
     */
    public void unSubscribeUserTopic(){
        // Nothing saved means nothing to do.
        if(TextUtils.isEmpty(userTopic)){
            return;
        }
        Log.i("MqttManager", "unSubscribeUserTopic" + userTopic);
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.unsubscribe(userTopic);
            } else {
                Log.i("MqttManager", "mMqttAndroidClient is null or mMqttAndroidClient is not connected");
            }
        }catch (MqttException e){
            Log.i("MqttManager", "unSubscribeUserTopic exception");
            e.printStackTrace();
        }
        // Cleared even when not connected, so a later reconnect no longer subscribes the user
        // topic.
        userTopic = "";
    }

    /**
     * 向设备发送解绑retain消息
     * @param sn
     */
    public void unbind(final String sn){
        // Posted to the Handler's thread, so the publish runs later and this method returns at
        // once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("MqttManager", "unbind: app主动解绑，需要发送retain消息给设备端");
                MqttMessage mqttMessage = new MqttMessage();
                MqttBean<String> mqttBean = new MqttBean<>();
                // The payload is an MqttBean whose only field set is its action, "unbind",
                // serialized by Gson.
                mqttBean.setAction("unbind");
                mqttMessage.setPayload(new Gson().toJson(mqttBean).getBytes());
                mqttMessage.setQos(1);
                // Retained at QoS 1 on the topic named by sn, so the device gets it even if it
                // subscribes after the app publishes.
                mqttMessage.setRetained(true);

                try {
                    mqttClient.publish(sn, mqttMessage);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
