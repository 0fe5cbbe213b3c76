/*
 * Keeps the port field numeric after each edit. The text is parsed, and input that cannot be
 * parsed or is out of range becomes 0. The result is written back, with the cursor moved by the
 * change in length.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import databinding.NetworkAddressDialogBinding;

public final class PortWatcher implements TextWatcher
{
    public final NetworkAddressDialogBinding binding;
    public boolean allowChange;
    public PortWatcher(NetworkAddressDialogBinding binding)
    {
        this.binding = binding;
        allowChange = true;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (!allowChange)
            return;
        // setText re-enters this method, and the cleared flag makes that call return at once.
        allowChange = false;
        int port;
        try
        {
            port = Integer.parseInt(s.toString());
        }
        catch (NumberFormatException e)
        {
            port = 0;
        }
        // Values above 65535 reset to 0.
        if (port > 65535)
            port = 0;
        int len = s.length();
        CharSequence fixed = Integer.toString(port);
        int newLen = fixed.length();
        int pos = binding.portEdit.getSelectionEnd();
        binding.portEdit.setText(fixed);
        // Example: "70000" with the cursor at 5 becomes "0", so the cursor goes to 5 - (5 - 1) =
        // 1. Deleting every digit leaves "0".
        int delta = pos - (len - newLen);
        if (delta < 0)
            delta = 0;
        // The cursor is clamped to the range 0 to the new length, because setSelection rejects
        // positions outside the text.
        if (delta > fixed.length())
            delta = fixed.length();
        binding.portEdit.setSelection(delta);
        allowChange = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }
}
