/* Stand-in for the Umeng feedback SDK (not rebuilt): no feedback service, opening it only writes a log line. */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {

	/**
	 * Umeng's SDK opens its feedback screen here.
	 */
	public static void openUmengFeedbackSDK(Context context) {
		Log.d("UMFeedbackService", "feedback screen not available (no feedback service)");
	}
}
