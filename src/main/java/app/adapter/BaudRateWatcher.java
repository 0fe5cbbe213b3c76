/*
 * Keeps the baud rate field numeric as the user types. Each edit is parsed, capped at 1000000 and
 * written back, and the cursor is shifted left by however many characters the rewrite removed.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import databinding.BaudRateDialogBinding;

public final class BaudRateWatcher implements TextWatcher
{
    public final BaudRateDialogBinding binding;
    public boolean allowChange;
    public BaudRateWatcher(BaudRateDialogBinding binding)
    {
        this.binding = binding;
        allowChange = true;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (!allowChange)
            return;
        // setText fires this watcher again. Clearing the flag first makes that nested call return
        // before it reformats anything.
        allowChange = false;
        int rate;
        try
        {
            rate = Integer.parseInt(s.toString());
        }
        catch (NumberFormatException e)
        {
            rate = 0;
        }
        if (rate > 1000000)
            rate = 1000000;
        int len = s.length();
        CharSequence fixed = Integer.toString(rate);
        int newLen = fixed.length();
        int pos = binding.rateEdit.getSelectionEnd();
        binding.rateEdit.setText(fixed);
        // Example: "0012" with the cursor at 4 becomes "12", so the cursor goes to 4 - (4 - 2) =
        // 2. Empty or non-numeric text becomes "0".
        int delta = pos - (len - newLen);
        if (delta < 0)
            delta = 0;
        if (delta > fixed.length())
            delta = fixed.length();
        binding.rateEdit.setSelection(delta);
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
