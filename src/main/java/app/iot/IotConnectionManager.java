/*
 * Keeps one shared manager for two MQTT connections: an IoT client over ssl and an AWS client.
 * Each connection has its own connected and connecting flags, retry counter, growing delay and
 * Handler that runs its connect Runnable. A rebuild creates a client, resets its backoff and
 * queues the connect task. That task counts the attempt and calls connect with the matching
 * listener. The listener's success handler subscribes and clears the backoff, while its failure
 * and connection-loss handlers schedule a delayed retry, request a new token or stop. Payloads
 * from both listeners pass through onIotMessage, which drops stale ones and forwards the rest to
 * the MessageDispatcher channel.
 */
package app.iot;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import base.AppSessionManager;
import base.LogUtil;
import base.MessageDispatcher;

import model.IotConfig;
import model.UserProfile;

import callback.StatusListener;

import json.JsonMap;

import util.Logger;
import util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Iot连接Manager
 */
public class IotConnectionManager {
    private final static String TAG = "tag";
    public static IotConnectionManager instance;

    // 重连状态跟踪
    public boolean iotConnected = false;
    /**
     * A connecting flag is set just before a connect task is posted; while either the connecting
     * or the connected flag is true, the matching schedule method returns without queuing
     * anything.
     */
    public boolean iotConnecting = false;
    public boolean awsConnected = false;
    public boolean awsConnecting = false;
    /**
     * True between a (32111) failure and the delayed IoT rebuild; while it is set, the IoT
     * onConnectFailure returns at once, so that path raises no status callback and no retry.
     */
    public boolean tokenRefreshing = false;

    // 重连参数
    public int iotRetryCount = 0;
    /**
     * Each run of a connect task adds one; the count is compared with the max before a retry is
     * scheduled and is zeroed by resetRetryState.
     */
    public int awsRetryCount = 0;
    /**
     * Seconds before the next retry; each connect task run raises it by one until it reaches 60,
     * so after the first attempt 3 becomes 4 and retries then wait 4, 5, 6 … up to 60 seconds.
     */
    public int iotRetryDelay = 3;
    public int awsRetryDelay = 3;
    /**
     * With Integer.MAX_VALUE as the max, the count check only stops retrying after that many
     * attempts.
     */
    public int iotMaxRetries = Integer.MAX_VALUE;
    public int awsMaxRetries = Integer.MAX_VALUE;

    /**
     * Set when a 104 message is handled; while true, the schedule methods, the failure handler and
     * both loss handlers stop early, and onIotMessage forwards nothing. Both rebuilds and every
     * successful connect clear it.
     */
    public boolean loggedOutElsewhere = false;

    /**
     * The callback handles no messages and returns false, so this Handler only runs posted
     * Runnables such as iotConnectTask; removeCallbacksAndMessages(null) on it cancels every
     * pending retry.
     */
    public Handler iotHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    /**
     * Same role as iotHandler, for awsConnectTask.
     */
    public Handler awsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    /**
     * Creates the single instance lazily while holding the class lock, so concurrent first calls
     * get the same object.
     */
    public static IotConnectionManager getInstance() {
        synchronized (IotConnectionManager.class) {
            if (instance == null) {
                instance = new IotConnectionManager();
            }
            return instance;
        }
    }

    /**
     * Iot重连处理
     */
    public static void scheduleIotReconnect(IotConnectionManager manager, int delay) {
        // Returns without queuing anything when an attempt is pending, a connection is up or the
        // session was taken over elsewhere.
        if (manager.iotConnecting || manager.iotConnected || manager.loggedOutElsewhere) return;
        // Needs an existing client; after a (32111) failure iotClient is null, so nothing is
        // scheduled until a rebuild.
        if (manager.iotClient != null && !manager.iotClient.isConnected()) {
            if (manager.iotRetryCount >= manager.iotMaxRetries) return;
            // Clearing pending callbacks and then setting iotConnecting keeps one connect task
            // queued, and a second call during the wait returns at the first check. The delay is
            // in seconds, so a delay of 5 posts the task 5,000 ms later.
            manager.iotHandler.removeCallbacksAndMessages(null);
            manager.iotConnecting = true;

            Logger.log(TAG, "mqttIot服务--reConnectIot");
            manager.iotHandler.postDelayed(manager.iotConnectTask, delay * 1000);
        }
    }

    /**
     * 检测token是否过期
     */
    public static boolean isTokenExpired(IotConnectionManager manager) {

        // No profile, or a timestamp that is null, empty or "0", counts as not expired.
        UserProfile userProfile = AppSessionManager.getInstance().getUserProfile();
        if (userProfile == null) return false;
        String tokenTime = userProfile.getTokenTimestamp();
        if (tokenTime == null || tokenTime.equals("") || tokenTime.equals("0"))
            return false;
        long loginTime = Long.valueOf(tokenTime);
        // The timestamp is in epoch milliseconds. Six days is 6 × 24 × 60 × 60 × 1000 =
        // 518,400,000 ms, and because the comparison is >=, a token stamped exactly that long ago
        // already counts as expired.
        if ((System.currentTimeMillis() - loginTime) >= 6L * 24 * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * AWS重连处理
     */
    public static void scheduleAwsReconnect(IotConnectionManager manager, int delay) {
        // Same gating as the IoT path, but using the AWS flags, counter and Handler.
        if (manager.awsConnecting || manager.awsConnected || manager.loggedOutElsewhere) return;
        if (manager.awsClient != null && !manager.awsClient.isConnected()) {
            if (manager.awsRetryCount >= manager.awsMaxRetries) return;
            manager.awsHandler.removeCallbacksAndMessages(null);
            manager.awsConnecting = true;

            Logger.log(TAG, "AWSmqttIot服务--reConnectIot");
            manager.awsHandler.postDelayed(manager.awsConnectTask, delay * 1000);
        }
    }

    /**
     * 重置状态
     */
    public final void resetRetryState(int type) {
        // Type 2 resets the AWS backoff; any other value, including 1, resets the IoT backoff to
        // count 0 and delay 3.
        if (type == 2) {
            awsRetryCount = 0;
            awsRetryDelay = 3;
            awsMaxRetries = Integer.MAX_VALUE;
        } else {
            iotRetryCount = 0;
            iotRetryDelay = 3;
            iotMaxRetries = Integer.MAX_VALUE;
        }
    }

    // 创建Iot mqtt客户端
    public final void rebuildIotClient(UserProfile userProfile, IotConfig iotConfig, Application application) {
        // The listeners and connect tasks read config later, and the delayed (32111) rebuild
        // reuses application, so both are cached here before the client exists.
        this.application = application;
        this.config = iotConfig;

        int port;
        try {
            // A missing or non-numeric port falls back to 1883 instead of failing the rebuild.
            port = Integer.valueOf(iotConfig.getPort());
        } catch (Exception ex) {
            port = 1883;
        }


        IotMqttClient.Options options = new IotMqttClient.Options();
        // autoReconnect is off, so reconnection relies on the retry logic in this class;
        // cleanSession false asks the broker to keep the session between connects.
        options.cleanSession = false;
        options.clientId = iotConfig.getClientId();
        options.serverUri = "ssl://" + iotConfig.getIotHost() + ":" + port;
        options.keepAlive = 300;
        options.username = iotConfig.getUsername();
        options.password = iotConfig.getPassword();
        options.autoReconnect = false;
        options.connectTimeout = 20;

        options.networkType = NetworkUtil.getNetworkType(application);
        options.application = application;


        iotClient = new IotMqttClient(options);

        Logger.log(TAG, "mqttIot服务--重新创建mqttService"
                + "--" + "User: " + userProfile.getUserName()
                + "; Host: " + iotConfig.getIotHost() + "; Port: " + port + "; ClientId: " + iotConfig.getClientId());
        // A new client clears the 104 block, the wait after (32111) and the backoff, then its first
        // attempt is posted with no delay.
        loggedOutElsewhere = false;
        tokenRefreshing = false;
        resetRetryState(1);
        // Same steps as scheduleIotReconnect but without its flag and count checks, so a rebuild
        // starts connecting even if an earlier attempt was still marked as pending.
        if (iotClient != null && !iotClient.isConnected()) {
            iotHandler.removeCallbacksAndMessages(null);
            iotConnecting = true;
            Logger.log(TAG, "mqttIot服务--connectIot");
            iotHandler.postDelayed(iotConnectTask, 0);
        }
    }

    // 创建AWS mqtt客户端
    public final void rebuildAwsClient(UserProfile userProfile, IotConfig iotConfig, Application application) {
        this.application = application;
        this.config = iotConfig;

        AwsMqttClient.Options options = new AwsMqttClient.Options();
        options.cleanSession = false;
        // Appending the current time in milliseconds gives each rebuild a new client id.
        options.clientId = iotConfig.getProductKey() + "@@@" + System.currentTimeMillis();
        options.host = iotConfig.getAwsHost();
        options.accessKey = iotConfig.getAccessKey();
        options.secretKey = iotConfig.getSecretKey();
        options.sessionToken = iotConfig.getSessionToken();
        options.keepAliveSeconds = 15;
        options.autoReconnect = false;
        options.connectTimeout = 30;
        // The first AWS attempt is queued from this callback rather than directly by the rebuild,
        // so it starts only when the client invokes onConnect.
        options.connectCallback = new AwsMqttClient.ConnectCallback() {
            @Override
            public void onConnect() {
                if (awsClient != null && !awsClient.isConnected()) {
                    awsHandler.removeCallbacksAndMessages(null);
                    awsConnecting = true;
                    Logger.log(TAG, "mqttIot服务--AWS connectIot");
                    awsHandler.postDelayed(awsConnectTask, 0);
                }
            }
        };
        options.application = application;

        awsClient = new AwsMqttClient(options);

        // 构建AWS配置并初始化客户端
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("Version", "1.0");
            JSONObject identityManager = new JSONObject();
            identityManager.put("Default", new JSONObject());
            configJson.put("IdentityManager", identityManager);
            JSONObject cognitoDefault = new JSONObject();
            cognitoDefault.put("PoolId", awsClient.poolId);
            cognitoDefault.put("Region", awsClient.region);
            JSONObject cognitoIdentity = new JSONObject();
            cognitoIdentity.put("Default", cognitoDefault);
            JSONObject credentialsProvider = new JSONObject();
            credentialsProvider.put("CognitoIdentity", cognitoIdentity);
            configJson.put("CredentialsProvider", credentialsProvider);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        x1.a_2 awsConfiguration = new x1.a_2(configJson);
        // The configuration and an AwsClientInitCallback wrapping the new client are handed on
        // here; no other line of this method starts a connection.
        t1.a_2.o().u(AwsMqttClient.appContext, awsConfiguration, new AwsClientInitCallback(awsClient));

        Logger.log(TAG, "mqttIot服务--重新创建--AWS mqttService");
        loggedOutElsewhere = false;
        resetRetryState(2);
    }

    /**
     * Parses the payload, unwraps an outer "msg" object and forwards the result as a string to the
     * dispatcher channel.
     */
    public final void onIotMessage(String message) {
        try {
            JsonMap result = new JsonMap(message);// 消息时间戳小于登录时间戳时丢弃该消息
            if (result.has("msg"))
                result = result.getObject("msg");// 去除外层包裹
            UserProfile userProfile = AppSessionManager.getInstance().getUserProfile();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);// 精确到毫秒
            // A missing "t" reads as 0, so a message without it is dropped whenever a token
            // timestamp is stored. For example, with a timestamp of 1000, t = 999 is dropped and t
            // = 1000 passes. With no profile or an empty timestamp, every message passes.
            long time = result.optLong("t", 0L);
            if (userProfile == null || TextUtils.isEmpty(userProfile.getTokenTimestamp()) || time >= Long.valueOf(userProfile.getTokenTimestamp())) {
                // The 104 message itself is still forwarded, because the flag is set only after
                // this check; later messages are dropped until the flag is cleared.
                if (!loggedOutElsewhere) {
                    if (result.optString("msgid").equals("104")) {// 104表示异地登录，接收到104后不允许再重连
                        Logger.log(TAG, "mqttIot服务--异地登录104");
                        loggedOutElsewhere = true;
                        // Before forwarding, the 104 payload gets its own "t" formatted to
                        // milliseconds, an invalidtype naming MQTT as the source, and an empty
                        // url.
                        String invalidtime = format.format(time);
                        result.put("invalidtype", "MQTT返回");
                        result.put("invalidtime", invalidtime);
                        result.put("url", "");
                    }
                    MessageDispatcher.getInstance().getChannel().send(result.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public Application application;
    public StatusListener statusListener;
    public IotMqttClient iotClient;
    public AwsMqttClient awsClient;
    public IotConfig config;// 连接参数缓存


    /**
     * Passed to connect by iotConnectTask; it handles the IoT client's events.
     */
    public ConnectionListener iotCallback = new ConnectionListener() {
        @Override
        public void onSubscribeFailure(IMqttToken token, Throwable error) {
            Logger.log(TAG, "mqttIot服务--订阅失败：" + config.getSubscribeTopic());
        }

        @Override
        public void onSubscribeSuccess(IMqttToken token) {
            Logger.log(TAG, "mqttIot服务--订阅成功：" + config.getSubscribeTopic());
        }

        @Override
        public void onMessage(String topic, String message, int qos) {
            LogUtil.log("mqttIot服务--消息：", message, TAG);
            onIotMessage(message);
        }

        @Override
        public void onConnectSuccess(IMqttToken token) {
            // Every status call passes type 1 for IoT and 2 for AWS.
            if (statusListener != null) {
                String object = token != null ? token.toString() : "";
                statusListener.onConnected(object, 1);
            }
            if (token != null) {
                Logger.log(TAG, "mqttIot服务--连接成功：" + token.toString());
            } else {
                Logger.log(TAG, "mqttIot服务--连接成功：");
            }
            // A success clears the retry state, the token-refresh wait and the 104 block. It also
            // cancels any queued retry so that a late task cannot start another connect.
            iotConnected = true;
            iotConnecting = false;
            tokenRefreshing = false;
            loggedOutElsewhere = false;
            resetRetryState(1);
            iotHandler.removeCallbacksAndMessages(null);// 清除所有的重连尝试
            if (iotClient != null) {
                String topic = config.getSubscribeTopic();
                // Subscribes to the single configured topic at QoS 2. A thrown exception is only
                // logged, and the asynchronous outcome goes through SubscribeCallbackAdapter.
                int[] qos = {2};
                String[] topics = {topic};
                IotMqttClient client = iotClient;
                try {
                    client.mqttClient.subscribe(topics, qos, null, new SubscribeCallbackAdapter(client));
                } catch (Exception e) {
                    Log.e("PPMqttService", e.toString());
                }
            }
        }

        @Override
        public void onConnectFailure(IMqttToken token, Throwable error) {
            // reconnect
            if (tokenRefreshing) return;
            if (statusListener != null) {
                String msg = "";
                String object = token != null ? token.toString() : "";
                if (error != null) {
                    msg = "1.toString: " + error.toString() + "; 2.Message: " + error.getMessage()
                            + "; 3.LocalizedMessage: " + error.getLocalizedMessage();
                }
                statusListener.onError(object, msg, 1);
            }
            String tokenString = token != null ? token.toString() : "";
            String errorString = error != null ? error.toString() : "";
            Logger.log(TAG, "mqttIot服务--连接失败：" + "object: " + tokenString + "; msg: " + errorString);
            // The flags are cleared before the 104 check so that a later rebuild or retry is not
            // blocked by a stale connecting state.
            iotConnected = false;
            iotConnecting = false;

            if (loggedOutElsewhere) return;

            // Error text containing "(4)" builds a message with msgid 104, stamped with the
            // current time, and passes it to onIotMessage instead of scheduling a retry.
            if (error != null && error.toString().contains("(4)")) {
                // 错误的用户名或密码--(4)
                JsonMap msg = new JsonMap();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                long time = System.currentTimeMillis();
                String invalidtime = format.format(time);
                msg.put("msgid", 104);
                msg.put("invalidtype", "错误的用户名或密码 (4)");
                msg.put("invalidtime", invalidtime);
                msg.put("t", time + "");
                Logger.log(TAG, "mqttIot服务--接口返回；错误的 (4)--异地登录104");
                IotConnectionManager.getInstance().onIotMessage(msg.toString());
            } else if (error != null && error.toString().contains("(32111)")) {
                tokenRefreshing = true;
                iotHandler.removeCallbacksAndMessages(null);// 清除所有的重连尝试
                iotClient = null;
                iotHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserProfile userProfile = AppSessionManager.getInstance().getUserProfile();
                        IotConfig config = AppSessionManager.getInstance().getIotConfig();
                        if (userProfile != null && config != null) {
                            rebuildIotClient(userProfile, config, application);
                        }
                    }
                }, 1 * 60 * 1000);
            } else {
                // Any other failure schedules the next attempt after iotRetryDelay seconds; that
                // delay already grew by one when the failed attempt ran.
                if (!iotConnected && !iotConnecting && iotRetryCount < iotMaxRetries)
                    scheduleIotReconnect(IotConnectionManager.this, iotRetryDelay);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        @Override
        public void connectionLost(Throwable cause) {
            if (statusListener != null) {
                String msg = "";
                if (cause != null) {
                    msg = "1.toString: " + cause.toString() + "; 2.Message: " + cause.getMessage()
                            + "; 3.LocalizedMessage: " + cause.getLocalizedMessage();
                }
                statusListener.onDisconnected(msg, 1);
            }
            if (cause == null) {
                Logger.log(TAG, "mqttIot服务--断开连接：arg0为空：");
            } else {
                Logger.log(TAG, "mqttIot服务--断开连接：" + cause.toString());
            }
            iotConnected = false;

            if (loggedOutElsewhere) return;

            // A token older than six days is refreshed first, and TokenRefreshCallback then
            // rebuilds or retries; otherwise a ReconnectTask is handed to the session manager.
            if (isTokenExpired(IotConnectionManager.this)) {
                Logger.log(TAG, "mqttIot服务--断开连接：超过5天，重新获取token重连");
                AppSessionManager.getInstance().requestToken(new TokenRefreshCallback(IotConnectionManager.this, 1));
            } else {
                if (!iotConnected && !iotConnecting && iotRetryCount < iotMaxRetries) {
                    AppSessionManager.getInstance().post(new ReconnectTask(IotConnectionManager.this));
                }
            }
        }
    };


    /**
     * Runs on iotHandler for each IoT attempt and does nothing once the client has been dropped.
     */
    public Runnable iotConnectTask = new Runnable() {
        @Override
        public void run() {
            if (iotClient == null) return;
            if (statusListener != null) {
                String clientId = "", password = "";
                if (config != null) {
                    clientId = config.getClientId();
                    password = config.getPassword();
                }
                statusListener.onConnecting(clientId, password, 1);
            }
            // The count is logged before the increment, so the first attempt logs 0.
            Logger.log(TAG, "mqttIot服务--开始连接：" + "第" + iotRetryCount + "次");
            iotRetryCount++;
            // The delay is raised before the outcome is known, so the next retry waits one second
            // longer, up to 60.
            if (iotRetryDelay < 60) iotRetryDelay++;
            try {
                iotClient.connect(iotCallback);
            } catch (Exception e) {
                // A synchronous exception is routed to onConnectFailure with a null token and
                // error. That call lands in the generic branch and schedules a normal retry.
                iotCallback.onConnectFailure(null, null);
            }
        }
    };


    /**
     * Same handlers for the AWS client, reporting status type 2.
     */
    private ConnectionListener awsCallback = new ConnectionListener() {
        @Override
        public void onSubscribeFailure(IMqttToken token, Throwable error) {
            Logger.log(TAG, "AWSmqttIot服务--订阅失败：" + config.getSubscribeTopic());
        }

        @Override
        public void onSubscribeSuccess(IMqttToken token) {
            Logger.log(TAG, "AWSmqttIot服务--订阅成功：" + config.getSubscribeTopic());
        }

        @Override
        public void onMessage(String topic, String message, int qos) {
            LogUtil.log("AWSmqttIot服务--消息：", message, TAG);
            onIotMessage(message);
        }

        @Override
        public void onConnectSuccess(IMqttToken token) {
            if (statusListener != null) {
                statusListener.onConnected("", 2);
            }
            Logger.log(TAG, "AWSmqttIot服务--连接成功：");
            awsConnected = true;
            awsConnecting = false;
            loggedOutElsewhere = false;
            resetRetryState(2);
            awsHandler.removeCallbacksAndMessages(null);// 清除所有的重连尝试
            // Subscribes to config.getTopic() at QoS1, a different config value from the subscribe
            // topic used by the IoT path.
            if (awsClient != null) awsClient.subscribe(config.getTopic(), e2.g_2.QOS1);
        }

        @Override
        public void onConnectFailure(IMqttToken token, Throwable error) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        @Override
        public void connectionLost(Throwable cause) {
            if (statusListener != null) {
                String msg = "";
                if (cause != null) {
                    msg = "1.toString: " + cause.toString() + "; 2.Message: " + cause.getMessage()
                            + "; 3.LocalizedMessage: " + cause.getLocalizedMessage();
                }
                statusListener.onDisconnected(msg, 2);
            }
            if (cause == null) {
                Logger.log(TAG, "AWSmqttIot服务--断开连接：arg0为空：");
            } else {
                Logger.log(TAG, "AWSmqttIot服务--断开连接：" + cause.toString());
            }
            awsConnected = false;
            // Both AWS flags are cleared here, so scheduleAwsReconnect below is not blocked by a
            // pending-attempt state.
            awsConnecting = false;
            if (loggedOutElsewhere) return;

            // Same six-day token check as the IoT handler, but a valid token leads directly to
            // scheduleAwsReconnect with the current AWS delay.
            if (isTokenExpired(IotConnectionManager.this)) {
                Logger.log(TAG, "AWSmqttIot服务--断开连接：超过5天，重新获取token重连");
                AppSessionManager.getInstance().requestToken(new TokenRefreshCallback(IotConnectionManager.this, 2));
            } else {
                if (!awsConnected && !awsConnecting && awsRetryCount < awsMaxRetries)
                    scheduleAwsReconnect(IotConnectionManager.this, awsRetryDelay);
            }
        }
    };

    /**
     * Mirrors iotConnectTask with the AWS counter, delay and listener, and runs on awsHandler.
     */
    public Runnable awsConnectTask = new Runnable() {
        @Override
        public void run() {
            if (awsClient == null) return;
            if (statusListener != null) {
                String clientId = "", password = "";
                if (config != null) {
                    clientId = config.getClientId();
                    password = config.getPassword();
                }
                statusListener.onConnecting(clientId, password, 2);
            }
            Logger.log(TAG, "AWSmqttIot服务--开始连接：" + "第" + awsRetryCount + "次");
            awsRetryCount++;
            if (awsRetryDelay < 60) awsRetryDelay++;
            awsClient.connect(awsCallback);
        }
    };

}
