/*
 * A dialog with no title that lists USB devices above a baud rate field. onCreateView checks that
 * six views exist, builds a BaudRateDialogBinding, and hands devices, listener and the binding to
 * DeviceListAdapter. The adapter's rows show each device's name with its vendor and product IDs,
 * and each row gets a BaudRateClickListener for its device. BaudRateWatcher caps the rate field
 * while the user types, and the editor-action and focus listeners put 38400 in place of zero or
 * empty text. The two preset buttons fill the field: 115200 through UsbDialogClickListener kind 0,
 * and the other through MultiActionClickListener kind 2.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import obd.link.Connection.DeviceInfo;
import databinding.BaudRateDialogBinding;
import layouts.DeviceItemBinding;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class UsbDeviceSelectDialog extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = getLayoutInflater().inflate(R.layout.usb_device_select_dialog, null, false);
        // The first three lookups set missingId before they run. The last three set it in their
        // failure branches instead. Either way, the exception names the view that was absent.
        int missingId = R.id.button115200;
        Button button115200 = (Button) ViewUtils.findChildViewById(v, R.id.button115200);
        if (button115200 != null)
        {
            missingId = R.id.button38400;
            Button button38400 = (Button) ViewUtils.findChildViewById(v, R.id.button38400);
            if (button38400 != null)
            {
                missingId = R.id.deviceList;
                RecyclerView deviceList = (RecyclerView) ViewUtils.findChildViewById(v, R.id.deviceList);
                if (deviceList != null)
                {
                    ConstraintLayout layout = (ConstraintLayout) v;
                    View divider = ViewUtils.findChildViewById(v, R.id.divider);
                    if (divider != null)
                    {
                        EditText editTextRate = (EditText) ViewUtils.findChildViewById(v, R.id.editTextRate);
                        if (editTextRate != null)
                        {
                            TextView textView = (TextView) ViewUtils.findChildViewById(v, R.id.textView);
                            if (textView != null)
                            {
                                BaudRateDialogBinding binding = new BaudRateDialogBinding(layout, button115200,
                                        button38400, deviceList, layout, divider, editTextRate, textView);
                                requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                // devices must be assigned before the view is created. The adapter
                                // keeps this same list and calls size on it, so a null list would
                                // throw.
                                deviceList.setAdapter(new DeviceListAdapter(devices, listener, binding));
                                editTextRate.addTextChangedListener(new BaudRateWatcher(binding));
                                editTextRate.setOnEditorActionListener(new BaudRateEditorActionListener(this));
                                editTextRate.setOnFocusChangeListener(new BaudRateFocusListener(this, binding));
                                button38400.setOnClickListener(new MultiActionClickListener(2, binding));
                                // Setting the text here also runs BaudRateWatcher, which listens
                                // to the same field.
                                button115200.setOnClickListener(new UsbDialogClickListener(0, binding));
                                return layout;
                            }
                            missingId = R.id.textView;
                        }
                        else
                        {
                            missingId = R.id.editTextRate;
                        }
                    }
                    else
                    {
                        missingId = R.id.divider;
                    }
                }
            }
        }
        String resourceName = v.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
    public final AddressListener listener;
    /**
     * Read only in onCreateView, so it must be assigned before the dialog builds its view.
     */
    public ArrayList<DeviceInfo> devices;
    public static final int dialogStyle = 0;
    // Used by the fragment manager when it recreates the dialog with its activity; having no
    // listener, it is then closed by MainActivity.
    public UsbDeviceSelectDialog()
    {
        this(null);
    }

    public UsbDeviceSelectDialog(DeviceCallbacks listener)
    {
        this.listener = listener;
    }

    // Adapter for USB device list
    public final class DeviceListAdapter extends
            RecyclerView.Adapter
            <DeviceListAdapter.DeviceHolder>
    {
        public final UsbDeviceSelectDialog fragment = UsbDeviceSelectDialog.this;
        public final ArrayList<DeviceInfo> devices;
        public final AddressListener listener;
        public final BaudRateDialogBinding binding;

        // Holds the view of the list internal element
        public final class DeviceHolder extends RecyclerView.ViewHolder
        {
            public DeviceItemBinding binding;

            public DeviceHolder(DeviceItemBinding binding)
            {
                super(binding.root);
                this.binding = binding;
            }
        }

        public DeviceListAdapter(ArrayList<DeviceInfo> devices, AddressListener listener, BaudRateDialogBinding binding)
        {
            this.listener = listener;
            this.devices = devices;
            this.binding = binding;
        }

        @Override
        public int getItemCount()
        {
            return devices.size();
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position)
        {
            // device.name must not be null. An empty name shows the unknown string, while a null
            // name would throw on isEmpty.
            DeviceInfo device = devices.get(position);
            String name = device.name;
            if (name.isEmpty())
                name = UsbDeviceSelectDialog.this.getString(R.string.unknown);
            TextView view = holder.binding.deviceName;
            view.setText(name);
            view = holder.binding.deviceInfo;
            // The IDs print as four-digit uppercase hex. For example, a vendorId of 1027 shows as
            // 0403.
            view.setText(String.format(Locale
                    .getDefault(), "VID: %04X, PID: %04X",
                    device.vendorId, device.productId));
            // A new listener tied to the device object is created on each bind, so a recycled
            // holder acts for the device it now shows.
            holder.itemView.setOnClickListener(new BaudRateClickListener(this, device));
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = UsbDeviceSelectDialog.this.getLayoutInflater();
            return new DeviceHolder(DeviceItemBinding.inflate(inflater));
        }
    }
}
