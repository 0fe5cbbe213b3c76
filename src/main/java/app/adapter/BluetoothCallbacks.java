/*
 * Routes dialog and permission results back to MainFragment for the Bluetooth flow. An entered
 * address becomes deviceInfo and starts a connection. An entered file name becomes autoSaveName
 * before saving. A permission result either retries the Bluetooth choice or shows an error dialog.
 */
package app.adapter;

import android.app.AlertDialog;

import com.elmscansoft.adaptervalidator.MainFragment;
import com.elmscansoft.elmscanadaptervalidator.R;

import java.util.ArrayList;
import java.util.Map;

public final class BluetoothCallbacks implements AddressListener, TextResultListener, androidx.activity.result.ActivityResultCallback
{
    public final MainFragment fragment;

    @Override
    public void onAddressEntered(String name, String address)
    {
        // Name and address are joined with a semicolon, so connectDevice gets both in one string.
        this.fragment.deviceInfo = String.format("%s;%s", name, address);
        this.fragment.connectDevice(this.fragment.deviceInfo);
    }

    @Override
    public void onTextEntered(String fileName)
    {
        this.fragment.autoSaveName = fileName;
        this.fragment.saveResults();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onActivityResult(Object result)
    {
        // Try the connection again
        Map<String, Boolean> grants = (Map<String, Boolean>)result;
        ArrayList<Boolean> check = new ArrayList<>(grants.values());

        // The result is read as a map of permission grants. Only the first value in the map's
        // iteration order is checked, and a map with fewer than two entries counts as refused even
        // if its one value is true.
        if ((check.size() > 1) && check.get(0).equals(true))
            this.fragment.chooseConnection("BT");
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());

            builder.setTitle(R.string.bluetooth_permission_error);
            builder.setMessage(R.string.bluetooth_permission_is_not_granted);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    public BluetoothCallbacks(MainFragment fragment)
    {
        this.fragment = fragment;
    }
}
