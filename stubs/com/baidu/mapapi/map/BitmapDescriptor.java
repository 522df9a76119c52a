// Stands in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (a marker icon: a drawable resource id or a Bitmap).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** The Bitmap given to fromBitmap; null for an icon made with fromResource. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The id given to fromResource; 0 for an icon made with fromBitmap. (Test-facing, not in the SDK.) */
	public int getResourceId() {
		return resourceId;
	}
}
