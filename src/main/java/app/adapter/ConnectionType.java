package app.adapter;

/**
 * One row of the connection type dialog: icon, label and the tag passed to the listener.
 */
public final class ConnectionType
{
    public final int iconRes;
    public final String label;
    public final String value;

    public ConnectionType(int iconRes, String label, String value)
    {
        this.iconRes = iconRes;
        this.label = label;
        this.value = value;
    }
}
