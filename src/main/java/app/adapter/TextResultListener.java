package app.adapter;

/**
 * Callback that receives a single line of text the user confirmed in a dialog.
 */
public interface TextResultListener
{
    void onTextEntered(String text);
}
