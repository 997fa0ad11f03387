// Stand-in for a helper of the DianJin SDK (not served): loads one image for ImageLoader off the UI thread
// and shows it in its ImageView.
package com.nd.dianjin.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	private final ImageLoader loader;
	private final ImageView imageView;

	ImageLoadTask(ImageLoader loader, ImageView imageView) {
		this.loader = loader;
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		return ImageLoader.loadBitmap(loader, urls[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (!isCancelled() && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
