/*
 * Thin static wrappers over Android calls: one requests runtime permissions from an activity, one
 * asks a fragment whether to show the fine-location rationale, and one opens a GATT client.
 */
package obd.link;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

public final class BluetoothHelper {

    public static void requestPermissionsFor(int requestCode, ComponentActivity activity, String[] permissions) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowLocationRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static BluetoothGatt connectGatt(BluetoothDevice dev, Context ctx, BluetoothGattCallback cb) {
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices. GattConnection calls this only from SDK 23, where this overload
        // exists.
        return dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE);
    }
}
