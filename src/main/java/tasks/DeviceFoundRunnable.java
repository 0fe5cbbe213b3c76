package tasks;

import android.bluetooth.BluetoothDevice;

import app.adapter.DeviceSelectionFragment;

/**
 * Adds a device found by classic discovery to the dialog's list, on the UI thread.
 */
public final class DeviceFoundRunnable implements Runnable {
    public final int kind;
    public final DeviceSelectionFragment fragment;
    public final BluetoothDevice device;

    public DeviceFoundRunnable(int kind, DeviceSelectionFragment fragment, BluetoothDevice device) {
        this.kind = kind;
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void run() {
        DeviceSelectionFragment.onDeviceFound(fragment, device);
    }
}
