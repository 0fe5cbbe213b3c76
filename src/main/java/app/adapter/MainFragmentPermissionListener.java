/*
 * Positive button handler that requests fine location permission through MainFragment's
 * locationPermissionLauncher. The result returns to the callback that launcher was registered
 * with.
 */
package app.adapter;

import android.content.DialogInterface;

import com.elmscansoft.adaptervalidator.MainFragment;

public final class MainFragmentPermissionListener implements DialogInterface.OnClickListener {
    public final MainFragment mainFragment;

    public MainFragmentPermissionListener(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        mainFragment.locationPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
    }
}
