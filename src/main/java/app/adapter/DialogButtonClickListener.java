/*
 * Handles the OK button of the two text-entry dialogs. Kind 0 reads the address and port fields of
 * a NetworkAddressDialog. Any other kind reads the file name of a SaveFileDialog. fragment and
 * target must match the kind, or the casts throw ClassCastException.
 */
package app.adapter;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import databinding.NetworkAddressDialogBinding;
import databinding.SaveFileDialogBinding;

public final class DialogButtonClickListener implements View.OnClickListener
{
    public final DialogFragment fragment;
    public final Object target;
    public final int kind;
    public DialogButtonClickListener(DialogFragment fragment, Object target, int kind)
    {
        this.kind = kind;
        this.fragment = fragment;
        this.target = target;
    }
    @Override
    public void onClick(View v)
    {
        switch (kind)
        {
            case 0:
            {
                NetworkAddressDialog dialog = (NetworkAddressDialog)fragment;
                NetworkAddressDialogBinding binding = (NetworkAddressDialogBinding)target;
                // The dialog is dismissed before its listener is called, so the listener runs
                // after dismissal has been requested.
                dialog.dismiss();
                dialog.listener.onAddressEntered(binding.ipAddressEdit.getText().toString(), binding.portEdit.getText().toString());
                break;
            }
            default:
            {
                SaveFileDialog dialog = (SaveFileDialog)fragment;
                SaveFileDialogBinding binding = (SaveFileDialogBinding)target;
                dialog.dismiss();
                // The file name is passed exactly as typed, with no trimming or checks here.
                dialog.listener.onTextEntered(binding.filenameEdit.getText().toString());
                break;
            }
        }
    }
}
