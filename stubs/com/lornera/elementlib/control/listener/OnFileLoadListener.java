// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.control.listener;

/**
 * Result of SyncImageLoader.loadImage, delivered on the main thread. On success result is the
 * decoded android.graphics.Bitmap.
 */
public interface OnFileLoadListener {

	void onFileLoad(int statusCode, String url, Object result);

	void onError(int errorCode, String url);
}
