/*
 * Applies the same 38400 default to the baud rate field on every focus change, both gained and
 * lost, since hasFocus is never checked.
 */
package app.adapter;

import android.view.View;
import android.widget.EditText;

import databinding.BaudRateDialogBinding;

public final class BaudRateFocusListener implements View.OnFocusChangeListener
{
    public final UsbDeviceSelectDialog dialog;
    public final BaudRateDialogBinding binding;
    public BaudRateFocusListener(UsbDeviceSelectDialog dialog, BaudRateDialogBinding binding)
    {
        this.dialog = dialog;
        this.binding = binding;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // The field comes from the binding, not from the view passed in. For example, "abc" or "0"
        // is rewritten as "38400".
        EditText view = binding.rateEdit;
        String text = view.getText().toString();
        int rate;
        try
        {
            rate = Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            rate = 0;
        }
        if (rate == 0)
            rate = 38400;
        view.setText(Integer.toString(rate));
    }
}
