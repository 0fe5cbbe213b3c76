/*
 * Handles the device dialog's start and back buttons. Mode 0 starts a scan; any other mode stops
 * it, clears scanning and redraws the stored device list.
 */
package app.adapter;

import android.view.View;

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
                owner.startScan();
                return;
        }
        owner.stopScan();
        owner.scanning = false;
        owner.updateViews();
    }
}
