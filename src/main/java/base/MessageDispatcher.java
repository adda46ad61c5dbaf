/*
 * A single Channel, created when the class loads, carries messages to at most one Receiver.
 * setReceiver replaces any earlier receiver, and send calls the receiver on the sender's own
 * thread.
 */
package base;

/**
 * Hands each IoT message to the receiver that the app sets on the channel.
 */
public class MessageDispatcher {
    private static final MessageDispatcher instance = new MessageDispatcher();
    private final Channel channel = new Channel();

    public static MessageDispatcher getInstance() {
        return instance;
    }

    public Channel getChannel() {
        return channel;
    }

    public interface Receiver {
        void onMessage(String message);
    }

    public static class Channel {
        private volatile Receiver receiver;

        public void setReceiver(Receiver receiver) {
            this.receiver = receiver;
        }

        public void send(String message) {
            // Read once into a local, so a receiver cleared in the meantime cannot become null
            // between the check and the call; when no receiver is set, the message is dropped.
            Receiver current = receiver;
            if (current != null) current.onMessage(message);
        }
    }
}
