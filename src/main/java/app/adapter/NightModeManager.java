/*
 * Turns a theme preference string into a night mode value and stores it in
 * ThemeDelegate.nightMode. When the value changed, it re-applies night mode on every delegate
 * still reachable.
 */
package app.adapter;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import theme.ThemeDelegate;

public final class NightModeManager {
    /**
     * Maps a theme preference value ("dark" or "light") to a night mode and applies it to all live delegates.
     * @param typeString theme preference value
     */
    public static void setDefaultNightMode(
            final String typeString) {

        int parseArgument;
        // A null string throws NullPointerException in the switch; any value other than dark or
        // light maps to -1.
        switch (typeString) {
            case "dark":
                parseArgument = 2;
                break;
            case "light":
                parseArgument = 1;
                break;
            default:
                parseArgument = -1;
                break;
        }

        // Values -1 to 3 are accepted, but the mapping above only yields -1, 1 and 2.
        switch (parseArgument) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
                // An unchanged value returns without touching any delegate.
                if (ThemeDelegate.nightMode != parseArgument) {
                    ThemeDelegate.nightMode = parseArgument;
                    // The weak reference list is walked under delegatesLock, so code that also
                    // holds the lock cannot change it during iteration.
                    synchronized (ThemeDelegate.delegatesLock) {
                        final Iterator<WeakReference<ThemeDelegate>> iterator = ThemeDelegate.delegates.iterator();

                        while (iterator.hasNext()) {
                            final ThemeDelegate delegate = iterator
                                    .next()
                                    .get();

                            // Skip delegates that have been garbage collected
                            if (delegate != null) {
                                delegate.applyNightMode();
                            }
                        }

                        return;
                    }
                }
                return;
            default:
                Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
                return;
        }
    }
}
