/*
 * Shadows a hidden SDK class named by string, since the class lies outside the public SDK.
 * isSdkSandboxActivityIntent always answers false, so no intent is treated as an SDK-sandbox
 * activity start.
 */
package com.lornera.wuliubao;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric on SDK 35: LocalActivityManager (MainActivity's tabs) would otherwise ask
 * the package manager a call Robolectric does not support.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
