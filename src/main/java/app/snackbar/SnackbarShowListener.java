package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

/**
 * Calls the content layout's b() when the animation starts and the bar's c() when it ends; the int
 * constructor argument is ignored.
 */
public final class SnackbarShowListener extends AnimatorListenerAdapter
{
    public final BaseTransientBottomBar bar;

    @Override
    public void onAnimationStart(Animator animation)
    {
        ((SnackbarContentLayout)this.bar.d).b();
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        this.bar.c();
    }

    public SnackbarShowListener(BaseTransientBottomBar bar, int dummy)
    {
        this.bar = bar;
    }
}
