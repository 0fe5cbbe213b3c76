package obd.link;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import serial.SerialIoManager;

/**
 *
 * This class does all the work for setting up
 * and managing USB connections with other devices.
 */
@SuppressWarnings("unused")
public final class UsbConnection extends Connection implements SerialIoManager.Listener {

    /**
     * Connection to other devices
     */
    public UsbSerialPort port;

    public final UsbManager usbManager;
    public SerialIoManager ioManager;
    public UsbSerialDriver driver;

    public StringBuilder buffer;

    /**
     * Device database
     */
    public static final class KnownDevice {
        public int vendorId;
        public int productId;
        public String name;
        public KnownDevice(int vendorId, int productId, String name) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.name = name;
        }
    }
    public final KnownDevice[] knownDevices = new KnownDevice[] {
            new KnownDevice(0x0403, 0x6001, "FTDI FT232R"),
            new KnownDevice(0x0403, 0x6010, "FTDI FT2232H"),
            new KnownDevice(0x0403, 0x6011, "FTDI FT4232H"),
            new KnownDevice(0x0403, 0x6014, "FTDI FT232H"),
            new KnownDevice(0x0403, 0x6015, "FTDI FT231X(D)"),
            new KnownDevice(0x10C4, 0xEA60, "Silabs CP2102"),
            new KnownDevice(0x10C4, 0xEA70, "Silabs CP2105"),
            new KnownDevice(0x10C4, 0xEA71, "Silabs CP2108"),
            new KnownDevice(0x067B, 0x2303, "Profilic PL2303HX"),
            new KnownDevice(0x067B, 0x23A3, "Profilic PL2303GC"),
            new KnownDevice(0x067B, 0x23B3, "Profilic PL2303GB"),
            new KnownDevice(0x067B, 0x23C3, "Profilic PL2303GT"),
            new KnownDevice(0x067B, 0x23D3, "Profilic PL2303GL"),
            new KnownDevice(0x067B, 0x23E3, "Profilic PL2303GE"),
            new KnownDevice(0x067B, 0x23F3, "Profilic PL2303GS"),
            new KnownDevice(0x1A86, 0x5523, "Qinheng CH341A"),
            new KnownDevice(0x1A86, 0x7523, "Qinheng CH340")
    };

    /**
     * Constructor. Prepares a new UsbConnection session.
     *
     * @param context The UI Activity Context
     * @param manager Hosts the Handler
     */
    public UsbConnection(Context context, ConnectionManager manager) {
        super(context, manager);
        driver = null;
        buffer = new StringBuilder();
        updateState(STATE_NONE);

        // The USB service is looked up after updateState, so usbManager is still null while
        // setState runs from the constructor.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Update state according to the status information received.
     * @param st state of the connection
     */
    public final synchronized void updateState(int st) {
        state = st;
        manager.setState(st);
    }

    @Override
    public final synchronized String readBuffer() {
        if(state != STATE_CONNECTED)
            return "";

        String readMessage = buffer.toString();
        buffer.setLength(0);
        return readMessage;
    }

    @Override
    public final boolean isReady() {
        // USB needs no preparation step, so it is always reported as ready.
        return true;
    }

    /**
     * Decodes the vendor and product IDs and the baud rate from the connection string
     * @param address "vendor;product;baudrate"
     */
    @Override
    public final synchronized void connectTo(String address) {

        // With no USB serial driver present the attempt fails, as when no device matches below.
        if(!hasDrivers()) {
            updateState(STATE_CONNECTING);
            updateState(STATE_NONE);
            return;
        }

        // Parse the address
        String[] addressStrings = address.split(";");
        // The fields must be decimal integers "vendor;product;baudrate"; the "%d:%d" addresses
        // from listDevices use ':' and would fail to parse here.
        int vendor = Integer.parseInt(addressStrings[0]);
        int product = Integer.parseInt(addressStrings[1]);
        int baudrate = Integer.parseInt(addressStrings[2]);

        // Stop thread if it exists
        if (ioManager != null) {
            synchronized (ioManager) {
                // States 2 and 3 belong to SerialIoManager; the running reader is asked to stop by
                // setting 3 under its own lock.
                if (ioManager.state == 2) {
                    Log.i(SerialIoManager.TAG, "Stop requested");
                    ioManager.state = 3;
                }
            }
            ioManager = null;
        }

        // A port left open by an earlier attempt is closed, so it is neither leaked nor reused.
        try {
            if (port != null) port.close();
        } catch (final IOException ignored) {}
        port = null;

        // Add the drivers to the USB prober
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        java.util.List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);

        // Loop through all drivers
        for (final UsbSerialDriver curDriver : availableDrivers) {

            // Verify that both the vendor and product IDs match
            int curVendor = curDriver.getDevice().getVendorId();
            int curProduct = curDriver.getDevice().getProductId();
            if(curVendor != vendor || curProduct != product)
                continue;

            driver = curDriver;

            // Connect to the device
            UsbDeviceConnection curConn = usbManager.openDevice(curDriver.getDevice());
            if (curConn == null) {
                updateState(STATE_USBACCESS);
                return;
            } else {
                updateState(STATE_CONNECTING);
                java.util.List<UsbSerialPort> portList = curDriver.getPorts();
                // Only the first port of a multi-port adapter is used.
                port = portList.get(0);
                try {
                    port.open(curConn);
                    // The serial line is set to 8 data bits, 1 stop bit and no parity at the
                    // requested baud rate.
                    port.setParameters(baudrate, 8, 1, UsbSerialPort.PARITY_NONE);
                } catch (IOException e) {
                    // Closing the device connection also frees the interface the port claimed.
                    curConn.close();
                    updateState(STATE_NONE);
                    return;
                }
            }
            // Only the first device matching both IDs is opened.
            break;
        }

        // No device matches both IDs, e.g. it was unplugged: the attempt fails like one whose port
        // does not open.
        if (port == null) {
            updateState(STATE_CONNECTING);
            updateState(STATE_NONE);
            return;
        }

        // Create I/O manager object; the executor's thread ends when the reader stops.
        ioManager = new SerialIoManager(port, this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(ioManager);
        executor.shutdown();

        // Get adapter name
        manager.sendDeviceName(describeDevice(vendor, product,true));
        updateState(STATE_CONNECTED);
    }

    @Override
    public final ArrayList<DeviceInfo> listDevices() {
        ArrayList<DeviceInfo> deviceList = new ArrayList<>();

        // Add the drivers to the USB prober
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        java.util.List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);

        for (final UsbSerialDriver curDriver : availableDrivers) {
            int curVendor = curDriver.getDevice().getVendorId();
            int curProduct = curDriver.getDevice().getProductId();
            String leadname = describeDevice(curVendor, curProduct, false);
            // The address format is "vendor:product" in decimal, e.g. 1027:24577 for
            // 0x0403:0x6001.
            String address = String.format(Locale.getDefault(), "%d:%d", curVendor, curProduct);
            DeviceInfo info = new DeviceInfo(leadname, address, curVendor, curProduct);
            deviceList.add(info);
        }

        return deviceList;
    }

    /**
     * Stop all threads
     */
    @Override
    public final void disconnect() {
        // This method is not synchronized, unlike connectTo, so its stop request may overlap a
        // concurrent connectTo.
        if (ioManager != null) {
            synchronized (ioManager) {
                if (ioManager.state == 2) {
                    Log.i(SerialIoManager.TAG, "Stop requested");
                    ioManager.state = 3;
                }
            }
        }
        ioManager = null;

        try {
            if (port != null) port.close();
        } catch (final IOException ignored) {}
        port = null;

        updateState(STATE_NONE);
    }

    @Override
    public final UsbSerialDriver getDriver() {
        return driver;
    }

    @Override
    public final void write(byte[] out) {
        // Prevent null exception error
        if(port == null) return;

        // Attempt to write to the connected port
        try {
            // A timeout of 0 is passed to the port write.
            port.write(out,0);
            manager.sendError(Arrays.toString(out));
        } catch (IOException e) {
            // A failed write, e.g. from an unplugged device, ends the link as a lost connection.
            updateState(STATE_NONE);
            manager.sendNotify(3);
        }
    }

    /**
     * Get device name from a device database
     *
     * @param vendorId vendor ID
     * @param productId product ID
     * @param isConnected whether to build a name for an unknown device
     * @return device model
     */
    public final String describeDevice(int vendorId, int productId, boolean isConnected) {

        for(KnownDevice curDevice : knownDevices) {
            if(vendorId == curDevice.vendorId && productId == curDevice.productId)
                return curDevice.name;
        }

        // Unknown devices get a name only when connected, with IDs as 4-digit hex, e.g.
        // /usb/ven_0403&dev_6001; in listings they get an empty name.
        return isConnected ?
                String.format(Locale.getDefault(), "/usb/ven_%04X&dev_%04X", vendorId, productId) : "";
    }

    /**
     * Check if there are any drivers
     *
     * @return success of this operation
     */
    public final boolean hasDrivers() {
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        java.util.List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);
        return !availableDrivers.isEmpty();
    }

    /**
     * Append the received data to the message buffer. When a '>' prompt
     * arrives, the buffered message is sent to the UI.
     *
     * @param data Data read from the input stream
     */
    public final synchronized void appendData(byte[] data) {

        // Bytes are mapped straight to chars, so only single-byte ASCII decodes correctly; this
        // method and readBuffer share the buffer under this connection's lock.
        for (byte aData : data) {
            buffer.append((char) aData);
            if (aData == 62) { // ASCII for >
                manager.sendStatus(buffer.toString());
                buffer.setLength(0);
            }
        }
    }
}
