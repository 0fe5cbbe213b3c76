package app.adapter;

import android.view.View;

import obd.link.Connection;

/**
 * Row click for a device: stops the scan, closes the dialog and hands the device to the main
 * fragment.
 */
public final class DeviceClickListener implements View.OnClickListener {
    public final DeviceSelectionFragment.DeviceAdapter adapter;
    public final Connection.DeviceInfo device;

    public final boolean compatible;

    public DeviceClickListener(DeviceSelectionFragment.DeviceAdapter deviceAdapter, Connection.DeviceInfo deviceInfo, boolean z) {
        this.adapter = deviceAdapter;
        this.device = deviceInfo;
        this.compatible = z;
    }

    @Override
    public final void onClick(View view) {
        DeviceSelectionFragment.DeviceAdapter deviceAdapter = this.adapter;
        Connection.DeviceInfo deviceInfo = this.device;
        boolean z = this.compatible;

        // The scan is stopped before dismissing, so the dialog does not close with a scan still
        // running.
        deviceAdapter.fragment.stopScan();
        deviceAdapter.fragment.dismiss();
        BluetoothCallbacks callbacks = deviceAdapter.callbacks;

        String deviceName = deviceInfo.name;
        String deviceAddress = deviceInfo.address;

        callbacks.fragment.deviceName = deviceName;
        // This field holds the device address, despite its name; connectDevice later reads it from
        // there.
        callbacks.fragment.deviceInfo = deviceAddress;

        // BLE devices use Bluetooth mode 1 and connect at once; others use mode 0 and the
        // connection-mode dialog comes next.
        if (z) {
            callbacks.fragment.bluetoothMode = 1;

            String address =  callbacks.fragment.deviceInfo;
            callbacks.fragment.connectDevice(address);
            return;
        }

        callbacks.fragment.bluetoothMode = 0;
        callbacks.fragment.connectionModeDialog.show(callbacks.fragment.requireActivity().getSupportFragmentManager(), "Bluetooth connection mode select dialog");
    }
}
