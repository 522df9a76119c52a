// Stands in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptorFactory (makes marker icons).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/** Needs no Context: the MapView loads the drawable when it draws the marker. */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	/** Null for a null bitmap, as in the SDK. */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDescriptor(0, bitmap);
	}
}
