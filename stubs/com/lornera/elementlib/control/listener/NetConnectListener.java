// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.control.listener;

import android.content.Context;

/**
 * Told when a request cannot reach the network (no active network, or the server cannot be
 * connected to). onFailure is then called on the main thread instead of DataCallback.processData.
 */
public abstract class NetConnectListener {

	protected Context context;

	public NetConnectListener(Context context) {
		this.context = context;
	}

	public abstract void onSuccess();

	public abstract void onFailure();
}
