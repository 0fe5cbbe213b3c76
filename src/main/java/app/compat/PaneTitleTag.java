/*
 * Binds a view's accessibility pane title to an AccessibilityPropertyTag whose value type is
 * supplied by the caller. Reads and writes go through ViewAccessibilityHelper.
 */
package app.compat;

import android.text.TextUtils;
import android.view.View;

import com.elmscansoft.elmscanadaptervalidator.R;

import SerialSettings.AccessibilityPropertyTag;
import SerialSettings.ViewAccessibilityHelper;

/**
 * Tag für den Pane-Titel einer View (ab SDK 28).
 */
public final class PaneTitleTag extends AccessibilityPropertyTag {
    public PaneTitleTag(Class<?> type) {
        super(R.id.tag_accessibility_pane_title, type, 8, 28);
    }

    @Override
    public final Object getValue(View view) {
        return ViewAccessibilityHelper.getPaneTitle(view);
    }

    @Override
    public final void setValue(View view, Object obj) {
        ViewAccessibilityHelper.setPaneTitle(view, (CharSequence) obj);
    }

    @Override
    public final boolean valuesDiffer(Object obj, Object obj2) {
        // TextUtils.equals counts two nulls as equal and otherwise compares the characters, so a
        // title set again to equal text is not reported as a change.
        return !TextUtils.equals((CharSequence) obj, (CharSequence) obj2);
    }
}
