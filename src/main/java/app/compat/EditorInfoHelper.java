/*
 * Hands an EditorInfo its initial surrounding text, with the given sequence placed at offset 0 of
 * the editor's content.
 */
package app.compat;

import android.view.inputmethod.EditorInfo;

public final class EditorInfoHelper {
    public static void setInitialSurroundingSubText(EditorInfo editorInfo, CharSequence charSequence) {
        editorInfo.setInitialSurroundingSubText(charSequence, 0);
    }
}
