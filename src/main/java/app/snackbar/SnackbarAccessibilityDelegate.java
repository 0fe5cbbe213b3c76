/*
 * Lets accessibility services dismiss a snackbar bar. The node info advertises a dismiss action
 * and the dismissable flag, and performing that action dismisses the bar. Every other action falls
 * through to the default handling.
 */
package app.snackbar;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class SnackbarAccessibilityDelegate extends AccessibilityDelegateCompat
{
    public final BaseTransientBottomBar bar;

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
    {
        super.onInitializeAccessibilityNodeInfo(host, info);

        info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
        // The dismissable flag is set on the unwrapped platform node info.
        info.unwrap().setDismissable(true);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args)
    {
        if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS)
        {
            this.bar.dismiss();
            // Returning true reports the dismiss action as handled.
            return true;
        }
        else
            return super.performAccessibilityAction(host, action, args);
    }

    public SnackbarAccessibilityDelegate(BaseTransientBottomBar bar)
    {
        this.bar = bar;
    }
}
