/*
 * A callback whose behaviour depends on kind, handed to text, address and activity-result sources.
 * A text result with kind 0 picks a connection type; with any other kind it appends a Bluetooth
 * mode number to deviceInfo and connects. An address result stores name and address apart and
 * connects. An activity result with kind 3 checks the write-permission grant before saving; with
 * any other kind it takes a Boolean WiFi SSID access outcome and continues the WiFi choice.
 */
package app.adapter;

import android.app.AlertDialog;

import com.elmscansoft.adaptervalidator.MainFragment;
import com.elmscansoft.elmscanadaptervalidator.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public final class DeviceCallbacks implements TextResultListener, AddressListener, androidx.activity.result.ActivityResultCallback
{
    public final int kind;
    public final MainFragment fragment;

    @Override
    public void onTextEntered(String name)
    {
        switch (this.kind)
        {
            case 0:
                this.fragment.chooseConnection(name);
                break;
            default:
                // Appending the selected connection mode to the device info
                int mode = 0;

                // Unknown names leave mode at 0, so deviceInfo always gains a numeric suffix.
                switch (name)
                {
                    case "SECURE_SPP":
                        mode = 1;
                        break;
                    case "INSECURE1":
                        mode = 2;
                        break;
                    case "INSECURE2":
                        mode = 3;
                        break;
                }

                // For example, deviceInfo "Dev;AA" with name "INSECURE1" becomes "Dev;AA;2". Each
                // call appends another field to whatever deviceInfo holds at that moment.
                this.fragment.deviceInfo = String.format(Locale.getDefault(),
                        "%s;%d", this.fragment.deviceInfo, mode);

                this.fragment.connectDevice(this.fragment.deviceInfo);
        }
    }

    @Override
    public void onAddressEntered(String name, String address)
    {
        // Unlike the Bluetooth callback, the name is kept in deviceName and deviceInfo holds only
        // the address.
        this.fragment.deviceName = name;
        this.fragment.deviceInfo = address;
        this.fragment.connectDevice(this.fragment.deviceInfo);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onActivityResult(Object result)
    {
        switch (this.kind)
        {
            case 3:
                // Saving result file
                Map<String, Boolean> grants = (Map<String, Boolean>)result;
                ArrayList<Boolean> check = new ArrayList<>(grants.values());

                // The check needs at least two grant entries and a true first value; anything else
                // shows the save error dialog.
                if ((check.size() > 1) && check.get(0).equals(true))
                    this.fragment.saveResults();
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());

                    builder.setTitle(R.string.save_file_error);
                    builder.setMessage(this.fragment.getString(R.string.write_permission_is_not_granted));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                break;
            default:
                // Asking for WiFi SSID name
                Boolean res = (Boolean)result;

                // A false result only adds a short snackbar. The flow still goes on, with
                // "WIFIPERM" chosen in place of "WIFI".
                if (!res)
                    this.fragment.showSnackbar(this.fragment.getString(R.string.unable_to_get_access_point_ssid), Snackbar.LENGTH_SHORT);

                this.fragment.chooseConnection(res ? "WIFI" : "WIFIPERM");
        }
    }

    public DeviceCallbacks(MainFragment fragment, int _kind)
    {
        this.kind = _kind;
        this.fragment = fragment;
    }
}
