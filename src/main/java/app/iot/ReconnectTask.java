/*
 * A Runnable that, each time it runs, passes the manager and the manager's iotRetryDelay, read at
 * that moment, to IotConnectionManager.scheduleIotReconnect.
 */
package app.iot;

/**
 * Schedules the next IoT connect attempt after the manager's current back-off delay.
 */
public class ReconnectTask implements Runnable {
    public final IotConnectionManager manager;

    public ReconnectTask(IotConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        IotConnectionManager.scheduleIotReconnect(manager, manager.iotRetryDelay);
    }
}
