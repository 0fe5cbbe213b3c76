package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * Runs the bar's d() once the hide animation finishes.
 */
public final class SnackbarHiddenListener extends AnimatorListenerAdapter
{
    public final BaseTransientBottomBar bar;

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Runs only on animation end, not on start, so the bar stays until the animation
        // completes.
        this.bar.d();
    }

    public SnackbarHiddenListener(BaseTransientBottomBar bar)
    {
        this.bar = bar;
    }
}
