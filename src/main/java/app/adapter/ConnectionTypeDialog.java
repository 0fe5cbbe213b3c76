/*
 * Shows a dialog with no title that lists the connection types whose bits are set in enabledTypes,
 * one row per type with an icon and a label. onCreateView builds the list and hands it, together
 * with listener, to the inner adapter. The adapter binds each row and attaches a
 * ModeItemClickListener carrying that row's position. The constructor fixes enabledTypes, so all
 * three rows appear, in the order Bluetooth, Wi-Fi, USB.
 */
package app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import databinding.ConnectionModeFragmentBinding;
import databinding.ConnectionTypeElementBinding;
import util.ViewUtils;

import java.util.ArrayList;

public final class ConnectionTypeDialog extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ConnectionModeFragmentBinding binding = ConnectionModeFragmentBinding.inflate(getLayoutInflater());
        // A window feature must be requested before the dialog gets its content, and the view
        // returned here has not yet been installed.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        binding.title.setText(R.string.select_connection_type);
        ArrayList<ConnectionType> items = new ArrayList<>();
        // Bit 1 adds Bluetooth, bit 2 adds Wi-Fi and bit 4 adds USB. Each row also carries a tag
        // string: "BT", "WIFI" or "USB".
        if ((enabledTypes & 1) != 0)
            items.add(new ConnectionType(R.drawable.ic_baseline_bluetooth_24, getString(R.string.bluetooth), "BT"));
        if ((enabledTypes & 2) != 0)
            items.add(new ConnectionType(R.drawable.ic_baseline_wifi_24, getString(R.string.wifi), "WIFI"));
        if ((enabledTypes & 4) != 0)
            items.add(new ConnectionType(R.drawable.ic_baseline_usb_24, getString(R.string.usb), "USB"));
        ConnectionTypeAdapter adapter = new ConnectionTypeAdapter(items, listener);
        binding.list.setAdapter(adapter);
        return binding.root;
    }

    // Adapter for connection type selection RecyclerView
    public final class ConnectionTypeAdapter extends RecyclerView.Adapter<ConnectionTypeAdapter.ConnectionTypeHolder>
    {
        public final ConnectionTypeDialog fragment = ConnectionTypeDialog.this;
        public final ArrayList<ConnectionType> items;
        public final TextResultListener listener;

        // Holds the view of the list internal element
        public final class ConnectionTypeHolder extends RecyclerView.ViewHolder
        {
            public ConnectionTypeElementBinding binding;
            public ConnectionTypeHolder(ConnectionTypeElementBinding binding)
            {
                super(binding.rootView);
                this.binding = binding;
            }
        }

        /**
         * Keeps the given list as it is. Rows are read from it by position, so its order is the
         * order shown on screen.
         */
        public ConnectionTypeAdapter(ArrayList<ConnectionType> items, TextResultListener listener)
        {
            this.listener = listener;
            this.items = items;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ConnectionTypeHolder holder, int position)
        {
            ConnectionType item = items.get(position);
            // The row was inflated without a parent, so the layout params from its XML were
            // dropped. This gives it full width and content height instead.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.binding.icon.setImageResource(item.iconRes);
            holder.binding.name.setText(item.label);
            // A new listener is created on each bind with the current position, so a recycled
            // holder reports the row it now shows.
            holder.itemView.setOnClickListener(new ModeItemClickListener(this, position));
        }

        @Override
        public ConnectionTypeHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // missingId is moved to each view before its lookup, so the exception below names the
            // first required view that was not found.
            View v = ConnectionTypeDialog.this.getLayoutInflater().inflate(R.layout.connection_type_element, null, false);
            int missingId = R.id.connectionIcon;
            ImageView icon = (ImageView) ViewUtils.findChildViewById(v, R.id.connectionIcon);
            if (icon != null)
            {
                missingId = R.id.connectionName;
                TextView name = (TextView) ViewUtils.findChildViewById(v, R.id.connectionName);
                if (name != null)
                {
                    // The root of the row layout must be a ConstraintLayout, or this cast throws.
                    ConstraintLayout layout = (ConstraintLayout) v;
                    ConnectionTypeElementBinding binding = new ConnectionTypeElementBinding(layout, icon, name);
                    return new ConnectionTypeHolder(binding);
                }
            }
            String message = "Missing required view with ID: ".concat(v.getResources().getResourceName(missingId));
            throw new NullPointerException(message);
        }
    }

    /**
     * Receives the chosen connection type. It is null when the no-argument constructor is used.
     */
    public final TextResultListener listener;
    /**
     * A bit mask of the types offered. Only bits 1, 2 and 4 are read.
     */
    public final int enabledTypes;
    // Used by the fragment manager when it recreates the dialog with its activity; having no
    // listener, it is then closed by MainActivity.
    public ConnectionTypeDialog()
    {
        this(null);
    }

    public ConnectionTypeDialog(DeviceCallbacks listener)
    {
        this.listener = listener;
        // every connection type bit set
        enabledTypes = 16777215;
    }
}
