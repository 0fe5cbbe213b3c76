package theme;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Applies the app's night mode to one live activity; NightModeManager walks every registered one.
 */
public final class ThemeDelegate {
    public static int nightMode = -1;
    public static final Object delegatesLock = new Object();
    public static final ArrayList<WeakReference<ThemeDelegate>> delegates = new ArrayList<>();

    public final AppCompatActivity activity;

    /**
     * Registers the delegate and applies the current mode to its activity.
     */
    public ThemeDelegate(AppCompatActivity activity) {
        this.activity = activity;
        synchronized (delegatesLock) {
            for (int i = delegates.size() - 1; i >= 0; i--) {
                if (delegates.get(i).get() == null)
                    delegates.remove(i);
            }
            delegates.add(new WeakReference<>(this));
        }
        applyNightMode();
    }

    public void applyNightMode() {
        activity.getDelegate().setLocalNightMode(nightMode);
    }
}
