/*
 * Calls setOnReceiveContentListener on a view with the given MIME types and a null listener.
 */
package app.compat;

import android.view.View;

public final class ViewContentHelper {
	public static void setContentListener(View view, String[] mimeTypes) {
		view.setOnReceiveContentListener(mimeTypes, null);
	}
}
