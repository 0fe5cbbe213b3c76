package com.elmscansoft.adaptervalidator;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.adapter.NightModeManager;
import theme.ThemeDelegate;

/**
 * The start: applies the saved theme and shows the main screen.
 */
public final class MainActivity extends AppCompatActivity
{
    // Held here, as NightModeManager keeps only a weak reference to it.
    public ThemeDelegate themeDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The saved theme is set first and applied once, before the activity is created, so no restart is needed.
        NightModeManager.setDefaultNightMode(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", ""));
        themeDelegate = new ThemeDelegate(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment()).commit();
        else
        {
            // Dialogs come back without the listeners MainFragment gave them, so they are closed.
            for (Fragment fragment : getSupportFragmentManager().getFragments())
                if (fragment instanceof DialogFragment)
                    ((DialogFragment) fragment).dismiss();
        }
    }
}
