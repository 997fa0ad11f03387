/*
 * Shadows the hidden framework check that LocalActivityManager.startActivity makes. It answers
 * false for every context and intent, so embedded activities can start under Robolectric.
 */
package com.wellalin.lezhi.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A fix for Robolectric, not for the app: on SDK 35 LocalActivityManager.startActivity asks this hidden class
 * whether the intent is an SDK-sandbox activity, which needs a system context Robolectric lacks. No
 * intent of this app is one, so the answer is false and Main's embedded activities start.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	/**
	 * Both parameters are ignored; the static signature must match the hidden method for
	 * Robolectric to route the call here.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
