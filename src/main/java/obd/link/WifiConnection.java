package obd.link;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 *
 * This class does all the work for setting up
 * and managing Wi-Fi connections with other devices.
 */
public final class WifiConnection extends Connection {

    /**
    * Thread runs while attempting to make an outgoing connection with a
     * device
    */
    public ConnectThread connectThread;

    /**
     * Thread for sending/receiving data
     */
    public StreamReaderThread readThread;

    /**
     * Constructor. Prepares a new WifiConnection session.
     *
     * @param context The UI Activity Context
     * @param manager Hosts the Handler
     */
    public WifiConnection(Context context, ConnectionManager manager) {
        super(context, manager);
        updateState(STATE_NONE);
    }

    /**
     * Start the connectThread to initiate a connection to a remote device.
     *
     * @param deviceAddress The address of the device to connect to, as "host;port"
     */
    @Override
    public final synchronized void connectTo(String deviceAddress) {
        // The address must be "host;port"; a string without ';' makes addressStrings[1] throw
        // before any thread is touched.
        String[] addressStrings = deviceAddress.split(";");

        // An attempt still in progress is abandoned by closing its socket, which makes its
        // blocking connect throw.
        if (state == STATE_CONNECTING && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }

        String address = addressStrings[0];
        int port = Integer.parseInt(addressStrings[1]);
        connectThread = new ConnectThread(address, port);
        connectThread.start();
        // CONNECTING is set after start(); the new thread reports a failure only under this lock,
        // so never before it.
        updateState(STATE_CONNECTING);
    }

    /**
     * Update state according to the status information received.
     * @param st state of the connection
     */
    public final synchronized void updateState(int st) {
        state = st;
        // Called while holding this connection's lock, so handler messages and any retry inside
        // setState run under it.
        manager.setState(st);
    }

    /**
     * Read and clear the incoming buffer.
     *
     * @return the buffer's contents or empty string
     */
    @Override
    public final String readBuffer() {
        synchronized (this) {
            if(state != STATE_CONNECTED)
                return "";

            // In CONNECTED state readThread was set by onSocketConnected under the same lock, so
            // it is non-null here.
            StreamReaderThread r = readThread;
            String readMessage = r.buffer.toString();
            r.buffer.setLength(0);
            return readMessage;
        }
    }

    /**
     * Start the StreamReaderThread to begin managing a Wi-Fi connection.
     *
     * @param socket The socket on which the connection was made
     */
    public static void onSocketConnected(WifiConnection connection, Socket socket) {

        // Locking the connection keeps disconnect() and connectTo() from swapping the threads
        // while the new reader is installed.
        synchronized (connection) {
            // Cancel the thread that attempted the connection
            if (connection.connectThread != null) {
                connection.connectThread.cancel();
                connection.connectThread = null;
            }

            // Cancel any thread currently running a connection
            if (connection.readThread != null) {
                connection.readThread.cancel();
                connection.readThread = null;
            }

            // Start the thread to manage the connection and perform transmissions
            connection.readThread = connection.new StreamReaderThread(socket);
            connection.readThread.start();

            WifiManager wifi_service = (WifiManager) connection.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifi_service.getConnectionInfo();
            String connected_AP = wifiinfo.getSSID();
            // Android wraps a UTF-8 SSID in double quotes, so these are removed for display.
            if(!connected_AP.isEmpty() && connected_AP.charAt(0) == '"' && connected_AP.charAt(connected_AP.length() - 1) == '"')
                connected_AP = connected_AP.substring(1, connected_AP.length()-1);
            // Falls back to a fixed label when the SSID is empty.
            if(connected_AP.isEmpty()) connected_AP = "Wi-Fi OBD-II";
            // Send device name to the UI Activity
            connection.manager.sendDeviceName(connected_AP);
            connection.updateState(STATE_CONNECTED);
        }
    }

    /**
     * Stop all threads
     */
    @Override
    public final synchronized void disconnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }

        updateState(STATE_NONE);
    }

    /**
     * Write to the connected socket
     *
     * @param out The bytes to write
     */
    @Override
    public final void write(byte[] out) {
        // Create temporary object
        StreamReaderThread r;
        // Take the reader thread while synchronized
        synchronized (this) {
            // The reader is taken under the lock but written outside it, so a slow socket write
            // does not block state changes.
            if (state != STATE_CONNECTED) return;
            r = readThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }


    /**
     * Thread that runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    public final class ConnectThread extends Thread {
        public final String host;
        public final int port;
        public final Socket socket;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
            this.socket = new Socket();
        }

        @Override
        public final void run() {
            setName("ConnectThread");

            try {
                // Waits at most 5000 ms for the TCP connect.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setKeepAlive(true);

                // Reset the ConnectThread because we're done
                synchronized (WifiConnection.this) {
                    // Cleared first so onSocketConnected does not cancel this thread and close the
                    // socket it is handing over.
                    connectThread = null;
                }

                onSocketConnected(WifiConnection.this, socket);
            } catch (UnknownHostException e) {
                // A host name that does not resolve fails the attempt like the connect errors below.
                synchronized (WifiConnection.this) {
                    if (connectThread == this)
                        updateState(STATE_NONE);
                }
            } catch (IOException e) {
                // Reporting NONE while CONNECTING is what triggers the retry logic in
                // ConnectionManager.setState. An attempt that connectTo or disconnect cancelled
                // reports nothing, so it cannot fail the attempt that replaced it.
                synchronized (WifiConnection.this) {
                    if (connectThread == this)
                        updateState(STATE_NONE);
                }
            }
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This thread runs during a connection stream.
     * It handles all incoming and outgoing transmissions.
     */
    public final class StreamReaderThread extends Thread {
        public final Socket socket;
        public final InputStream input;
        public final OutputStream output;
        public final StringBuilder buffer = new StringBuilder();

        public StreamReaderThread(Socket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the InputStream and OutputStream
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException ignored) { }

            input = tmpIn;
            output = tmpOut;
        }

        @Override
        public final void run() {
            // The buffer is made with the thread, so readBuffer can be called before this runs.
            byte[] buf = new byte[512];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = input.read(buf);
                    // read returns -1 once the adapter has closed the connection, which ends the
                    // link like a read error.
                    if (bytes < 0)
                        throw new IOException("end of stream");
                    // Appended under the connection's lock, which readBuffer also takes.
                    synchronized (WifiConnection.this) {
                        for (int i = 0; i < bytes; i++) {
                            buffer.append((char) buf[i]);
                            // Each response ends with the '>' prompt; the buffer up to and
                            // including it goes to the UI, and the rest stays for readBuffer.
                            if (buf[i] == '>') {
                                manager.sendStatus(buffer.toString());
                                buffer.setLength(0);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read error reports NONE and notification code 3, unless cancel() closed
                    // the socket because connectTo or disconnect replaced this reader.
                    synchronized (WifiConnection.this) {
                        if (readThread == this) {
                            updateState(STATE_NONE);
                            manager.sendNotify(3);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                output.write(buffer);
                // The bytes sent are echoed to the UI as a decimal list, for example [65, 84].
                manager.sendError(Arrays.toString(buffer));
            } catch (IOException e) {
                // Closing the socket makes the blocked read fail, so the reader reports the loss.
                cancel();
            }
        }

        public void cancel() {
            try {
                // If an earlier close throws, the later ones are skipped.
                input.close();
                output.close();
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
