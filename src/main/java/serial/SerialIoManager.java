package serial;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the USB serial port on its own thread and hands each block of bytes to the listener.
 * state is 2 from creation while it runs; setting 3 under this object's lock asks it to stop.
 */
public final class SerialIoManager implements Runnable {
    public static final String TAG = "SerialIoManager";

    /**
     * Receives the bytes read from the port.
     */
    public interface Listener {
        void appendData(byte[] data);
    }

    public final UsbSerialPort port;
    public final Listener listener;
    public int state;

    public SerialIoManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
        state = 2;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                synchronized (this) {
                    if (state != 2)
                        break;
                }
                // A timeout of 0 waits until data arrives; closing the port ends the wait.
                int length = port.read(buffer, 0);
                if (length > 0)
                    listener.appendData(Arrays.copyOf(buffer, length));
            }
        } catch (IOException e) {
            Log.w(TAG, "Run ending: " + e.getMessage());
        }
        synchronized (this) {
            state = 0;
        }
        Log.i(TAG, "Stopped");
    }
}
