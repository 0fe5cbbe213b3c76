/*
 * Positive button of the location rationale dialog. It launches the fine location permission
 * request through the device dialog's launcher, whose result goes to the callback registered in
 * that fragment's constructor.
 */
package app.adapter;

import android.content.DialogInterface;

public final class LocationPermissionListener implements DialogInterface.OnClickListener {
    public final DeviceSelectionFragment owner;

    public LocationPermissionListener(DeviceSelectionFragment deviceSelectionFragment) {
        this.owner = deviceSelectionFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.permissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
    }
}
