/*
 * A dialog with no title that shows a save location and lets the user edit a file name. fileName
 * and savePath must be set before the view is created, because onCreateView copies them into the
 * views only once. The OK button then uses DialogButtonClickListener kind 1, which dismisses the
 * dialog and passes the edited name to listener.
 */
package app.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.elmscansoft.elmscanadaptervalidator.R;

import databinding.SaveFileDialogBinding;
import util.ViewUtils;

public final class SaveFileDialog extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = getLayoutInflater().inflate(R.layout.save_file_dialog, null, false);
        // The lookups run in order with missingId following along, so the exception names the
        // first missing view. The divider and header are only checked for presence.
        int missingId = R.id.OKButton;
        Button okButton = (Button) ViewUtils.findChildViewById(v, R.id.OKButton);
        if (okButton != null)
        {
            missingId = R.id.dialogText;
            TextView dialogText = (TextView) ViewUtils.findChildViewById(v, R.id.dialogText);
            if (dialogText != null)
            {
                missingId = R.id.divider2;
                if (ViewUtils.findChildViewById(v, R.id.divider2) != null)
                {
                    missingId = R.id.filenameEdit;
                    EditText filenameEdit = (EditText) ViewUtils.findChildViewById(v, R.id.filenameEdit);
                    if (filenameEdit != null)
                    {
                        missingId = R.id.header;
                        if ((TextView) ViewUtils.findChildViewById(v, R.id.header) != null)
                        {
                            ConstraintLayout layout = (ConstraintLayout) v;
                            // The binding carries the OK button, the path text and the name field
                            // into the shared click listener.
                            SaveFileDialogBinding binding =
                                    new SaveFileDialogBinding(layout, okButton, dialogText, filenameEdit);
                            requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            // Produces the save_path string, a colon, a space and the path. If
                            // savePath was never set, String.format prints it as "null".
                            dialogText.setText(String.format("%s: %s",
                                    getString(R.string.save_path), savePath));
                            filenameEdit.setText(fileName);
                            // Any kind other than 0 selects the save-file branch of the shared
                            // listener.
                            okButton.setOnClickListener(new DialogButtonClickListener(this, binding, 1));
                            return layout;
                        }
                    }
                }
            }
        }
        String resourceName = v.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Null when the dialog is created through the no-argument constructor.
     */
    public final TextResultListener listener;
    public String fileName;
    public String savePath;
    public static final int dialogStyle = 0;
    // Used by the fragment manager when it recreates the dialog with its activity; having no
    // listener, it is then closed by MainActivity.
    public SaveFileDialog()
    {
        this(null);
    }

    public SaveFileDialog(BluetoothCallbacks listener)
    {
        this.listener = listener;
    }
}
