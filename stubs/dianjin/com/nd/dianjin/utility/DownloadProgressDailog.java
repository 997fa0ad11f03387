// Stand-in for a dialog of the DianJin SDK (not served): a horizontal progress dialog counting the bytes
// received against the download's size.
package com.nd.dianjin.utility;

import android.app.ProgressDialog;
import android.content.Context;

public class DownloadProgressDailog extends ProgressDialog {

	public DownloadProgressDailog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	public void setProgressMax(int max) {
		setMax(max);
	}

	public void setReceivedSize(int size) {
		setProgress(size);
	}
}
