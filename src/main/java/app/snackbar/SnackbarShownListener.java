package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * Runs the bar's c() once the show animation finishes.
 */
public final class SnackbarShownListener extends AnimatorListenerAdapter
{
    public final BaseTransientBottomBar bar;

    @Override
    public void onAnimationEnd(Animator animation)
    {
        this.bar.c();
    }

    /**
     * The int argument is ignored.
     */
    public SnackbarShownListener(BaseTransientBottomBar bar, int unused)
    {
        this.bar = bar;
    }
}
