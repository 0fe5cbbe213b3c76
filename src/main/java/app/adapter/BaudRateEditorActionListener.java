/*
 * Normalises the baud rate field when an editor action such as Done fires. Text that is empty, not
 * a number or zero becomes 38400, and any other value is written back in plain decimal, so
 * "0115200" becomes "115200".
 */
package app.adapter;

import android.view.KeyEvent;
import android.widget.TextView;

public final class BaudRateEditorActionListener implements TextView.OnEditorActionListener
{
    public final UsbDeviceSelectDialog dialog;
    public BaudRateEditorActionListener(UsbDeviceSelectDialog dialog)
    {
        this.dialog = dialog;
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        String text = v.getText().toString();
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
        v.setText(Integer.toString(rate));
        // Returning true marks the action as handled.
        return true;
    }
}
