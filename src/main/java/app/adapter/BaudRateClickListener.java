/*
 * Handles the confirm click for a USB device. It closes the dialog and reads the baud rate typed
 * in rateEdit, raising anything below 9600 to 9600. It writes the adjusted value back and passes
 * the device name and a "vendorId;productId;baud" address to the adapter's listener.
 */
package app.adapter;

import android.view.View;

import obd.link.Connection;

import java.util.Locale;

public final class BaudRateClickListener implements View.OnClickListener
{
    public final UsbDeviceSelectDialog.DeviceListAdapter adapter;
    public final Connection.DeviceInfo device;

    @Override
    public void onClick(View view)
    {
        this.adapter.fragment.dismiss();
        // parseInt throws NumberFormatException on empty or non-numeric text, and the dialog has
        // already been dismissed by then.
        int baudRate = Integer.parseInt(this.adapter.binding.rateEdit.getText().toString());

        if (baudRate < 9600)
            baudRate = 9600;

        this.adapter.binding.rateEdit.setText(Integer.toString(baudRate));
        // For example, vendor 1, product 2 and a typed 4800 give the address "1;2;9600".
        this.adapter.listener.onAddressEntered(device.name, String.format(Locale.getDefault(),
                "%d;%d;%d", device.vendorId, device.productId, baudRate));
    }

    public BaudRateClickListener(UsbDeviceSelectDialog.DeviceListAdapter adapter, Connection.DeviceInfo device)
    {
        this.adapter = adapter;
        this.device = device;
    }
}
