/*
 * Keeps the save dialog's root, OK button, message text and file name field in final fields. The
 * class does no inflating or lookup, so whoever builds it must pass views already found.
 */
package databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of save_file_dialog.
 */
public final class SaveFileDialogBinding {
    public final ConstraintLayout root;
    public final Button okButton;
    public final TextView dialogText;
    public final EditText filenameEdit;

    public SaveFileDialogBinding(ConstraintLayout root, Button okButton, TextView dialogText, EditText filenameEdit) {
        this.root = root;
        this.okButton = okButton;
        this.dialogText = dialogText;
        this.filenameEdit = filenameEdit;
    }
}
