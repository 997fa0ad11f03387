/*
 * Downloads one file over HTTP on a background thread into a dianjin folder on external storage,
 * shows progress in a dialog, and on success opens the file with the package installer.
 * onPreExecute must run first because it creates the dialog that doInBackground sizes from the
 * content length. Each chunk publishes the running byte total to onProgressUpdate. The cancelled
 * field is polled once per chunk to stop the copy, and it is also set when any exception occurs,
 * so onPostExecute reads it to tell success from failure or cancellation.
 */
package com.nd.dianjin.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppDownloader extends AsyncTask<String, Integer, Boolean> {

	/**
	 * Static, so each new download replaces the dialog; every callback of every instance reaches
	 * whichever dialog was created last.
	 */
	public static DownloadProgressDailog progressDialog;

	boolean cancelled = false;
	Context context;
	private String fileName;
	private final String downloadDir = Environment.getExternalStorageDirectory()
			+ "/dianjin/"; 
	private HttpURLConnection connection;

	public AppDownloader(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}
	
	@Override
	protected Boolean doInBackground(String... urlString) {
		try {
			connection = (HttpURLConnection) new URL(urlString[0])
					.openConnection();
			// getContentLength returns -1 when the server sends no length, and that value is
			// passed to the dialog as the maximum.
			progressDialog.setProgressMax(connection.getContentLength());
			InputStream iStream = connection.getInputStream();
			File dir = new File(downloadDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			File file = new File(dir, fileName);
			FileOutputStream fOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int readSize = 0;
			int size = 0;
			// The flag is checked once per 8192-byte read. For a 20000-byte body the reads return
			// 8192, 8192 and 3616, so the published totals are 8192, 16384 and 20000.
			while (!cancelled) {
				readSize = iStream.read(buffer);
				if (readSize == -1) {
					break;
				}
				fOutputStream.write(buffer, 0, readSize);
				size = size + readSize;
				publishProgress(size);
			}
			iStream.close();
			fOutputStream.close();
		} catch (Exception e) {
			cancelled = true;
		}
		// True means cancelled or failed. onPostExecute ignores this argument and reads the field
		// instead.
		return cancelled;
	}

	@Override
	protected void onPostExecute(Boolean flag) {
		progressDialog.dismiss();
		if (!cancelled) {
			File file = new File(downloadDir + fileName);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new DownloadProgressDailog(context);
		progressDialog.setIcon(0);
		progressDialog.setTitle(fileName);
		progressDialog.setButton("取消", new CancelDownloadListener(this));
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setReceivedSize(progress[0]);
	}

}
