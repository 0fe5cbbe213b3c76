package app.adapter;

import android.view.View;

/**
 * Mode 0 starts a scan; any other mode is the back button that leaves scan view.
 */
public final class ScanButtonListener implements View.OnClickListener {
    public final int mode;
    public final DeviceSelectionFragment owner;

    public ScanButtonListener(DeviceSelectionFragment deviceSelectionFragment, int i) {
        this.mode = i;
        this.owner = deviceSelectionFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                DeviceSelectionFragment dsFragment = this.owner;
                dsFragment.startScan();
                return;
        }
        DeviceSelectionFragment dsFragment = this.owner;
        // The scan is stopped and the flag cleared before the views are refreshed, so they show
        // the saved lists.
        dsFragment.stopScan();
        dsFragment.scanning = false;
        dsFragment.updateViews();
    }
}
