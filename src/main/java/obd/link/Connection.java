package obd.link;

import android.content.Context;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.ArrayList;

/**
 * This class is an abstraction for connection types. Since both Wi-Fi and
 * Bluetooth are used in the same way in this app, they need to be dropped into
 * the same interface.
 */

public class Connection {
    public static final class DeviceInfo {
        public String name;
        public String address;
        public int vendorId;
        public int productId;

        /**
         * Class for holding device information to transfer
         * @param name name displayed to user
         * @param address bluetooth MAC address or IP address with port
         * @param vendorId USB vendorId or 0
         * @param productId USB productId or 0
         */
        public DeviceInfo(String name, String address, int vendorId, int productId) {
            this.name = name;
            this.address = address;
            this.vendorId = vendorId;
            this.productId = productId;
        }

        @Override
        public final boolean equals(Object object) {
            // Equality uses the address only, so two entries with the same address but different
            // names compare equal; hashCode is not overridden, so hash-based collections may still
            // keep both.
            return object instanceof DeviceInfo && address.equals(((DeviceInfo)object).address);
        }
    }

    /**
     * Reference to Bluetooth
     */
    public static final int TYPE_BLUETOOTH = 1;

    /**
     * Reference to Wi-Fi
     */
    public static final int TYPE_WIFI = 2;

    /**
     * Reference to USB
     */
    public static final int TYPE_USB = 3;

    /**
     * No connection type
     */
    public static final int TYPE_OTHER = 0;

    /**
     * These constants are indicators of status used by
     * this object
     */
    protected static final int STATE_NONE = 0;
    protected static final int STATE_CONNECTING = 2;
    protected static final int STATE_CONNECTED = 3;
    /**
     * Reported when the USB device cannot be opened, distinct from a plain failure so the UI can
     * handle it separately.
     */
    protected static final int STATE_USBACCESS = 5;

    /**
     * Current state
     */
    public int state;

    /**
     * Context
     */
    public final Context context;

    /**
     * Connection manager
     */
    public ConnectionManager manager;

    /**
     * Basic connection constructor.
     *
     * @param context Context from the connection manager.
     * @param manager Connection manager.
     */
    public Connection(Context context, ConnectionManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Connect to a device.
     * @param deviceAddress the address of the device to connect.
     */
    public synchronized void connectTo(String deviceAddress) {
    }

    /**
     * Called when the stream of a replaced connection is closed; does nothing by default.
     */
    public void onStreamClosed() {
    }

    /**
     * Prepare the Bluetooth socket
     */
    public void prepare() {}

    /**
     * Read and clear the incoming buffer.
     *
     * @return the buffer's contents or empty string
     */
    public String readBuffer() {
        return "";
    }

    /**
     * Get all of the devices supported by this connection
     */
    public ArrayList<DeviceInfo> listDevices() {
        return new ArrayList<>();
    }

    /**
     * Get access to the USB driver
     */
    public UsbSerialDriver getDriver() {
        return null;
    }

    /**
     * Determine if the socket its ready
     *
     * @return Status of the connection prototype
     */
    public boolean isReady() {
        // Only Wi-Fi is ready by default; other subclasses must override this, and
        // ConnectionManager polls it for Bluetooth.
        return (this instanceof WifiConnection);
    }

    /**
     * Do nothing if not connected.
     */
    public synchronized void disconnect() {
    }

    /**
     * Write a request to the stream.
     * @param data the bytes to write
     */
    public void write(byte[] data) {
    }
}
