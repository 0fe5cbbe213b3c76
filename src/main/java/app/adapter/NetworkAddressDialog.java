/*
 * A dialog with no title that asks for a network address and a port. onCreateView checks that
 * eight views exist and builds a NetworkAddressDialogBinding from the button and the two edit
 * fields. It fills in default values, then attaches IpAddressWatcher and PortWatcher so each field
 * is reformatted as it is typed. The OK button uses DialogButtonClickListener kind 0, which
 * dismisses the dialog and hands both raw strings to listener.
 */
package app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.elmscansoft.elmscanadaptervalidator.R;

import databinding.NetworkAddressDialogBinding;
import util.ViewUtils;

public final class NetworkAddressDialog extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = getLayoutInflater().inflate(R.layout.network_address_dialog, null, false);
        // missingId is moved to each view before its lookup, so the exception names the first view
        // that was not found. The labels, divider and barrier are only checked for presence, not
        // kept.
        int missingId = R.id.OKButton;
        Button okButton = (Button) ViewUtils.findChildViewById(v, R.id.OKButton);
        if (okButton != null)
        {
            missingId = R.id.divider2;
            if (ViewUtils.findChildViewById(v, R.id.divider2) != null)
            {
                missingId = R.id.header;
                if ((TextView) ViewUtils.findChildViewById(v, R.id.header) != null)
                {
                    missingId = R.id.ipAddressEdit;
                    EditText ipAddressEdit = (EditText) ViewUtils.findChildViewById(v, R.id.ipAddressEdit);
                    if (ipAddressEdit != null)
                    {
                        missingId = R.id.ipAddressLabel;
                        if ((TextView) ViewUtils.findChildViewById(v, R.id.ipAddressLabel) != null)
                        {
                            missingId = R.id.labelsBarrier;
                            if ((Barrier) ViewUtils.findChildViewById(v, R.id.labelsBarrier) != null)
                            {
                                missingId = R.id.portEdit;
                                EditText portEdit = (EditText) ViewUtils.findChildViewById(v, R.id.portEdit);
                                if (portEdit != null)
                                {
                                    missingId = R.id.portLabel;
                                    if ((TextView) ViewUtils.findChildViewById(v, R.id.portLabel) != null)
                                    {
                                        // The root of the layout must be a ConstraintLayout for
                                        // this cast to succeed.
                                        ConstraintLayout layout = (ConstraintLayout) v;
                                        NetworkAddressDialogBinding binding =
                                                new NetworkAddressDialogBinding(layout, okButton, ipAddressEdit, portEdit);
                                        // Requested here because a window feature must be set
                                        // before the dialog gets its content.
                                        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        // The defaults are written before the watchers are
                                        // attached, so they are not run through them.
                                        // IpAddressWatcher starts with this same address as its
                                        // last valid value.
                                        ipAddressEdit.setText("192.168.0.10");
                                        portEdit.setText("35000");
                                        ipAddressEdit.addTextChangedListener(new IpAddressWatcher(binding));
                                        // Each watcher keeps its own re-entry flag, so
                                        // reformatting one field does not block the other.
                                        portEdit.addTextChangedListener(new PortWatcher(binding));
                                        // Kind 0 tells the shared click listener to read the
                                        // binding as the address and port fields.
                                        okButton.setOnClickListener(new DialogButtonClickListener(this, binding, 0));
                                        return layout;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        String resourceName = v.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Null when the dialog is created through the no-argument constructor.
     */
    public final AddressListener listener;
    // Used by the fragment manager when it recreates the dialog with its activity; having no
    // listener, it is then closed by MainActivity.
    public NetworkAddressDialog()
    {
        this(null);
    }

    public NetworkAddressDialog(BluetoothCallbacks listener)
    {
        this.listener = listener;
    }
}
