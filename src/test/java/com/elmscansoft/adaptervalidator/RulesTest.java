/*
 * Checks single rules of the app without a real device: field watchers for address, port and baud
 * rate, connect retries, framing of replies at the prompt, GATT write splitting, USB naming, mode
 * suffixes, scan-state mapping, night modes, a silent adapter and reply-field extraction. A
 * handler on the main looper keeps a copy of every message, so a test can inspect what
 * ConnectionManager and the links posted once idle() drains the queue. Most tests build objects
 * directly; only a few go through MainActivity.
 */
package com.elmscansoft.adaptervalidator;

import static com.elmscansoft.adaptervalidator.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.BaudRateEditorActionListener;
import app.adapter.BaudRateFocusListener;
import app.adapter.BaudRateWatcher;
import app.adapter.DeviceCallbacks;
import app.adapter.IpAddressWatcher;
import app.adapter.NightModeManager;
import app.adapter.PortWatcher;
import databinding.BaudRateDialogBinding;
import databinding.NetworkAddressDialogBinding;
import obd.link.BluetoothSerialService;
import obd.link.Connection;
import obd.link.ConnectionManager;
import obd.link.GattConnection;
import obd.link.UsbConnection;
import theme.ThemeDelegate;
import util.ScanModeMapper;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<Message> messages = new ArrayList<>();
    /**
     * Android recycles a message after it is handled, so each one is copied with copyFrom before
     * it is kept.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    /**
     * Moving the cursor to the end mimics typing, so the watcher sees the whole new text as one
     * edit.
     */
    static void type(EditText field, String text) {
        field.setText(text);
        field.setSelection(field.length());
    }

    @Test
    public void addressPortAndBaudRateFieldsKeepTheirShape() {
        EditText ip = new EditText(context), port = new EditText(context), rate = new EditText(context);
        // The bindings carry only the two fields; root and OK button are null.
        ip.addTextChangedListener(new IpAddressWatcher(new NetworkAddressDialogBinding(null, null, ip, port)));
        port.addTextChangedListener(new PortWatcher(new NetworkAddressDialogBinding(null, null, ip, port)));
        type(ip, "192.168.001.300");
        assertEquals("192.168.1.255", ip.getText().toString());
        // An empty octet between two dots becomes 0, and a three-octet entry gains a 0 before its
        // last octet, so both inputs end as 10.0.0.7.
        type(ip, "10..0.7");
        assertEquals("10.0.0.7", ip.getText().toString());
        type(ip, "10.0.7");
        assertEquals("10.0.0.7", ip.getText().toString());
        // "080" loses its leading zero, and 65536, above the port range, becomes 0.
        type(port, "080");
        assertEquals("80", port.getText().toString());
        type(port, "65536");
        assertEquals("0", port.getText().toString());

        // Only the baud rate field is set; every other view in the binding is null.
        BaudRateDialogBinding binding = new BaudRateDialogBinding(null, null, null, null, null, null, rate, null);
        rate.addTextChangedListener(new BaudRateWatcher(binding));
        // 2000000 is clamped to 1000000, and text that holds a non-digit turns into 0.
        type(rate, "2000000");
        assertEquals("1000000", rate.getText().toString());
        type(rate, "9x");
        assertEquals("0", rate.getText().toString());
        // Losing focus while the field holds 0 puts back 38400.
        new BaudRateFocusListener(null, binding).onFocusChange(rate, false);
        assertEquals("38400", rate.getText().toString());
        type(rate, "0");
        // The Done action is reported as handled and also replaces 0 with 38400.
        assertTrue(new BaudRateEditorActionListener(null).onEditorAction(rate, EditorInfo.IME_ACTION_DONE, (KeyEvent) null));
        assertEquals("38400", rate.getText().toString());
    }

    /**
     * connectTo only counts the call and sets state 2, so the manager's retries can be counted
     * without a real link.
     */
    static final class CountingConnection extends Connection {
        int connects;

        CountingConnection(Context context, ConnectionManager manager) {
            super(context, manager);
        }

        @Override
        public synchronized void connectTo(String deviceAddress) {
            connects++;
            manager.setState(2);
        }
    }

    @Test
    public void failedConnectIsRetriedThreeTimesThenReported() {
        ConnectionManager manager = new ConnectionManager(context, handler);
        CountingConnection connection = new CountingConnection(context, manager);
        manager.connection = connection;
        // Starting from state 2, each drop to 0 is a failed attempt. The first three call
        // connectTo again, which returns the state to 2, and the fourth is reported, so connects
        // ends at 3.
        manager.setState(2);
        for (int i = 0; i < 4; i++)
            manager.setState(0);
        idle();
        assertEquals(3, connection.connects);
        Message last = messages.get(messages.size() - 1);
        assertEquals(0, last.arg1);
        // arg2 holds 3 in its high byte and 4 in its low byte, 772 in all.
        assertEquals(3 * 256 + 4, last.arg2);
        // One message per attempt, the last one the failure.
        assertEquals(5, messages.size());

        // A link lost once connected is reported at once.
        manager.retryCount = 0;
        // After state 3, a drop to 0 is reported at once with no new connectTo, so connects stays
        // at 3.
        manager.setState(3);
        manager.setState(0);
        idle();
        assertEquals(3, connection.connects);
        assertEquals(0, messages.get(messages.size() - 1).arg1);
    }

    /**
     * Drains the queue first, then keeps the obj strings of what==2 messages in the order they
     * were posted.
     */
    List<String> replies() {
        idle();
        List<String> replies = new ArrayList<>();
        for (Message message : messages) {
            if (message.what == 2)
                replies.add((String) message.obj);
        }
        return replies;
    }

    @Test
    public void repliesAreFramedByThePrompt() {
        ConnectionManager manager = new ConnectionManager(context, handler);
        BluetoothSerialService bluetooth = new BluetoothSerialService(context, manager);
        UsbConnection usb = new UsbConnection(context, manager);
        // The chunks split replies mid-text. Each link buffers until ">" and keeps the text after
        // it as the start of the next reply. Both links get every chunk, so each of the two
        // replies appears twice: Bluetooth's copy first, then USB's.
        for (String chunk : new String[]{"AT", "Z\r\rELM327 v1.5\r\r>AT", "I\rELM", "327>"}) {
            bluetooth.onDataReceived(chunk.getBytes());
            usb.appendData(chunk.getBytes());
        }
        assertEquals(Arrays.asList("ATZ\r\rELM327 v1.5\r\r>", "ATZ\r\rELM327 v1.5\r\r>", "ATI\rELM327>", "ATI\rELM327>"), replies());
    }

    @Test
    public void gattWritesAreCutToTheMtuAndSentInOrder() throws Exception {
        android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        GattConnection link = new GattConnection(context, device);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        BluetoothGattCharacteristic write = BluetoothTest.serialService().getCharacteristic(GattConnection.WRITE_CHARACTERISTIC_UUID);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        List<Integer> sizes = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                sizes.add(characteristic.getValue().length);
                sent.write(characteristic.getValue(), 0, characteristic.getValue().length);
                link.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // These fields are set directly instead of going through a real connect.
        link.gatt = gatt;
        link.writeCharacteristic = write;
        link.connected = true;
        // Bytes 0 to 44 make any reordering or loss visible in the sent stream.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        link.write(data);
        link.write(new byte[]{100, 101});

        // Writes go out in pieces of at most 20 bytes: 45 bytes become 20, 20 and 5, and the
        // queued second write follows as 2. Forwarding each completion to the link lets the next
        // piece go out, and the queue ends empty.
        assertEquals(Arrays.asList(20, 20, 5, 2), sizes);
        byte[] all = Arrays.copyOf(data, 47);
        all[45] = 100;
        all[46] = 101;
        assertArrayEquals(all, sent.toByteArray());
        assertTrue(link.writeQueue.isEmpty());
    }

    @Test
    public void usbDevicesAreNamedAndAddressedByTheirIds() {
        ConnectionManager manager = new ConnectionManager(context, handler);
        UsbConnection usb = new UsbConnection(context, manager);
        // A known vendor and product pair gets a name. An unknown pair gives an empty string
        // unless the flag asks for a path built from the ids in hex.
        assertEquals("Qinheng CH340", usb.describeDevice(0x1A86, 0x7523, false));
        assertEquals("", usb.describeDevice(0x1234, 0x5678, false));
        assertEquals("/usb/ven_1234&dev_5678", usb.describeDevice(0x1234, 0x5678, true));

        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(WifiUsbTest.serialDevice(), true);
        // The address is the vendor and product ids in decimal, joined by a colon.
        Connection.DeviceInfo info = usb.listDevices().get(0);
        assertEquals("FTDI FT232R", info.name);
        assertEquals("1027:24577", info.address);
    }

    @Test
    public void modeKeysAreAppendedToTheDeviceAddress() {
        MainFragment fragment = mainFragment(start());
        fragment.engine.connection = new Connection(context, fragment.engine);
        DeviceCallbacks modes = new DeviceCallbacks(fragment, 1);
        String[] keys = {"INSECURE_SPP", "SECURE_SPP", "INSECURE1", "INSECURE2", "OTHER"};
        String[] expected = {"AA;0", "AA;1", "AA;2", "AA;3", "AA;0"};
        for (int i = 0; i < keys.length; i++) {
            // deviceInfo is reset before each key so the suffixes do not pile up. The unknown key
            // OTHER falls back to ";0", the same as insecure SPP.
            fragment.deviceInfo = "AA";
            modes.onTextEntered(keys[i]);
            assertEquals(expected[i], fragment.deviceInfo);
            assertEquals(expected[i], fragment.engine.deviceAddress);
        }
    }

    @Test
    public void scanStatesMapToWhatStoppingThemTakes() {
        // Both the idle state 1 and the out-of-range 4 map to 0.
        assertEquals(0, ScanModeMapper.ordinal(1));
        assertEquals(1, ScanModeMapper.ordinal(2));
        assertEquals(2, ScanModeMapper.ordinal(3));
        assertEquals(0, ScanModeMapper.ordinal(4));
    }

    @Test
    public void themeNamesMapToNightModesOfTheLiveActivities() {
        MainActivity activity = start();
        // setDefaultNightMode stores the mode in ThemeDelegate.nightMode and also applies it to
        // the live activity's delegate.
        NightModeManager.setDefaultNightMode("light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, ThemeDelegate.nightMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, activity.getDelegate().getLocalNightMode());
        NightModeManager.setDefaultNightMode("dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.getDelegate().getLocalNightMode());
        NightModeManager.setDefaultNightMode("system");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, activity.getDelegate().getLocalNightMode());
    }

    @Test
    public void adapterThatNeverAnswersEndsTheRunWithoutIdentity() throws Exception {
        MainActivity activity = start();
        // A loopback server with a backlog of 1 accepts the app's connection but never writes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainFragment fragment = WifiUsbTest.connectWifi(activity, silent.getLocalPort());
            try (Socket client = silent.accept()) {
                // Polls up to 100 times, advancing the main looper by 500 ms on each pass, until a
                // report appears.
                for (int i = 0; fragment.report.isEmpty() && i < 100; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    sleep(10);
                }
                assertEquals(6, fragment.state);
                assertTrue(fragment.report, fragment.report.contains("Adapter: no answer to ATZ/ATI"));
                // The first standard command is left with an empty reply.
                assertTrue(fragment.standardCommands.get(0).reply.isEmpty());
            }
        }
    }

    @Test
    public void extractFieldDropsEchoPromptAndBlankLines() {
        // The echoed command, blank lines and the prompt are dropped, and the remaining lines are
        // joined with a space, so "SEARCHING..." and the data line become one field. Empty input
        // gives empty output.
        assertEquals("ELM327 v1.5", MainFragment.extractField("ATZ\r\r\rELM327 v1.5\r\r>", "ATZ"));
        assertEquals("OK", MainFragment.extractField("OK\r\n\r\n>", "ATE1"));
        assertEquals("SEARCHING... 41 00 BE 3F A8 13", MainFragment.extractField("0100\rSEARCHING...\r41 00 BE 3F A8 13\r\r>", "0100"));
        assertEquals("", MainFragment.extractField("", "ATI"));
    }
}
