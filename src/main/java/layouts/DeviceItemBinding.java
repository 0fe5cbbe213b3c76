/*
 * Inflates one device row and gathers its name, address, type and info text views so a list can
 * fill them. inflate does the layout work and the lookups, and the constructor only stores what it
 * is handed.
 */
package layouts;

import android.view.LayoutInflater;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elmscansoft.elmscanadaptervalidator.R;

import util.ViewUtils;

/**
 * Views of one device_item row, used by the Bluetooth and the USB device lists.
 */
public final class DeviceItemBinding {
    public final ConstraintLayout root;
    public final TextView deviceName;
    public final TextView deviceAddress;
    public final TextView deviceType;
    public final TextView deviceInfo;

    public DeviceItemBinding(ConstraintLayout root, TextView deviceName, TextView deviceAddress, TextView deviceType, TextView deviceInfo) {
        this.root = root;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceType = deviceType;
        this.deviceInfo = deviceInfo;
    }

    public static DeviceItemBinding inflate(LayoutInflater inflater) {
        // The row is inflated with no parent and is not attached, so the list that uses it must
        // attach it. The cast requires the layout's root to be a ConstraintLayout.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.device_item, null, false);
        // Each id is looked up only among the root's descendants. An id missing from the layout
        // leaves null in that field rather than raising an error.
        return new DeviceItemBinding(root,
                (TextView) ViewUtils.findChildViewById(root, R.id.deviceName),
                (TextView) ViewUtils.findChildViewById(root, R.id.deviceAddress),
                (TextView) ViewUtils.findChildViewById(root, R.id.deviceType),
                (TextView) ViewUtils.findChildViewById(root, R.id.deviceInfo));
    }
}
