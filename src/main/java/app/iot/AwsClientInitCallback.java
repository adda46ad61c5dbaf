/*
 * Reports the AWS mobile client's set-up result for one AwsMqttClient. A result is logged with its
 * user state, and the connect callback fires only if one was given in the options; an error is
 * only logged, so no connect follows.
 */
package app.iot;

import android.util.Log;

/**
 * The answer to the AWS mobile client's set-up: once it is ready, the client's connect callback
 * starts the first connect.
 */
public class AwsClientInitCallback implements t1.a_2.Callback {
    public final AwsMqttClient awsClient;

    public AwsClientInitCallback(AwsMqttClient awsClient) {
        this.awsClient = awsClient;
    }

    @Override
    public void onResult(String userState) {
        Log.i("tag", "AWSmqttIot服务--AWSMobileClient: " + userState);
        if (awsClient.options.connectCallback != null) awsClient.options.connectCallback.onConnect();
    }

    @Override
    public void onError(Exception e) {
        Log.e("tag", "AWSmqttIot服务--AWSMobileClient: " + e);
    }
}
