/*
 * Rewrites the IP address field on every text change. Text with exactly three dots is passed
 * through Validator.fixIPAddress. Any other text is replaced by the last accepted value. The
 * cursor is then moved by the difference in length.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import com.elmscansoft.adaptervalidator.Validator;

import databinding.NetworkAddressDialogBinding;

public final class IpAddressWatcher implements TextWatcher
{
    public final NetworkAddressDialogBinding binding;
    public boolean allowChange;
    /**
     * Starts equal to the address that NetworkAddressDialog writes before it adds this watcher.
     */
    public String lastValid;
    public IpAddressWatcher(NetworkAddressDialogBinding binding)
    {
        this.binding = binding;
        allowChange = true;
        lastValid = "192.168.0.10";
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (!allowChange)
            return;
        // Blocks the nested call that the setText below triggers.
        allowChange = false;
        int pos = binding.ipAddressEdit.getSelectionEnd();
        int len = s.length();
        int dcount = 0;
        for (int i = 0; i < s.length(); ++i)
        {
            if (s.charAt(i) == '.')
                ++dcount;
        }
        String fixed;
        // Counting dots rejects any edit that adds or removes a separator, such as deleting a dot.
        if (dcount != 3)
            fixed = lastValid;
        else
            fixed = Validator.fixIPAddress(s.toString());
        int newLen = fixed.length();
        binding.ipAddressEdit.setText(fixed);
        int delta = pos - (len - newLen);
        if (delta < 0)
            delta = 0;
        if (delta > lastValid.length())
            delta = fixed.length();
        binding.ipAddressEdit.setSelection(delta);
        lastValid = fixed;
        allowChange = true;
    }
}
