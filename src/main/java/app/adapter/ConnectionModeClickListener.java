/*
 * Handles a tap on one connection mode row: it closes the dialog, then passes that row's mode key
 * to the listener.
 */
package app.adapter;

import android.view.View;

public final class ConnectionModeClickListener implements View.OnClickListener {
    public final ConnectionModeFragment.ConnectionModeAdapter adapter;

    public final int position;

    public ConnectionModeClickListener(ConnectionModeFragment.ConnectionModeAdapter connectionModeAdapter, int i) {
        adapter = connectionModeAdapter;
        position = i;
    }

    @Override
    public final void onClick(View view) {
        adapter.fragment.dismiss();
        // The second element of the pair at position is the key string, not the displayed label.
        adapter.listener.onTextEntered((String) adapter.types[position].second);
    }
}
