/*
 * Holds the root, icon and name views of one row as final fields; the constructor only stores the
 * references it is given, with no lookup.
 */
package databinding;

import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of one connection_type_element row.
 */
public final class ConnectionTypeElementBinding {
    public final ConstraintLayout rootView;
    public final ImageView icon;
    public final TextView name;

    public ConnectionTypeElementBinding(ConstraintLayout rootView, ImageView icon, TextView name) {
        this.rootView = rootView;
        this.icon = icon;
        this.name = name;
    }
}
