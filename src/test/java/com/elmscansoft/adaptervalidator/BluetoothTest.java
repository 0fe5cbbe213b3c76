package com.elmscansoft.adaptervalidator;

import static com.elmscansoft.adaptervalidator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import android.os.Looper;

import app.adapter.ConnectionModeFragment;
import app.adapter.DeviceSelectionFragment;
import obd.link.BluetoothSerialService;
import obd.link.GattConnection;
import standin.Elm327StandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Listing, scanning and connecting permissions are granted before each test, and the
        // shadow adapter is switched on, so no path below is cut short by a denied permission or a
        // disabled adapter.
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * The name, type and major class are set on the shadow of the adapter's remote device. The
     * class is built through BluetoothClass's int constructor by reflection, because the test has
     * no other way to create one.
     */
    BluetoothDevice device(String address, String name, int majorClass, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, majorClass)));
        return device;
    }

    /** Pairs the devices and opens the Bluetooth device list from the Connect button. */
    DeviceSelectionFragment openDeviceList(MainActivity activity, BluetoothDevice... bonded) {
        // The bonded set is replaced on each call, so only the devices passed here count as
        // paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        WifiUsbTest.chooseType(activity, 0);
        return find(activity, DeviceSelectionFragment.class);
    }

    @Test
    public void deviceListShowsCompatibleDevicesUnlessUnchecked() {
        // Of the two paired devices, only the uncategorized one passes the compatible filter while
        // the box is checked; the audio/video headset is left out.
        DeviceSelectionFragment dialog = openDeviceList(start(),
                device("00:11:22:33:44:55", "OBDII", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.DEVICE_TYPE_CLASSIC),
                device("00:11:22:33:44:66", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        RecyclerView list = dialog.requireView().findViewById(R.id.deviceList);
        // Each row reads as the device name followed by its address.
        assertEquals(Arrays.asList("OBDII 00:11:22:33:44:55"), rows(list));

        ((CheckBox) dialog.requireView().findViewById(R.id.checkBoxCompatibleDevicesOnly)).setChecked(false);
        // Unchecking the box refreshes the open list to show both paired devices without reopening
        // the dialog.
        assertEquals(2, rows(list).size());
    }

    @Test
    public void scanListsFoundDevicesUntilStoppedOrTimedOut() {
        MainActivity activity = start();
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off, pressing start takes the classic discovery path
        // instead of a BLE scan.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        DeviceSelectionFragment dialog = openDeviceList(activity,
                device("00:11:22:33:44:55", "OBDII", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        View view = dialog.requireView();
        RecyclerView list = view.findViewById(R.id.deviceList);

        // With location off the scan falls back to classic discovery.
        view.findViewById(R.id.buttonStartScan).performClick();
        // State 3 is classic discovery, the same value ScanModeMapper maps to 2. Starting a scan
        // empties the paired rows, which is why the no-devices image is visible.
        assertEquals(3, dialog.scanState);
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageNoDevices).getVisibility());
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("00:11:22:33:44:77", "Scanner", BluetoothClass.Device.Major.MISC, BluetoothDevice.DEVICE_TYPE_DUAL));
        // The same found device is broadcast twice; the row check below shows it is listed only
        // once.
        activity.sendBroadcast(found);
        activity.sendBroadcast(found);
        // Draining the main looper runs the queued found-device work before the rows are read.
        idle();
        // This dual-mode device shows with no type tag, while the LE device in
        // bleDeviceConnectsOverGattAndRuns shows BLE between its name and address.
        assertEquals(Arrays.asList("Scanner 00:11:22:33:44:77"), rows(list));

        view.findViewById(R.id.buttonStopScan).performClick();
        // Stopping returns the dialog to state 1 and cancels discovery, and the start button comes
        // back.
        assertEquals(1, dialog.scanState);
        assertFalse(adapter.isDiscovering());
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonStartScan).getVisibility());

        view.findViewById(R.id.buttonStartScan).performClick();
        // Advancing the main looper by 15 seconds lets the scan's timeout run, which stops the
        // scan without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, dialog.scanState);
        assertEquals(View.GONE, view.findViewById(R.id.buttonStopScan).getVisibility());

        // Going back ends scanning and restores the paired list in place of the found devices.
        view.findViewById(R.id.buttonBack).performClick();
        assertFalse(dialog.scanning);
        assertEquals(Arrays.asList("OBDII 00:11:22:33:44:55"), rows(list));
    }

    /**
     * Picks the paired adapter and the secure SPP mode, and serves the adapter on the socket until
     * it has read the given number of bytes; then its thread ends, which breaks the socket's pipe.
     */
    MainFragment connectClassic(MainActivity activity, Elm327StandIn adapter, int bytes) {
        BluetoothDevice obd = device("00:11:22:33:44:55", "OBDII", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DeviceSelectionFragment dialog = openDeviceList(activity, obd);
        clickRow(dialog.requireView().findViewById(R.id.deviceList), 0);
        ConnectionModeFragment modes = find(activity, ConnectionModeFragment.class);
        // Row 1 of the mode list is the secure SPP mode, which gives the ";1" suffix checked next.
        clickRow(modes.requireView().findViewById(R.id.list), 1);

        MainFragment fragment = mainFragment(activity);
        assertEquals("00:11:22:33:44:55;1", fragment.deviceInfo);
        BluetoothSerialService link = (BluetoothSerialService) fragment.engine.connection;
        // The connected thread is created asynchronously, so this polls up to 5000 times for it
        // before its socket is used.
        for (int i = 0; link.connectedThread == null && i < 5000; i++)
            sleep(1);
        BluetoothSocket socket = link.connectedThread.socket;
        InputStream limited = new FilterInputStream(shadowOf(socket).getOutputStreamSink()) {
            int left = bytes;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read is capped at what is left. For example, with 40 left and len 64, 40
                // bytes pass, left drops to 0, and the next read returns -1. A -1 from the
                // underlying stream leaves left unchanged.
                int read = left <= 0 ? -1 : super.read(b, off, Math.min(len, left));
                left -= Math.max(read, 0);
                return read;
            }
        };
        serve(adapter, limited, shadowOf(socket).getInputStreamFeeder());
        return fragment;
    }

    @Test
    public void classicConnectInSecureModeAndRun() throws Exception {
        Elm327StandIn genuine = new Elm327StandIn();
        // Claiming 2.0 while implementing every level through 2.0 makes the claimed version and
        // the highest fully supported version agree in the report.
        genuine.claims = "2.0";
        genuine.implemented = Arrays.asList("1.0", "1.1", "1.2", "1.3", "1.4", "1.4b", "2.0");
        MainFragment fragment = connectClassic(start(), genuine, Integer.MAX_VALUE);
        awaitRun(fragment);

        // 6 is the state a completed run ends in here; the lost-link run ends in 8 instead.
        assertEquals(6, fragment.state);
        assertEquals("OBDII", fragment.deviceName);
        assertTrue(fragment.report, fragment.report.contains("Claimed version: 2.0\nHighest fully supported version: 2.0"));

        // A mode that makes no socket fails the connect.
        fragment.connectDevice("00:11:22:33:44:55;x");
        assertEquals("Unable to connect", awaitState(fragment, 0));
    }

    @Test
    public void lostLinkEndsTheRun() throws Exception {
        // The adapter goes away after reset, identity and a few AT commands.
        MainFragment fragment = connectClassic(start(), new Elm327StandIn(), 40);
        awaitRun(fragment);

        // State 8, together with the report line and the snackbar, marks a run cut short by the
        // lost link.
        assertEquals(8, fragment.state);
        assertTrue(fragment.report, fragment.report.contains("Run: Connection lost, run ended"));
        assertEquals("Connection lost", texts(ScreenTest.findSnackbar(fragment.requireActivity().getWindow().getDecorView())));
    }

    /** Joins the app's GATT callback to the adapter: each write is answered by a notification. */
    static final class GattLink extends BluetoothGattCallback {
        /**
         * app is the callback the app registered, and read is the notify characteristic that
         * replies are delivered on.
         */
        final BluetoothGattCallback app;
        final Elm327StandIn adapter = new Elm327StandIn();
        final BluetoothGattCharacteristic read;

        GattLink(BluetoothGattCallback app, BluetoothGattCharacteristic read) {
            this.app = app;
            this.read = read;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The reply is computed before the app is told its write completed, and it is
            // delivered as a notification afterwards, so the app sees the acknowledgement before
            // the answer.
            byte[] reply = adapter.receive(characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
            // A write that yields an empty reply sends no notification.
            if (reply.length > 0) {
                read.setValue(reply);
                app.onCharacteristicChanged(gatt, read);
            }
        }
    }

    /**
     * Builds the serial service under GattConnection's UUIDs: a notify-only read characteristic
     * carrying the CCCD descriptor, and a write characteristic. RulesTest reuses this service for
     * its write characteristic.
     */
    static BluetoothGattService serialService() {
        BluetoothGattService service = new BluetoothGattService(GattConnection.SERIAL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GattConnection.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(GattConnection.BLUETOOTH_LE_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattConnection.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    @Test
    public void bleDeviceConnectsOverGattAndRuns() throws Exception {
        MainActivity activity = start();
        BluetoothDevice ble = device("00:11:22:33:44:88", "OBDBLE", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.DEVICE_TYPE_LE);
        // Runs when the app opens GATT to this device. It makes the service discoverable, allows
        // notifications on read, and puts GattLink in front of the app's callback.
        shadowOf(ble).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = serialService();
            BluetoothGattCharacteristic read = service.getCharacteristic(GattConnection.READ_CHARACTERISTIC_UUID);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(read);
            shadowOf(gatt).setGattCallback(new GattLink(shadowOf(gatt).getGattCallback(), read));
        });
        DeviceSelectionFragment dialog = openDeviceList(activity, ble);
        RecyclerView list = dialog.requireView().findViewById(R.id.deviceList);
        // LE devices show a BLE tag between the name and the address.
        assertEquals("OBDBLE BLE 00:11:22:33:44:88", rows(list).get(0));
        clickRow(list, 0);
        // Reports the link as connected, which starts the app's GATT setup through the wrapped
        // callback.
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        MainFragment fragment = mainFragment(activity);
        assertEquals(1, fragment.bluetoothMode);
        awaitRun(fragment);
        assertEquals(6, fragment.state);
        // The payload size is read back from the GATT link after setup, as the value that link
        // settled on.
        assertEquals(509, ((BluetoothSerialService) fragment.engine.connection).gattConnection.mtuPayloadSize);
        assertTrue(fragment.report, fragment.report.contains("Highest fully supported version: 1.2"));
    }
}
