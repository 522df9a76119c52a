// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.control.listener;

/**
 * Shows and hides the progress indicator around a request that is not silent. Both methods are
 * called on the main thread.
 */
public interface ProgressDialogListener {

	void show(String msg);

	void dismiss();
}
