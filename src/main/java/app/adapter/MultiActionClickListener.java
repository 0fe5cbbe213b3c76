/*
 * One click listener class serves four buttons, with kind choosing both the action and how target
 * is cast. The actions are: stop the device scan, dismiss a dialog, fill the rate field with
 * 38400, or show MainFragment's help dialog.
 */
package app.adapter;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.elmscansoft.adaptervalidator.MainFragment;

import databinding.BaudRateDialogBinding;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiActionClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        // target must match the type that kind expects, or the cast throws ClassCastException at
        // click time. Every kind above 2, and any negative kind, opens the help dialog.
        switch (this.kind) {
            case 0:
                ((DeviceSelectionFragment) this.target).stopScan();
                return;
            case 1:
                ((DialogFragment) this.target).dismiss();
                return;
            case 2:
                ((BaudRateDialogBinding) this.target).rateEdit.setText("38400");
                return;
            default:
                MainFragment mainFragment = (MainFragment) this.target;
                mainFragment.helpDialog.show(mainFragment.requireActivity().getSupportFragmentManager(), "Connection select dialog");
        }
    }
}
