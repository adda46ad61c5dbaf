/*
 * Continues connection handling after a token request made by a connection-loss handler. A failure
 * schedules a normal retry for the connection named by reconnectType. A success tears down both
 * clients, stores the new token with a fresh timestamp and rebuilds one client.
 */
package app.iot;

import base.AppSessionManager;
import base.LogUtil;

import model.IotConfig;
import model.UserProfile;

import callback.TokenCallback;

import json.JsonMap;

import util.Logger;

import org.json.JSONException;

/**
 * Token刷新回调实现
 */
public class TokenRefreshCallback implements TokenCallback {

    public final IotConnectionManager manager;
    public final int reconnectType; // 1=IoT, 2=AWS

    public TokenRefreshCallback(IotConnectionManager manager, int reconnectType) {
        this.manager = manager;
        this.reconnectType = reconnectType;
    }

    @Override
    public void onError(int code, String error) {
        Logger.log("tag", "mqttIot服务--刷新token失败-code: " + code + "; error: " + error);
        // Error code 1023 ends handling here, with no retry scheduled.
        if (code == 1023) return;
        // Only the connection type given at construction is retried, and the schedule methods
        // still apply their own flag and client checks.
        if (reconnectType == 2) {
            if (manager.awsRetryCount < manager.awsMaxRetries) {
                IotConnectionManager.scheduleAwsReconnect(manager, manager.awsRetryDelay);
            }
        } else {
            if (manager.iotRetryCount < manager.iotMaxRetries) {
                IotConnectionManager.scheduleIotReconnect(manager, manager.iotRetryDelay);
            }
        }
    }

    @Override
    public void onSuccess(String result) {
        LogUtil.log("mqttIot服务--刷新token成功: ", "", "tag");
        // Both Handlers are cleared and both clients are closed and set to null, whatever
        // reconnectType is, so no queued task can connect an old client.
        manager.iotHandler.removeCallbacksAndMessages(null);
        manager.awsHandler.removeCallbacksAndMessages(null);
        if (manager.iotClient != null) {
            manager.iotClient.disconnect();
            manager.iotClient.close();
            manager.iotClient = null;
        }
        if (manager.awsClient != null) {
            manager.awsClient.close();
            manager.awsClient = null;
        }
        try {
            JsonMap obj = new JsonMap(result);
            String token = obj.optString("iotToken");
            UserProfile userProfile = AppSessionManager.getInstance().getUserProfile();
            IotConfig config = AppSessionManager.getInstance().getIotConfig();
            // If the profile or config is missing, or the result is not valid JSON, both clients
            // stay null and nothing is rebuilt.
            if (userProfile != null && config != null) {
                config.setToken(token);
                // Stamping the current time keeps isTokenExpired false for the next six days and
                // makes onIotMessage drop messages stamped before this moment.
                long loginTime = System.currentTimeMillis();
                if (loginTime > 0) {
                    userProfile.setTokenTimestamp(loginTime + "");
                }
                AppSessionManager.getInstance().saveIotConfig(config);
                AppSessionManager.getInstance().saveUserProfile(userProfile);
                // The client to rebuild follows the profile's login type, with 2 meaning AWS and
                // anything else meaning IoT, not reconnectType.
                if (userProfile.getLoginType() == 2) {
                    manager.rebuildAwsClient(userProfile, config, manager.application);
                } else {
                    manager.rebuildIotClient(userProfile, config, manager.application);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
