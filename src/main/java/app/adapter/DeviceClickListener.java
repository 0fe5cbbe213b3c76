/*
 * Handles a tap on a device row: it stops the scan, closes the device dialog and records the
 * device's name and address on the callbacks' fragment. A BLE device is connected at once with
 * bluetoothMode 1. Any other device gets bluetoothMode 0 and the connection mode dialog is shown.
 */
package app.adapter;

import android.view.View;

import obd.link.Connection;

public final class DeviceClickListener implements View.OnClickListener {
    public final DeviceSelectionFragment.DeviceAdapter adapter;
    public final Connection.DeviceInfo device;

    public final boolean isBle;

    public DeviceClickListener(DeviceSelectionFragment.DeviceAdapter deviceAdapter, Connection.DeviceInfo deviceInfo, boolean isBle) {
        this.adapter = deviceAdapter;
        this.device = deviceInfo;
        this.isBle = isBle;
    }

    @Override
    public final void onClick(View view) {
        // Stopped before dismissing, so no scan or timeout keeps running once the dialog is gone.
        adapter.fragment.stopScan();
        adapter.fragment.dismiss();
        BluetoothCallbacks callbacks = adapter.callbacks;

        callbacks.fragment.deviceName = device.name;
        callbacks.fragment.deviceInfo = device.address;

        if (isBle) {
            callbacks.fragment.bluetoothMode = 1;

            callbacks.fragment.connectDevice(callbacks.fragment.deviceInfo);
            return;
        }

        callbacks.fragment.bluetoothMode = 0;
        callbacks.fragment.connectionModeDialog.show(callbacks.fragment.requireActivity().getSupportFragmentManager(), "Bluetooth connection mode select dialog");
    }
}
