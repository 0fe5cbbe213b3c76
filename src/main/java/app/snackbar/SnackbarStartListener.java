package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

/**
 * Calls the content layout's a() when the animation starts and the bar's d() when it ends.
 */
public final class SnackbarStartListener extends AnimatorListenerAdapter
{
    public final BaseTransientBottomBar bar;

    @Override
    public void onAnimationStart(Animator animation)
    {
        ((SnackbarContentLayout)this.bar.d).a();
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        this.bar.d();
    }

    public SnackbarStartListener(BaseTransientBottomBar bar)
    {
        this.bar = bar;
    }
}
