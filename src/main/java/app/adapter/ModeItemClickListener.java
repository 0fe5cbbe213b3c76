package app.adapter;

import android.view.View;

/**
 * Row click for the profile-mode list; reports the value of the clicked item.
 */
public final class ModeItemClickListener implements View.OnClickListener {
    public final ProfileFragment.ProfileModeAdapter adapter;
    public final int position;

    public ModeItemClickListener(ProfileFragment.ProfileModeAdapter profileModeAdapter, int i) {
        this.adapter = profileModeAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        ProfileFragment.ProfileModeAdapter selfAdapter = this.adapter;
        int selfPosition = this.position;

        // Dismisses the dialog first, then passes on the value of the item at this row's position.
        selfAdapter.fragment.f0(false, false);
        selfAdapter.listener.onModeSelected(selfAdapter.items.get(selfPosition).value);
    }
}
