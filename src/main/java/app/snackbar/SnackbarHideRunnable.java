package app.snackbar;

public final class SnackbarHideRunnable implements Runnable
{
    public final com.google.android.material.snackbar.e_2 target;

    @Override
    public void run()
    {
        // The call goes to target.a, so target.a must already be set when this runs.
        target.a.c();
    }

    public SnackbarHideRunnable(com.google.android.material.snackbar.e_2 target)
    {
        this.target = target;
    }
}
