package app.adapter;

import android.view.View;

/**
 * Row click for the connection type list; reports the value of the clicked item.
 */
public final class ModeItemClickListener implements View.OnClickListener {
    public final ConnectionTypeDialog.ConnectionTypeAdapter adapter;
    public final int position;

    public ModeItemClickListener(ConnectionTypeDialog.ConnectionTypeAdapter profileModeAdapter, int i) {
        this.adapter = profileModeAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        // Dismisses the dialog first, then passes on the value of the item at this row's position.
        adapter.fragment.dismiss();
        adapter.listener.onTextEntered(adapter.items.get(position).value);
    }
}
