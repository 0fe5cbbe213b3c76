/*
 * Gathers the dialog's root, its back, start-scan and stop-scan buttons, the compatible-only check
 * box, the device list and the empty-list image and text, so code that drives the dialog can reach
 * each view directly. Nothing here inflates or searches the layout, so the caller must pass views
 * that have already been found.
 */
package databinding;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of device_selection_dialog.
 */
public final class DeviceSelectionBinding {
    public final ConstraintLayout root;
    public final Button buttonBack;
    public final Button buttonStartScan;
    public final Button buttonStopScan;
    public final CheckBox checkBoxCompatibleDevicesOnly;
    public final RecyclerView deviceList;
    public final ImageView imageNoDevices;
    public final TextView textNoDevices;

    /**
     * Each argument is stored unchanged in its own field, and null is not rejected.
     */
    public DeviceSelectionBinding(ConstraintLayout root, Button buttonBack, Button buttonStartScan, Button buttonStopScan, CheckBox checkBoxCompatibleDevicesOnly, RecyclerView deviceList, ImageView imageNoDevices, TextView textNoDevices) {
        this.root = root;
        this.buttonBack = buttonBack;
        this.buttonStartScan = buttonStartScan;
        this.buttonStopScan = buttonStopScan;
        this.checkBoxCompatibleDevicesOnly = checkBoxCompatibleDevicesOnly;
        this.deviceList = deviceList;
        this.imageNoDevices = imageNoDevices;
        this.textNoDevices = textNoDevices;
    }
}
