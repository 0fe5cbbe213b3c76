package SerialSettings;

import android.view.View;

/**
 * The View calls of SDK 30 for the state description.
 */
public final class StateDescriptionHelper {
    public static CharSequence getStateDescription(View view) {
        return view.getStateDescription();
    }

    public static void setStateDescription(View view, CharSequence description) {
        view.setStateDescription(description);
    }
}
