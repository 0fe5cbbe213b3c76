package app.adapter;

import android.view.View;

/**
 * Row click for the profile-mode list; reports the value of the clicked item.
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
        ConnectionTypeDialog.ConnectionTypeAdapter selfAdapter = this.adapter;
        int selfPosition = this.position;

        // Dismisses the dialog first, then passes on the value of the item at this row's position.
        selfAdapter.fragment.dismiss();
        selfAdapter.listener.onTextEntered(selfAdapter.items.get(selfPosition).value);
    }
}
