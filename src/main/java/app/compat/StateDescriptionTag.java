/*
 * Binds a view's state description to an AccessibilityPropertyTag whose value type comes from the
 * caller. Reads and writes go through StateDescriptionHelper, and changes are detected by
 * comparing the text.
 */
package app.compat;

import android.text.TextUtils;
import android.view.View;

import com.elmscansoft.elmscanadaptervalidator.R;

import SerialSettings.AccessibilityPropertyTag;
import SerialSettings.StateDescriptionHelper;

/**
 * Tag für die State-Description einer View (ab SDK 30).
 */
public final class StateDescriptionTag extends AccessibilityPropertyTag {
    public StateDescriptionTag(Class<?> type) {
        super(R.id.tag_state_description, type, 64, 30);
    }

    @Override
    public final Object getValue(View view) {
        return StateDescriptionHelper.getStateDescription(view);
    }

    @Override
    public final void setValue(View view, Object obj) {
        StateDescriptionHelper.setStateDescription(view, (CharSequence) obj);
    }

    @Override
    public final boolean valuesDiffer(Object obj, Object obj2) {
        // TextUtils.equals treats two nulls as equal and compares characters otherwise, so only
        // differing text or a null/non-null pair counts as a difference.
        return !TextUtils.equals((CharSequence) obj, (CharSequence) obj2);
    }
}
