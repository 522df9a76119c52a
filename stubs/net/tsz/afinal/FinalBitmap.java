// Stand-in for afinal's net.tsz.afinal.FinalBitmap (only create(Context), which the app calls; the app never uses the result).
package net.tsz.afinal;

import android.content.Context;

public class FinalBitmap {

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		// Returns a bare instance; afinal's create also sets up image caching.
		return new FinalBitmap();
	}
}
