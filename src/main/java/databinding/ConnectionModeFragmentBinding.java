/*
 * Inflates the list dialog layout and keeps its root, title and list in final fields, so the
 * dialog code uses these fields instead of looking the views up again.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elmscansoft.elmscanadaptervalidator.R;

import util.ViewUtils;

/**
 * Views of connection_mode_fragment, the list dialog that both the connection type and the mode dialog use.
 */
public final class ConnectionModeFragmentBinding {
    public final ConstraintLayout root;
    public final TextView title;
    public final RecyclerView list;

    public ConnectionModeFragmentBinding(ConstraintLayout root, TextView title, RecyclerView list) {
        this.root = root;
        this.title = title;
        this.list = list;
    }

    public static ConnectionModeFragmentBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the root's own layout parameters are not
        // applied here; the caller places the root in a dialog.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.connection_mode_fragment, null, false);
        // Each child is found by id under the root and cast to its type.
        return new ConnectionModeFragmentBinding(root,
                (TextView) ViewUtils.findChildViewById(root, R.id.title),
                (RecyclerView) ViewUtils.findChildViewById(root, R.id.list));
    }
}
