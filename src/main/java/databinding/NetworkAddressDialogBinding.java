/*
 * Carries the address dialog's root, OK button, IP address field and port field. The constructor
 * checks nothing, so a binding can hold nulls, as the field-watcher tests do.
 */
package databinding;

import android.widget.Button;
import android.widget.EditText;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of network_address_dialog.
 */
public final class NetworkAddressDialogBinding {
    public final ConstraintLayout root;
    public final Button okButton;
    public final EditText ipAddressEdit;
    public final EditText portEdit;

    public NetworkAddressDialogBinding(ConstraintLayout root, Button okButton, EditText ipAddressEdit, EditText portEdit) {
        this.root = root;
        this.okButton = okButton;
        this.ipAddressEdit = ipAddressEdit;
        this.portEdit = portEdit;
    }
}
