/*
 * Handles a permission request result for a DeviceSelectionFragment. On success, it posts a
 * ScanRunnable to the main looper with a 1 ms delay. On denial, it shows an alert with the
 * location-denied title and message. BluetoothSerialService reads requestKind in write to choose
 * between GATT and socket output.
 */
package obd.link;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultCallback;

import com.elmscansoft.elmscanadaptervalidator.R;

import app.adapter.DeviceSelectionFragment;
import app.adapter.ScanRunnable;

/**
 * Result callback of the location permission request. The kind also tells
 * BluetoothSerialService how to write (0 = GATT, 1 = RFCOMM socket).
 */
public final class PermissionResultCallback implements ActivityResultCallback {
    public final Object owner;
    public final int requestKind;


    @Override
    public void onActivityResult(Object resultBool) {
        DeviceSelectionFragment fragment = (DeviceSelectionFragment) owner;
        boolean success = (boolean) resultBool;
        if (success) {
            // Posting defers the scan to a later main-thread pass instead of running it inside the
            // result callback.
            new Handler(Looper.getMainLooper()).postDelayed(new ScanRunnable(fragment, 0), 1L);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(fragment.getResources().getText(R.string.location_denied_title));
            builder.setMessage(fragment.getResources().getText(R.string.location_denied_message));
            // A null listener makes OK simply close the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    public PermissionResultCallback(int requestKind, Object owner) {
        this.requestKind = requestKind;
        this.owner = owner;
    }
}
