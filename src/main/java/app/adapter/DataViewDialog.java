/*
 * A full-screen dialog with no title that shows the text in dataText inside scroll views, with a
 * single OK button. onCreateView checks that six views exist, fills in the text and wires up the
 * button. onStart then stretches the window to the whole screen. dataText must be set before the
 * view is created, because it is read only once, there.
 */
package app.adapter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.elmscansoft.elmscanadaptervalidator.R;

import util.ViewUtils;

public class DataViewDialog extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = getLayoutInflater().inflate(R.layout.data_view_dialog, null, false);
        // Each view is looked up in turn, and missingId tracks the current one so the thrown
        // message names the first view that is absent. Only the button and the text view are used
        // afterwards. The rest are only checked for presence.
        int missingId = R.id.OKButton;
        View okButton = (Button) ViewUtils.findChildViewById(v, R.id.OKButton);
        if (okButton != null)
        {
            missingId = R.id.dataViewText;
            TextView dataViewText = (TextView) ViewUtils.findChildViewById(v, R.id.dataViewText);
            if (dataViewText != null)
            {
                missingId = R.id.divider2;
                if (ViewUtils.findChildViewById(v, R.id.divider2) != null)
                {
                    missingId = R.id.header;
                    if ((TextView) ViewUtils.findChildViewById(v, R.id.header) != null)
                    {
                        missingId = R.id.horizontalScroll;
                        if ((HorizontalScrollView) ViewUtils.findChildViewById(v, R.id.horizontalScroll) != null)
                        {
                            missingId = R.id.verticalScroll;
                            if ((ScrollView) ViewUtils.findChildViewById(v, R.id.verticalScroll) != null)
                            {
                                ConstraintLayout layout = (ConstraintLayout) v;
                                // The no-title feature is requested before the dialog receives
                                // this view as its content.
                                requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                dataViewText.setText(dataText);
                                okButton.setOnClickListener(new MultiActionClickListener(1, this));
                                return layout;
                            }
                        }
                    }
                }
            }
        }
        String resourceName = v.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the window is only
        // adjusted when a dialog exists.
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            // Both dimensions are set to match the screen, replacing the dialog's default wrapped
            // size.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Clearing the translucent status flag and asking to draw the system bar backgrounds
            // lets the window paint the status bar area itself.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    public static final int dialogStyle = 0;
    /**
     * Defaults to empty, so a dialog whose text was never set shows blank text.
     */
    public String dataText = "";
}
