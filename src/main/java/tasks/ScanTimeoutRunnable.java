package tasks;

import app.adapter.DeviceSelectionFragment;

/**
 * Ends a scan that is still running when its time is up.
 */
public final class ScanTimeoutRunnable implements Runnable {
    public final DeviceSelectionFragment fragment;

    public ScanTimeoutRunnable(DeviceSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.stopScan();
    }
}
