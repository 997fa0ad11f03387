/* Stand-in for the Umeng update SDK (not rebuilt): no update service, the check only writes a log line. */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	/**
	 * Umeng's agent asks its server for a newer version.
	 */
	public static void update(Context context) {
		Log.d("UmengUpdateAgent", "update check skipped (no update service)");
	}
}
