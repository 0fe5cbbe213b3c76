package SerialSettings;

import android.view.View;

/**
 * The View calls of SDK 28 for the heading flag and the pane title.
 */
public final class ViewAccessibilityHelper {
    public static boolean isHeading(View view) {
        return view.isAccessibilityHeading();
    }

    public static void setHeading(View view, boolean heading) {
        view.setAccessibilityHeading(heading);
    }

    public static CharSequence getPaneTitle(View view) {
        return view.getAccessibilityPaneTitle();
    }

    public static void setPaneTitle(View view, CharSequence title) {
        view.setAccessibilityPaneTitle(title);
    }
}
