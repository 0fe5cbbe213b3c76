package app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.m_2;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import databinding.ConnectionModeFragmentBinding;
import views.ViewFinder;

/**
 * Dialog listing the Bluetooth connection modes; the chosen mode key goes to the listener passed
 * in.
 */
public final class ConnectionModeFragment extends DialogFragment {

    public final TextResultListener listener;

    public ConnectionModeFragment(
            final ConnectionModeListener connectionModeListener) {
        this.listener = connectionModeListener;
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final ConnectionModeFragmentBinding binding = ConnectionModeFragmentBinding.inflate(this.n());
        this.d0();
        // The label array must hold at least four entries, or building the rows below throws.
        final String[] stringArray = this.Y().getResources().getStringArray(R.array.bluetooth_connection_type);
        // Each entry pairs a display label with a fixed mode key; the label order must match the
        // key order.
        final m_2[] object = {new m_2(stringArray[0], "INSECURE_SPP"),new m_2(stringArray[1], "SECURE_SPP"),new m_2(stringArray[2], "INSECURE1"),new m_2(stringArray[3], "INSECURE2")};
        final ConnectionModeAdapter adapter = new ConnectionModeAdapter(object, this.listener);
        binding.modeList.setAdapter(adapter);
        // Feature 1 hides the dialog title bar, and it must be requested before the window content
        // is added.
        this.h0().getWindow().requestFeature(1);
        // The title sits in the layout because the window title bar is hidden.
        binding.title.setText(R.string.select_connection_mode);

        return binding.root;
    }

    public final class ConnectionModeAdapter extends RecyclerView.Adapter {

        // Outer dialog, dismissed by the row click listener
        public final ConnectionModeFragment fragment = ConnectionModeFragment.this;

        public final TextResultListener listener;

        // Pairs of display label and connection mode key
        public final m_2[] types;

        public ConnectionModeAdapter(
                final m_2[] object,
                final TextResultListener listener) {
            this.listener = listener;
            this.types = object;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final View view = ConnectionModeFragment.this.n().inflate(R.layout.connection_mode_element, null, false);
            final TextView textView = (TextView) ViewFinder.findChildView(view, R.id.connectionModeName);
            if (textView == null) {
                // A row layout without the label view fails early with the resource name in the
                // message.
                final String s = "Missing required view with ID: "
                        .concat(view.getResources().getResourceName(R.id.connectionModeName));
                throw new NullPointerException(s);
            }
            final ConstraintLayout layout = (ConstraintLayout) view;
            final m_2 v = new m_2(layout, textView);

            return new ConnectionModeViewHolder(v);
        }

        @Override
        public final int getItemCount() {
            return this.types.length;
        }

        /**
         * Sets the mode label of the row and its click listener.
         * @param viewHolder
         * @param n
         */
        @Override
        public final void onBindViewHolder(
                final RecyclerView.ViewHolder viewHolder, final int n) {
            final ConnectionModeViewHolder connectionModeViewHolder = (ConnectionModeViewHolder)viewHolder;
            // Shows the label half of the pair; the click listener sends the key half.
            final String s = (String)this.types[n].a;
            ((TextView)connectionModeViewHolder.binding.b).setText(s);
            // Rows fill the list width and wrap their height, since inflating with no parent drops
            // the layout's own sizes.
            connectionModeViewHolder.a.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            connectionModeViewHolder.a.setOnClickListener(new ConnectionModeClickListener(this, n));
        }

        public final class ConnectionModeViewHolder extends RecyclerView.ViewHolder {
            public m_2 binding;

            public ConnectionModeViewHolder(final m_2 binding) {
                super((ConstraintLayout)binding.a);

                this.binding = binding;
            }
        }
    }
}
