/*
 * Shows a title-less dialog that lists four Bluetooth connection modes and reports the one the
 * user taps. onCreateView pairs each localized label from the bluetooth_connection_type array with
 * a fixed mode key. It hands the pairs and the listener to ConnectionModeAdapter, which builds one
 * row per pair. Each row's ConnectionModeClickListener dismisses the dialog and sends that row's
 * key to the listener.
 */
package app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import databinding.ConnectionModeFragmentBinding;
import util.ViewUtils;

public final class ConnectionModeFragment extends DialogFragment {

    /**
     * Receives the chosen mode key through onTextEntered.
     */
    public final TextResultListener listener;

    // Used by the fragment manager when it recreates the dialog with its activity; having no
    // listener, it is then closed by MainActivity.
    public ConnectionModeFragment() {
        this(null);
    }

    /**
     * A DeviceCallbacks is accepted here and stored as the TextResultListener that the rows report
     * to.
     */
    public ConnectionModeFragment(
            final DeviceCallbacks connectionModeListener) {
        this.listener = connectionModeListener;
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final ConnectionModeFragmentBinding binding = ConnectionModeFragmentBinding.inflate(this.getLayoutInflater());
        final String[] stringArray = this.requireContext().getResources().getStringArray(R.array.bluetooth_connection_type);
        // The string array must hold at least four entries, or indexing throws
        // ArrayIndexOutOfBoundsException. Labels follow the array order, while the keys are fixed.
        final Pair[] object = {new Pair(stringArray[0], "INSECURE_SPP"),new Pair(stringArray[1], "SECURE_SPP"),new Pair(stringArray[2], "INSECURE1"),new Pair(stringArray[3], "INSECURE2")};
        final ConnectionModeAdapter adapter = new ConnectionModeAdapter(object, this.listener);
        binding.list.setAdapter(adapter);
        // The no-title feature must be requested before the window's content is set, so it is done
        // here rather than after the view is returned.
        this.requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        binding.title.setText(R.string.select_connection_mode);

        return binding.root;
    }

    public final class ConnectionModeAdapter extends RecyclerView.Adapter {

        // Outer dialog, dismissed by the row click listener
        public final ConnectionModeFragment fragment = ConnectionModeFragment.this;

        public final TextResultListener listener;

        // Pairs of display label and connection mode key
        public final Pair[] types;

        public ConnectionModeAdapter(
                final Pair[] object,
                final TextResultListener listener) {
            this.listener = listener;
            this.types = object;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            // Inflated without a parent, so the row has no layout params until onBindViewHolder
            // sets them.
            final View view = ConnectionModeFragment.this.getLayoutInflater().inflate(R.layout.connection_mode_element, null, false);
            final TextView textView = (TextView) ViewUtils.findChildViewById(view, R.id.connectionModeName);
            // A row layout that lacks the connectionModeName view fails at once, with the resource
            // name in the message.
            if (textView == null) {
                final String s = "Missing required view with ID: "
                        .concat(view.getResources().getResourceName(R.id.connectionModeName));
                throw new NullPointerException(s);
            }
            final ConstraintLayout layout = (ConstraintLayout) view;
            // The holder keeps the root layout as first and the label TextView as second.
            final Pair v = new Pair(layout, textView);

            return new ConnectionModeViewHolder(v);
        }

        @Override
        public final int getItemCount() {
            // One row per pair, which is four as built in onCreateView.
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
            final String s = (String)this.types[n].first;
            ((TextView)connectionModeViewHolder.binding.second).setText(s);
            // Full width and wrapped height replace the params that were lost by inflating with a
            // null parent.
            connectionModeViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A new listener on each bind keeps the click tied to this row's current position n.
            connectionModeViewHolder.itemView.setOnClickListener(new ConnectionModeClickListener(this, n));
        }

        public final class ConnectionModeViewHolder extends RecyclerView.ViewHolder {
            public Pair binding;

            public ConnectionModeViewHolder(final Pair binding) {
                super((ConstraintLayout)binding.first);

                this.binding = binding;
            }
        }
    }
}
