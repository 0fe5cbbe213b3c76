/*
 * Binds a view's accessibility heading flag to an AccessibilityPropertyTag. getValue and setValue
 * pass through ViewAccessibilityHelper, and valuesDiffer negates AccessibilityPropertyTag.areEqual
 * on the two Boolean values.
 */
package app.compat;

import android.view.View;

import com.elmscansoft.elmscanadaptervalidator.R;

import SerialSettings.AccessibilityPropertyTag;
import SerialSettings.ViewAccessibilityHelper;

/**
 * Tag für die Heading-Eigenschaft einer View (ab SDK 28).
 */
public final class HeadingTag extends AccessibilityPropertyTag {
    public HeadingTag() {
        super(R.id.tag_accessibility_heading, Boolean.class, 0, 28);
    }

    @Override
    public final Object getValue(View view) {
        return ViewAccessibilityHelper.isHeading(view);
    }

    @Override
    public final void setValue(View view, Object obj) {
        ViewAccessibilityHelper.setHeading(view, (Boolean) obj);
    }

    @Override
    public final boolean valuesDiffer(Object obj, Object obj2) {
        // Both arguments are cast to Boolean, so a value of another type throws ClassCastException
        // here.
        return !AccessibilityPropertyTag.areEqual((Boolean) obj, (Boolean) obj2);
    }
}
