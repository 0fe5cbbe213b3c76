package SerialSettings;

import android.view.View;

/**
 * Base of the accessibility property tags: which view tag holds the value, its type, the content
 * change type reported for it and the SDK from which the framework keeps it itself.
 */
public abstract class AccessibilityPropertyTag {
    public final int tagKey;
    public final Class<?> type;
    public final int contentChangeType;
    public final int minSdk;

    public AccessibilityPropertyTag(int tagKey, Class<?> type, int contentChangeType, int minSdk) {
        this.tagKey = tagKey;
        this.type = type;
        this.contentChangeType = contentChangeType;
        this.minSdk = minSdk;
    }

    public abstract Object getValue(View view);

    public abstract void setValue(View view, Object value);

    public abstract boolean valuesDiffer(Object oldValue, Object newValue);

    /**
     * Compares two flags, a null counting as false.
     */
    public static boolean areEqual(Boolean a, Boolean b) {
        return (a != null && a) == (b != null && b);
    }
}
