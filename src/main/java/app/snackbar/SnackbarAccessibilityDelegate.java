package app.snackbar;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class SnackbarAccessibilityDelegate extends i0.a_2
{
    public final BaseTransientBottomBar bar;

    @Override
    public void d(View host, j0.d_2 info)
    {
        a.onInitializeAccessibilityNodeInfo(host, info.a);

        // 1048576 is AccessibilityNodeInfo.ACTION_DISMISS
        info.a(1048576);
        info.a.setDismissable(true);
    }

    @Override
    public boolean g(View host, int action, Bundle args)
    {
        // Only the dismiss action is handled here; every other action goes to the superclass.
        if (action == 1048576)
        {
            // Returning true marks the dismiss action as consumed.
            this.bar.a();
            return true;
        }
        else
            return super.g(host, action, args);
    }

    public SnackbarAccessibilityDelegate(BaseTransientBottomBar bar)
    {
        this.bar = bar;
    }
}
