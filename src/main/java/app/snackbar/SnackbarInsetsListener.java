package app.snackbar;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import i0.f0_2;
import i0.m_2;

public final class SnackbarInsetsListener implements m_2
{
    public final BaseTransientBottomBar bar;

    @Override
    public f0_2 a(View view, f0_2 insets)
    {
        // Copy the inset values into the bar
        this.bar.h = insets.a();
        this.bar.i = insets.b();
        this.bar.j = insets.c();
        this.bar.f();

        // The insets are returned unchanged, so other listeners still receive them.
        return insets;
    }

    public SnackbarInsetsListener(BaseTransientBottomBar bar)
    {
        this.bar = bar;
    }
}
