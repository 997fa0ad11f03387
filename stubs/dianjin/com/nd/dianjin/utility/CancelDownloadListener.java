// Stand-in for a helper of the DianJin SDK (not served): the progress dialog's cancel button, which stops
// the AppDownloader that owns it.
package com.nd.dianjin.utility;

import android.content.DialogInterface;

class CancelDownloadListener implements DialogInterface.OnClickListener {
	private final AppDownloader downloader;

	CancelDownloadListener(AppDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		downloader.cancelled = true;
		dialog.dismiss();
	}
}
