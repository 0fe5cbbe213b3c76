package obd.link;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * This class does everything that has to do with the connection: connecting,
 * connection thread, receiving and sending data.
 *
 */

public final class ConnectionManager {
    /**
     * Connections
     */
    public Connection connection;

    /**
     * Current connection type
     */
    public int connectionType;

    /**
     * The context is an instance of the application that created this class
     */
    public final Context context;

    /**
     * Handler is a message queue used to transfer information and actions
     * between the different components of the app
     */
    public Handler handler;

    /**
     * Whether Bluetooth was enabled when this manager was created, and a flag
     * checked before the stream of a replaced connection is closed
     */
    public final boolean bluetoothEnabled;
    public boolean reconnectEnabled;

    /**
     * Current state (connected, connecting, disconnected)
     */
    public int state;

    /**
     * connectTo(...) parameters
     */
    public String deviceAddress;
    public int retryCount;
    public int maxRetries;

    /**
     * Creates an instance of the connection manager. If an application wants to
     * use an OBD connection, it has to instantiate this class and provide the
     * necessary arguments.
     * 
     * @param context The application's context.
     * @param handler The handler is a message queue driver that is used by the
     *                 application to feed data into the UI thread and read data.
     */
    public ConnectionManager(Context context, Handler handler) {
        // Initialize
        this.context = context;
        this.handler = handler;
        this.connectionType = Connection.TYPE_OTHER;
        this.connection = new Connection(context, this);

        // Is bluetooth supported? Does the device have any bluetooth adapter?
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as disabled; this value is fixed for the
        // lifetime of the manager.
        this.bluetoothEnabled = (adapter != null) ? adapter.isEnabled() : false;

        // Set default states
        this.reconnectEnabled = true;
        this.state = Connection.STATE_NONE;

        // retryCount starts at 0, so a new manager allows three retries before a failure reaches
        // the UI.
        this.maxRetries = 3;
    }

    /**
     * Switches to the given connection type.
     *
     * @param type the connection type.
     * @return 0 on success, 2 if no matching device or adapter is available
     */
    public final int connect(int type) {
        // Disconnect from any active connections
        if (connectionType != Connection.TYPE_OTHER) {
            // Pushing retryCount past maxRetries before disconnecting makes the STATE_NONE that
            // disconnect() reports skip the retry path in setState, so a deliberate switch never
            // reconnects the old link.
            retryCount = maxRetries + 1;
            connection.disconnect();
        }

        // Action to take when the BT connection closes
        if (connectionType == Connection.TYPE_BLUETOOTH && type != Connection.TYPE_BLUETOOTH && reconnectEnabled && !bluetoothEnabled) {
            // Runs on the old connection object before it is replaced below, and only when leaving
            // Bluetooth while Bluetooth was off at construction and reconnect is enabled.
            connection.onStreamClosed();
        }

        // Create the connection according to the connection type
        switch (type) {
            case Connection.TYPE_USB:
                connection = new UsbConnection(context, this);
                // An empty device list makes this return 2 and leaves connectionType unchanged,
                // even though connection already points at the new UsbConnection.
                if (connection.listDevices().isEmpty()) {
                    return 2;
                }
                break;
            case Connection.TYPE_WIFI:
                connection = new WifiConnection(context, this);
                break;
            case Connection.TYPE_BLUETOOTH:
                connection = new BluetoothSerialService(context, this);
                boolean hasBluetooth = ((BluetoothSerialService) connection).adapter != null;
                if (!hasBluetooth) {
                    // With no adapter the type falls back to TYPE_OTHER, so the next connect()
                    // will not try to disconnect this connection.
                    connectionType = Connection.TYPE_OTHER;
                    return 2;
                } else if (!connection.isReady()) {
                    connection.prepare();
                    // Polls up to 10 times at 200 ms, about 2 seconds in all, blocking the caller;
                    // if the socket is still not ready, the type is set anyway.
                    int tried = 10;
                    while (!connection.isReady() && tried-- > 0)
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                }
                break;
            default:
                // An unknown type returns 0 like success but records no type, and connection keeps
                // the object made above.
                connectionType = Connection.TYPE_OTHER;
                return 0;
        }

        connectionType = type;
        return 0;
    }

    /**
     * Updates the current connection state according to some events such as
     * connection lost, connection failed, started connecting, and connected.
     * A failed connection attempt is retried up to maxRetries times.
     * 
     * @param state the current connection state
     */
    public final void setState(int state) {
        // Without a handler the state field is never updated either, so later transitions compare
        // against a stale value.
        if (handler == null) return;
        if (this.state == state) return;
        // Only a drop from CONNECTING to NONE counts as a failed attempt; a drop from CONNECTED is
        // reported at once without a retry.
        if (this.state == Connection.STATE_CONNECTING && state == Connection.STATE_NONE) {
            // Post-increment: with maxRetries 3, attempts made at retryCount 0, 1 and 2 are
            // retried, and the fourth failure is reported.
            if (retryCount++ < maxRetries) {
                // The state is stored before connectTo so that a CONNECTING reported by the retry
                // is not swallowed by the equality check above.
                this.state = state;
                String address = deviceAddress;
                if (connectionType != Connection.TYPE_BLUETOOTH && reconnectEnabled && !bluetoothEnabled) {
                    connection.onStreamClosed();
                }
                connection.connectTo(address);
                return;
            }
        }
        this.state = state;
        // arg2 packs both counters; with maxRetries 3 and retryCount 2 it is 3 * 256 + 2 = 770,
        // decoded as arg2 / 256 and arg2 % 256 while retryCount stays below 256.
        handler.obtainMessage(1, state, maxRetries * 256 + retryCount).sendToTarget();
    }

    /**
     * Sends a notification code to the UI.
     *
     * @param state the notification code to report to the UI
     */
    public final void sendNotify(int state) {
        if (handler == null) return;
        Message message = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putInt("notify", state);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Sends the new status (read line) to the UI.
     *
     * @param status the status to be displayed in the UI
     */
    public final void sendStatus(String status) {
        if (handler == null) return;
        handler.obtainMessage(2, status).sendToTarget();
    }

    /**
     * Sends the device name to be displayed in the UI.
     *
     * @param name the device name
     */
    public final void sendDeviceName(String name) {
        if (handler == null) return;
        Message message = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", name);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Sends the written data to the UI.
     *
     * @param status the text to be displayed in the UI
     */
    public final void sendError(String status) {
        if (handler == null) return;
        handler.obtainMessage(3, status).sendToTarget();
    }
}
