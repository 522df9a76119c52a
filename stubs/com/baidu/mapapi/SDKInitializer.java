// Stands in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer (nothing to set up: this stand-in has no native engine).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
		// The stand-in map needs no key, engine or network, so there is nothing to do.
	}
}
