/*
 * Shows stored devices, either all of them or only the compatible ones. While scanning it shows
 * found devices, using classic discovery instead of BLE when location services are off. startScan
 * picks the scan kind through scanState, starts it and posts a 15 second timeout. BLE results
 * reach onDeviceFound, which adds new devices to foundDevices. updateDeviceList copies whichever
 * list is chosen into displayedDevices, the list DeviceAdapter draws. stopScan stops the scan that
 * scanState names and returns it to idle. The scanning flag, cleared by the back button or
 * onCancel, decides which list updateViews shows.
 */
package app.adapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import java.util.ArrayList;

import obd.link.BluetoothHelper;
import obd.link.Connection;
import obd.link.PermissionResultCallback;
import databinding.DeviceSelectionBinding;
import layouts.DeviceItemBinding;
import tasks.DeviceFoundRunnable;
import tasks.ScanTimeoutRunnable;
import util.ScanModeMapper;
import util.ViewUtils;

/**
 * Dialog that lists Bluetooth devices and scans for new ones, either with a BLE scan
 * or with classic discovery.
 */
public final class DeviceSelectionFragment extends DialogFragment {
    /**
     * Passed to DeviceAdapter; row clicks set the chosen device on its fragment.
     */
    public final BluetoothCallbacks callbacks;

    /**
     * Stored devices shown when the compatible-only box is checked. When this list is empty,
     * updateViews unchecks and disables the box.
     */
    public final ArrayList<Connection.DeviceInfo> compatibleDevices;

    public final ArrayList<Connection.DeviceInfo> allDevices;

    /**
     * Devices found by scans; onDeviceFound appends each device that is not already present.
     */
    public final ArrayList<Connection.DeviceInfo> foundDevices;
    /**
     * Backing list of DeviceAdapter, shared by reference. updateDeviceList refills it in place, so
     * it must not be replaced by another list object.
     */
    public final ArrayList<Connection.DeviceInfo> displayedDevices;

    public DeviceSelectionBinding binding;
    public DeviceAdapter deviceAdapter;
    public final BluetoothAdapter bluetoothAdapter;
    public final BroadcastReceiver discoveryReceiver;
    public final IntentFilter intentFilter;
    public BluetoothLeScanner leScanner;
    public final Handler handler;
    /**
     * True from startScan until the back button, or a cancel with no found devices. It keeps
     * foundDevices on screen after the scan itself has stopped.
     */
    public boolean scanning;

    /**
     * Posted with a 15 second delay by startScan and removed by stopScan.
     */
    public final ScanTimeoutRunnable scanTimeout;

    public final ScanCallback scanCallback;
    public final ActivityResultLauncher<String> permissionLauncher;

    // 1 = idle, 2 = BLE scan, 3 = classic discovery, 4 = discovery finished
    public int scanState = 1;

    /**
     * Builds a DeviceInfo from the device and adds it to foundDevices unless an equal one is
     * already there, then redraws from foundDevices. On API 31 and later nothing is added without
     * BLUETOOTH_CONNECT, which the name and type reads need.
     */
    public static void onDeviceFound(final DeviceSelectionFragment deviceSelectionFragment, final BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= 31 && deviceSelectionFragment.requireActivity().checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final Connection.DeviceInfo deviceInfo = new Connection.DeviceInfo(bluetoothDevice.getName(), bluetoothDevice.getAddress(), bluetoothDevice.getBluetoothClass().getMajorDeviceClass(), bluetoothDevice.getType());
        // A null or empty name becomes the localized unnamed text before the duplicate check.
        if (deviceInfo.name == null || deviceInfo.name.isEmpty()) {
            deviceInfo.name = deviceSelectionFragment.getString(R.string.unnamed);
        }
        // Duplicate detection uses DeviceInfo.equals, so a repeated result for a known device
        // causes no redraw.
        if (!deviceSelectionFragment.foundDevices.contains(deviceInfo)) {
            deviceSelectionFragment.foundDevices.add(deviceInfo);
            deviceSelectionFragment.updateDeviceList(deviceSelectionFragment.foundDevices);
        }
    }

    /**
     * @param layoutInflater
     * @param viewGroup
     * @param savedInstanceState
     * @return root of the device_selection_dialog layout
     */
    @Override
    public final View onCreateView(
            final LayoutInflater layoutInflater,
            final ViewGroup viewGroup,
            final Bundle savedInstanceState) {
        // Each required child is looked up in turn, and n holds the id being checked so the
        // exception at the end names the first missing view.
        final View inflate = this.getLayoutInflater().inflate(R.layout.device_selection_dialog, null, false);
        int n = R.id.buttonBack;
        final Button button = (Button)ViewUtils.findChildViewById(inflate, R.id.buttonBack);
        if (button != null) {
            final Button button2 = (Button)ViewUtils.findChildViewById(inflate, R.id.buttonStartScan);
            if (button2 != null) {
                final Button button3 = (Button)ViewUtils.findChildViewById(inflate, R.id.buttonStopScan);
                if (button3 != null) {
                    final CheckBox checkBox = (CheckBox)ViewUtils.findChildViewById(inflate, R.id.checkBoxCompatibleDevicesOnly);
                    if (checkBox != null) {
                        final RecyclerView recyclerView = (RecyclerView)ViewUtils.findChildViewById(inflate, R.id.deviceList);
                        if (recyclerView != null) {
                            final ConstraintLayout constraintLayout = (ConstraintLayout)inflate;
                            n = R.id.divider;
                            // divider and textView are only checked for presence; the binding does
                            // not keep them.
                            if (ViewUtils.findChildViewById(inflate, R.id.divider) != null) {
                                n = R.id.imageNoDevices;
                                final ImageView imageView = (ImageView)ViewUtils.findChildViewById(inflate, R.id.imageNoDevices);
                                if (imageView != null) {
                                    n = R.id.selectDeviceBarrier;
                                    final Barrier barrier = (Barrier)ViewUtils.findChildViewById(inflate, R.id.selectDeviceBarrier);
                                    if (barrier != null) {
                                        n = R.id.textNoDevices;
                                        final TextView textView = (TextView)ViewUtils.findChildViewById(inflate, R.id.textNoDevices);
                                        if (textView != null) {
                                            n = R.id.textView;
                                            if (ViewUtils.findChildViewById(inflate, R.id.textView) != null) {
                                                this.binding = new DeviceSelectionBinding(constraintLayout, button, button2, button3, checkBox, recyclerView, imageView, textView);
                                                // The adapter gets displayedDevices itself, so later
                                                // refills by updateDeviceList show up after
                                                // notifyDataSetChanged.
                                                final DeviceAdapter adapter = this.deviceAdapter = new DeviceAdapter(this.displayedDevices, this.callbacks);
                                                this.binding.deviceList.setAdapter(adapter);
                                                // updateViews runs before the checkbox listener is
                                                // attached, so its setChecked(false) does not
                                                // trigger CompatibleOnlyListener here.
                                                this.updateViews();
                                                this.binding.checkBoxCompatibleDevicesOnly.setOnCheckedChangeListener(new CompatibleOnlyListener(this));
                                                // Start uses ScanButtonListener mode 0 and stop uses
                                                // MultiActionClickListener kind 0. Back uses mode 1,
                                                // which also clears scanning.
                                                this.binding.buttonStartScan.setOnClickListener(new ScanButtonListener(this, 0));
                                                this.binding.buttonStopScan.setOnClickListener(new MultiActionClickListener(0, this));
                                                this.binding.buttonBack.setOnClickListener(new ScanButtonListener(this, 1));
                                                // Requested before the dialog's content is set, as
                                                // in the connection mode dialog.
                                                this.requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                                                return this.binding.root;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            n = R.id.deviceList;
                        }
                    }
                    else {
                        n = R.id.checkBoxCompatibleDevicesOnly;
                    }
                }
                else {
                    n = R.id.buttonStopScan;
                }
            }
            else {
                n = R.id.buttonStartScan;
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(n)));
    }

    /**
     * Unregisters what onResume registered, so discovery broadcasts sent while paused are not
     * received.
     */
    @Override
    public final void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(discoveryReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
        requireActivity().registerReceiver(discoveryReceiver, intentFilter);
    }

    /**
     * Acts only from idle (scanState 1). Without fine location permission on API 23 and later, it
     * asks for the permission and returns to idle without scanning. It shows a rationale dialog
     * first when the system says one should be shown. With location services off it chooses
     * classic discovery (3); otherwise it chooses a BLE scan (2).
     */
    public final void startScan() {
        if (this.scanState != 1) {
            return;
        }
        this.scanState = 2;
        // Below API 23 no permission or location check is made, so a BLE scan is chosen.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.requireActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                this.scanState = 1;
                if (BluetoothHelper.shouldShowLocationRationale(this)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle(R.string.location_permission_title);
                    builder.setMessage(R.string.location_permission_message);
                    builder.setPositiveButton(android.R.string.ok, new LocationPermissionListener(this));
                    builder.show();
                }
                else {
                    this.permissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
                }
                return;
            }
            // If isProviderEnabled throws, that provider counts as disabled, and n ends as 1 when
            // gps or network is enabled. Example: gps off and network on gives 0 | 1 = 1, so the
            // BLE scan stays chosen.
            final LocationManager locationManager = (LocationManager)this.requireActivity().getSystemService("location");
            int n;
            try {
                n = (locationManager.isProviderEnabled("gps") ? 1 : 0);
            }
            catch (Exception ex) {
                n = 0;
            }
            try {
                n |= (locationManager.isProviderEnabled("network") ? 1 : 0);
            }
            catch (Exception ex2) {}
            // Both providers off: classic discovery is used instead of a BLE scan.
            if (n == 0) {
                this.scanState = 3;
            }
        }
        // scanning is set before the scanner is known, so even a failed start leaves the dialog
        // showing foundDevices.
        this.scanning = true;
        this.updateViews();
        BluetoothLeScanner scanner;
        if (this.bluetoothAdapter != null) {
            scanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }
        else {
            scanner = null;
        }
        this.leScanner = scanner;
        // The timeout is posted before the scan starts; the stopScan fallback below removes it
        // again.
        this.handler.postDelayed(this.scanTimeout, 15000L);
        if (this.scanState == 2) {
            if (this.leScanner != null) {
                // ScanRunnable kind 1 calls startScan on the LE scanner from a new thread.
                new Thread(new ScanRunnable(this, 1)).start();
                return;
            }
        }
        else if (this.bluetoothAdapter != null) {
            // Cancels a running discovery so that a fresh one starts.
            if (this.bluetoothAdapter.isDiscovering()) {
                this.bluetoothAdapter.cancelDiscovery();
            }
            this.bluetoothAdapter.startDiscovery();
            return;
        }
        // Reached when the needed scanner or adapter is missing. stopScan removes the timeout and
        // returns to idle, while scanning stays true.
        this.stopScan();
    }

    /**
     * Copies c into displayedDevices, so the caller keeps its own list. It uses binding, so it
     * only works after onCreateView.
     */
    public final void updateDeviceList(final ArrayList<Connection.DeviceInfo> c) {
        this.displayedDevices.clear();
        this.displayedDevices.addAll(c);
        // When empty, the placeholder image and text replace the list.
        if (this.displayedDevices.isEmpty()) {
            this.binding.imageNoDevices.setVisibility(View.VISIBLE);
            this.binding.textNoDevices.setVisibility(View.VISIBLE);
            this.binding.deviceList.setVisibility(View.GONE);
        }
        else {
            this.binding.imageNoDevices.setVisibility(View.GONE);
            this.binding.textNoDevices.setVisibility(View.GONE);
            this.binding.deviceList.setVisibility(View.VISIBLE);
            // Only called when rows exist. With no devices, the hidden list is not refreshed until
            // it has rows again.
            this.deviceAdapter.notifyDataSetChanged();
        }
    }

    // Used by the fragment manager when it recreates the dialog with its activity; having no
    // listener, it is then closed by MainActivity.
    public DeviceSelectionFragment() {
        this(null);
    }

    /**
     * registerForActivityResult is called here because a fragment must register before it is
     * created.
     */
    public DeviceSelectionFragment(final BluetoothCallbacks callbacks) {
        final ActivityResultContracts.RequestPermission contract = new ActivityResultContracts.RequestPermission();
        this.permissionLauncher = this.registerForActivityResult(contract, new PermissionResultCallback(2, this));
        this.discoveryReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                if (Build.VERSION.SDK_INT >= 31 && DeviceSelectionFragment.this.requireActivity().checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (intent.getAction().equals("android.bluetooth.device.action.FOUND")) {
                    final BluetoothDevice parcelableExtra = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // Only devices whose type is not DEVICE_TYPE_CLASSIC are passed on, and only
                    // while the fragment is attached to an activity. The work then moves to the UI
                    // thread.
                    if (parcelableExtra.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC && DeviceSelectionFragment.this.getActivity() != null) {
                        final DeviceSelectionFragment deviceSelectionFragment = DeviceSelectionFragment.this;
                        deviceSelectionFragment.getActivity().runOnUiThread(new DeviceFoundRunnable(1, deviceSelectionFragment, parcelableExtra));
                    }
                }
                // When discovery ends, the state is set to finished before stopScan so stopScan
                // still runs its cleanup. The late end of a discovery that startScan cancelled
                // arrives while the new one runs, and is ignored.
                if (intent.getAction().equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")
                        && !DeviceSelectionFragment.this.bluetoothAdapter.isDiscovering()) {
                    DeviceSelectionFragment.this.scanState = 4;
                    DeviceSelectionFragment.this.stopScan();
                }
            }
        };
        this.scanTimeout = new ScanTimeoutRunnable(this);
        this.scanCallback = new ScanCallback() {
            @Override
            public final void onScanFailed(final int n) {
            }

            @Override
            public final void onScanResult(final int n, final ScanResult scanResult) {
                // Each BLE result goes to onDeviceFound, which drops devices already listed.
                DeviceSelectionFragment.onDeviceFound(DeviceSelectionFragment.this, scanResult.getDevice());
            }
        };
        this.callbacks = callbacks;

        this.scanning = false;
        this.allDevices = new ArrayList<Connection.DeviceInfo>();
        this.compatibleDevices = new ArrayList<Connection.DeviceInfo>();
        this.foundDevices = new ArrayList<Connection.DeviceInfo>();
        this.displayedDevices = new ArrayList<Connection.DeviceInfo>();
        // Uses a main looper handler, so the scan timeout runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        final IntentFilter intentFilter = new IntentFilter();
        (this.intentFilter = intentFilter).addAction("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        // Null on a device without Bluetooth; startScan and stopScan check for it.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Draws displayedDevices as rows, and each row click goes to DeviceClickListener with the
     * row's BLE flag.
     */
    public final class DeviceAdapter extends RecyclerView.Adapter {

        // Outer dialog, used by the row click listener
        public final DeviceSelectionFragment fragment = DeviceSelectionFragment.this;

        public final BluetoothCallbacks callbacks;

        public final ArrayList<Connection.DeviceInfo> devices;

        public DeviceAdapter(final ArrayList<Connection.DeviceInfo> devices, final BluetoothCallbacks callbacks) {
            this.callbacks = callbacks;
            this.devices = devices;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final DeviceItemBinding itemBinding = DeviceItemBinding.inflate(DeviceSelectionFragment.this.getLayoutInflater());

            return new DeviceViewHolder(itemBinding);
        }

        @Override
        public final int getItemCount() {
            return this.devices.size();
        }

        /**
         * Sets the device name, address and BLE label of the row and its click listener.
         * @param viewHolder
         * @param n
         */
        @Override
        public final void onBindViewHolder(
                final RecyclerView.ViewHolder viewHolder,
                final int n) {
            final DeviceViewHolder deviceViewHolder = (DeviceViewHolder)viewHolder;
            final Connection.DeviceInfo deviceInfo = this.devices.get(n);
            deviceViewHolder.binding.deviceName.setText(deviceInfo.name);
            deviceViewHolder.binding.deviceAddress.setText(deviceInfo.address);
            // productId is compared against the platform's LE type, so only an exact
            // DEVICE_TYPE_LE counts as BLE, and dual-mode devices do not.
            final int connType = deviceInfo.productId;

            final boolean isBle = (BluetoothDevice.DEVICE_TYPE_LE == connType);

            // The label is set in both branches because a recycled holder may still show BLE from
            // an earlier row.
            if (isBle)
                deviceViewHolder.binding.deviceType.setText(R.string.ble);
            else
                deviceViewHolder.binding.deviceType.setText("");

            deviceViewHolder.itemView.setOnClickListener(new DeviceClickListener(this, deviceInfo, isBle));
        }

        public final class DeviceViewHolder extends RecyclerView.ViewHolder {
            public DeviceItemBinding binding;

            public DeviceViewHolder(final DeviceItemBinding itemBinding) {
                super(itemBinding.root);
                this.binding = itemBinding;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stops any scan; scanning stays true when devices were found.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        stopScan();

        if (foundDevices.isEmpty()) {
            scanning = false;
        }
    }

    /**
     * On API 31 and later without BLUETOOTH_SCAN, it returns with no change, leaving scanState and
     * the timeout as they were. From idle it does nothing. Otherwise it restores the start button,
     * removes the timeout, stops the scan kind that ScanModeMapper.ordinal maps scanState to, and
     * returns to idle.
     */
    public final void stopScan() {
        if (Build.VERSION.SDK_INT >= 31 && this.requireActivity().checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        if (this.scanState == 1) {
            return;
        }
        this.binding.buttonStopScan.setVisibility(View.GONE);
        this.binding.buttonStartScan.setVisibility(View.VISIBLE);
        this.handler.removeCallbacks(this.scanTimeout);
        final int mode = ScanModeMapper.ordinal(this.scanState);
        // Mode 1 stops the LE scan and mode 2 cancels classic discovery; other values only reset
        // the state.
        if (mode != 1) {
            if (mode == 2 && this.bluetoothAdapter != null) {
                this.bluetoothAdapter.cancelDiscovery();
            }
        }
        else if (this.leScanner != null) {
            this.leScanner.stopScan(this.scanCallback);
        }
        this.scanState = 1;
    }

    /**
     * While scanning it shows foundDevices and the back button and hides the checkbox; the stop
     * button replaces start only while a scan runs. Otherwise it shows stored devices: the
     * compatible ones when the box is checked and that list is non-empty, and all devices in every
     * other case.
     */
    public final void updateViews() {
        if (this.scanning) {
            this.binding.checkBoxCompatibleDevicesOnly.setVisibility(View.GONE);
            this.updateDeviceList(this.foundDevices);
            this.binding.buttonBack.setVisibility(View.VISIBLE);
            if (this.scanState != 1) {
                this.binding.buttonStartScan.setVisibility(View.GONE);
                this.binding.buttonStopScan.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.binding.buttonBack.setVisibility(View.GONE);
            this.binding.buttonStopScan.setVisibility(View.GONE);
            this.binding.buttonStartScan.setVisibility(View.VISIBLE);
            this.binding.checkBoxCompatibleDevicesOnly.setVisibility(View.VISIBLE);
            ArrayList<Connection.DeviceInfo> foundDevices;
            if (this.compatibleDevices.isEmpty()) {
                // With no compatible devices the box is forced off and disabled. If the box was
                // checked, an attached CompatibleOnlyListener also redraws with allDevices.
                this.binding.checkBoxCompatibleDevicesOnly.setChecked(false);
                this.binding.checkBoxCompatibleDevicesOnly.setEnabled(false);
                foundDevices = this.allDevices;
            }
            else {
                if (binding.checkBoxCompatibleDevicesOnly.isChecked()) {
                    foundDevices = this.compatibleDevices;
                }
                else {
                    foundDevices = this.allDevices;
                }
            }
            this.updateDeviceList(foundDevices);
        }
    }
}
