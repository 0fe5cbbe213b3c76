/*
 * End-to-end runs of the app against Elm327StandIn, over Wi-Fi on a loopback TCP socket and over
 * USB through Robolectric's UsbManager shadow, plus helpers that ScreenTest reuses. chooseType
 * clicks Connect and a type row, connectWifi then fills and confirms the address dialog, and
 * wifiRun serves one TCP client on a thread and waits for the run to end. The USB test reaches
 * into the shadow connection by reflection to wire the adapter to the app's streams, then waits on
 * fragment.state the same way.
 */
package com.elmscansoft.adaptervalidator;

import static com.elmscansoft.adaptervalidator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.adapter.ConnectionTypeDialog;
import app.adapter.NetworkAddressDialog;
import app.adapter.UsbDeviceSelectDialog;
import obd.link.UsbConnection;
import standin.Elm327StandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiUsbTest {
    /** Picks the connection type at the row of the Connect dialog. */
    static void chooseType(MainActivity activity, int row) {
        // Each call opens a new Connect dialog; find idles first, so the dialog shown by the click
        // is found.
        activity.findViewById(R.id.connectButton).performClick();
        ConnectionTypeDialog types = find(activity, ConnectionTypeDialog.class);
        clickRow(types.requireView().findViewById(R.id.list), row);
    }

    /** Connects over Wi-Fi to the port on this machine through the address dialog. */
    static MainFragment connectWifi(MainActivity activity, int port) {
        // Granted before Wi-Fi is picked, as connectOffersTheThreeTypesAndWifiAsksForTheAddress
        // also does.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        chooseType(activity, 1);
        NetworkAddressDialog dialog = find(activity, NetworkAddressDialog.class);
        ((EditText) dialog.requireView().findViewById(R.id.ipAddressEdit)).setText("127.0.0.1");
        ((EditText) dialog.requireView().findViewById(R.id.portEdit)).setText(Integer.toString(port));
        // OK starts the connect; the fragment is returned at once, without waiting for the run.
        dialog.requireView().findViewById(R.id.OKButton).performClick();
        return mainFragment(activity);
    }

    /** A Wi-Fi run against the adapter stand-in on 127.0.0.1, as the README starts it. */
    static MainFragment wifiRun(MainActivity activity, Elm327StandIn adapter) throws Exception {
        // Any free loopback port, with a backlog of one, since the app makes only one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves exactly one client until the app's input ends; an IOException, such as the one
        // from closing the socket, ends the thread quietly.
        Thread serving = new Thread(() -> {
            try (Socket client = server.accept()) {
                adapter.serve(client.getInputStream(), client.getOutputStream());
            } catch (IOException ignored) {
            }
        });
        serving.start();
        MainFragment fragment = connectWifi(activity, server.getLocalPort());
        awaitRun(fragment);
        // Closed only after the run has ended; the serving thread is not joined.
        server.close();
        return fragment;
    }

    @Test
    public void wifiRunReportsWhatTheCloneAnswers() throws Exception {
        // The default adapter claims 1.5, implements 1.0 to 1.2 and has its vehicle on protocol 6.
        MainFragment fragment = wifiRun(start(), new Elm327StandIn());

        assertEquals(6, fragment.state);
        // The second field is taken from deviceInfo itself, so only the address before the ";" is
        // checked.
        assertEquals("127.0.0.1;" + fragment.deviceInfo.split(";")[1], fragment.deviceInfo);
        String report = fragment.report;
        assertTrue(report, report.contains("Adapter: ELM327 v1.5 OBDII to RS232 Interpreter"));
        assertTrue(report, report.contains("1.2   13 of 13"));
        // Every 1.3 command gets "?", because versionOf maps it to 1.3, which is not in
        // implemented.
        assertTrue(report, report.contains("1.3   0 of 8"));
        assertTrue(report, report.contains("Claimed version: 1.5\nHighest fully supported version: 1.2"));
        assertTrue(report, report.contains("6 ISO 15765-4 CAN (11 bit, 500 kbaud): vehicle found (41 00 BE 3F A8 13)"));
        // With protocol 7 set, obdRequest sees a protocol other than vehicleProtocol that is 6 or
        // higher and answers CAN ERROR.
        assertTrue(report, report.contains("7 ISO 15765-4 CAN (29 bit, 500 kbaud): no vehicle (CAN ERROR)"));
        // Splitting on the phrase and subtracting one counts its occurrences, so exactly one
        // protocol finds the vehicle.
        assertEquals(1, report.split("vehicle found").length - 1);
        assertTrue(fragment.requireView().findViewById(R.id.saveButton).isEnabled());

        // An adapter that closes the connection ends the run as a lost link.
        try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one client and closes it at once, which the app must treat as a lost link.
            new Thread(() -> {
                try {
                    closing.accept().close();
                } catch (IOException ignored) {
                }
            }).start();
            // awaitState waits for state 8 and returns the snackbar's text.
            assertEquals("Connection lost", awaitState(connectWifi(start(), closing.getLocalPort()), 8));
        }
    }

    /**
     * One configuration with one vendor-class (0xFF) interface, holding bulk endpoints IN 0x81 and
     * OUT 0x02.
     */
    static UsbDevice serialDevice() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", 0xFF, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
        configuration.setInterfaces(new Parcelable[]{data});
        // VID 0x0403 and PID 0x6001 read as 1027 and 24577 in decimal; "FTDI" and "FT232R" are the
        // manufacturer and product that the list row and deviceName show.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R", "1.0",
                new UsbConfiguration[]{configuration}, "A1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A1";
                    }
                });
    }

    @Test
    public void usbRunAtTheChosenBaudRate() throws Exception {
        MainActivity activity = start();
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Added with permission already granted, so the device is listed with no permission
        // prompt.
        shadowOf(usbManager).addOrUpdateUsbDevice(serialDevice(), true);

        chooseType(activity, 2);
        UsbDeviceSelectDialog dialog = find(activity, UsbDeviceSelectDialog.class);
        RecyclerView list = dialog.requireView().findViewById(R.id.deviceList);
        // The row shows manufacturer, product and the IDs as four hex digits each.
        assertEquals("FTDI FT232R VID: 0403, PID: 6001", rows(list).get(0));
        ((Button) dialog.requireView().findViewById(R.id.button115200)).performClick();
        clickRow(list, 0);

        MainFragment fragment = mainFragment(activity);
        // The IDs are in decimal, 0x0403 = 1027 and 0x6001 = 24577, followed by the baud rate
        // chosen before the row was clicked.
        assertEquals("1027;24577;115200", fragment.deviceInfo);
        // Reads the shadowed UsbDeviceConnection held by the app's serial port.
        UsbDeviceConnection link = ReflectionHelpers.getField(((UsbConnection) fragment.engine.connection).port, "connection");
        // Bytes for the app go into the pipe of the reader's queued request, flushed so that it wakes.
        Object reader = null;
        // Polls, about 5 s at most, until the app's reader has registered its listener on the
        // shadow connection.
        for (int i = 0; reader == null && i < 5000; i++) {
            sleep(1);
            reader = ReflectionHelpers.getField(shadowOf(link), "dataListener");
        }
        // this$0 is the listener's enclosing instance, whose piped output stream feeds the app's
        // reader.
        OutputStream toApp = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "this$0"), "incomingDataPipedOutputStream");
        serve(new Elm327StandIn(), shadowOf(link).getOutgoingDataStream(), toApp);
        awaitRun(fragment);

        // The USB run ends in state 6, as the Wi-Fi run does.
        assertEquals(6, fragment.state);
        assertEquals("FTDI FT232R", fragment.deviceName);
        assertTrue(fragment.report, fragment.report.contains("Highest fully supported version: 1.2"));

        // IDs that no attached device has fail the connect.
        fragment.connectDevice("1027;1;115200");
        // awaitState waits for state 0 and returns the snackbar's text.
        assertEquals("Unable to connect", awaitState(fragment, 0));
    }
}
