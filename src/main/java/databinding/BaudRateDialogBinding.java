/*
 * Holds the views of one dialog layout as final fields, set once by the constructor. Nothing here
 * inflates or finds views, so the caller passes each one in. The fields give a device list, two
 * buttons, a rate field and a text view to the dialog that uses them.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of usb_device_select_dialog; its root is passed as the container too.
 */
public final class BaudRateDialogBinding {
    public final ConstraintLayout root;
    public final Button button115200;
    public final Button button38400;
    public final RecyclerView deviceList;
    /**
     * Receives the same layout as root, as the class comment says, so either field reaches the
     * same view.
     */
    public final ConstraintLayout container;
    public final View divider;
    public final EditText rateEdit;
    public final TextView textView;

    public BaudRateDialogBinding(ConstraintLayout root, Button button115200, Button button38400, RecyclerView deviceList, ConstraintLayout container, View divider, EditText rateEdit, TextView textView) {
        this.root = root;
        this.button115200 = button115200;
        this.button38400 = button38400;
        this.deviceList = deviceList;
        this.container = container;
        this.divider = divider;
        this.rateEdit = rateEdit;
        this.textView = textView;
    }
}
