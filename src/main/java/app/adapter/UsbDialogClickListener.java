/*
 * Click handler shared by two kinds of target. Kind 0 writes 115200 into the baud rate field of a
 * BaudRateDialogBinding. Any other kind treats target as a MainFragment, sets its state to 7 and
 * calls finishCommands.
 */
package app.adapter;

import android.view.View;

import com.elmscansoft.adaptervalidator.MainFragment;

import databinding.BaudRateDialogBinding;

public final class UsbDialogClickListener implements View.OnClickListener
{
    public final Object target;
    public final int kind;
    public UsbDialogClickListener(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public void onClick(View v)
    {
        switch (kind)
        {
            case 0:
                BaudRateDialogBinding binding = (BaudRateDialogBinding)target;
                // The new text passes through BaudRateWatcher like typed input, and is well under
                // its 1000000 cap.
                binding.rateEdit.setText("115200");
                break;
            default:
                MainFragment fragment = (MainFragment)target;
                if (fragment.state == 2)
                {
                    // Only in state 2 is the retry count first set one past maxRetries before the
                    // connection is disconnected. The state change and finishCommands follow in
                    // every case.
                    fragment.engine.retryCount = fragment.engine.maxRetries + 1;
                    fragment.engine.connection.disconnect();
                }
                fragment.state = 7;
                fragment.finishCommands();
                break;
        }
    }
}
