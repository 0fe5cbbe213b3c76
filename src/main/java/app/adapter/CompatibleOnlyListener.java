/*
 * Refilters the device dialog's list when the compatible-only box is toggled.
 */
package app.adapter;

import android.widget.CompoundButton;

public final class CompatibleOnlyListener implements CompoundButton.OnCheckedChangeListener {
    public final DeviceSelectionFragment owner;

    public CompatibleOnlyListener(DeviceSelectionFragment deviceSelectionFragment) {
        this.owner = deviceSelectionFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ignored during a scan, when found devices are shown. A checked box with no compatible
        // devices still shows all devices.
        if (!owner.scanning) {
            owner.updateDeviceList(isChecked && !owner.compatibleDevices.isEmpty() ? owner.compatibleDevices : owner.allDevices);
        }
    }
}
