package app.iot;

// -- Subscribe Callback Adapter --

public class SubscribeCallbackAdapter implements sb.a_2 {
    /**
     * Results go to the listener of this client, read when each callback fires.
     */
    public final IotMqttClient client;

    public SubscribeCallbackAdapter(IotMqttClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(sb.e_2 token, Throwable throwable) {
        client.listener.onSubscribeFailure(token, throwable);
    }

    @Override
    public void onSuccess(sb.e_2 token) {
        client.listener.onSubscribeSuccess(token);
    }
}
