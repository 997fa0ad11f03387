/*
 * Sets bitmaps on image views from a file cache kept by FileUtil and downloads an image over HTTP
 * when it is not cached, writing it into the cache as it arrives. load shows a cached bitmap at
 * once or starts an ImageLoadTask. loadBitmap is the static path that decodes a cached file or
 * downloads into a new cache entry. When a full decode runs out of memory, decodeSampledFile
 * retries with a sample size so the longer side comes out near 64 pixels, and it reads the
 * dimensions through getImageSizeFromFile. Only the latest task is remembered for cancelTask.
 */
package com.nd.dianjin.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class ImageLoader {
	public static final int DENSITY_LOW = 120;
	public static final int DENSITY_MEDIUM = 160;
	public static final int DENSITY_HIGH = 240;

	Context context;
	String fallbackUrl = null;
	private ImageLoadTask task;

	public ImageLoader(Context context) {
		this.context = context;
	}

	// Decodes the cached file if present, otherwise downloads into a new cache entry.
	static Bitmap loadBitmap(ImageLoader loader, String url) {
		File cached = FileUtil.getFileFromCache(loader.context, url);
		Bitmap bitmap;
		// The width and isTesla arguments are never read by decodeSampledFile; its 64-pixel target
		// is fixed inside it.
		if (cached != null && cached.exists()) {
			bitmap = decodeSampledFile(cached.getPath(), 64, true);
		} else {
			// downloadBitmap writes only into a cache file that already exists, so this entry must
			// be created first or the download returns null.
			File cache = FileUtil.addFileToCache(loader.context, url);
			bitmap = downloadBitmap(url, cache);
		}
		return bitmap;
	}

	/**
	 * Decodes at full size with no downsampling. A missing file or a failed decode returns null,
	 * which load treats as a cache miss.
	 */
	private Bitmap loadCachedBitmap(String url) {
		File f = FileUtil.getFileFromCache(context, url);
		if (f != null && f.exists()) {
			try {
				return BitmapFactory.decodeStream(new FileInputStream(f));
			} catch (Exception e) {
				Log.e("ImageLoader", "Error reading file: " + e.toString());
			}
		}
		return null;
	}

	static Bitmap decodeSampledFile(String file, int width, boolean isTesla) {
		if (file == null || file.length() == 0)
			return null;

		Bitmap result = null;
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(file), 8 * 1024);
			result = BitmapFactory.decodeStream(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			result = null;
		}

		// A null result comes from an OutOfMemoryError or from a file the decoder could not read.
		// Example: for a 1000x600 image rawWidth is 1000 and ratio is round(15.625) = 16, while a
		// 50-pixel image keeps ratio 1.
		if (result == null) { // retry with downsampling
			BitmapFactory.Options bitmapOpts = getImageSizeFromFile(file);
			if (bitmapOpts == null) {
				return null;
			}

			int rawWidth = Math.max(bitmapOpts.outWidth, bitmapOpts.outHeight);
			int ratio = 1;
			if (rawWidth > 64)
				ratio = Math.round(rawWidth / 64.0f);

			// The same options object just filled with the bounds is reused here.
			// inJustDecodeBounds must be cleared, otherwise this decode would again return only
			// the size and no pixels.
			bitmapOpts.inJustDecodeBounds = false;
			bitmapOpts.inSampleSize = ratio;
			try {
				BufferedInputStream in = new BufferedInputStream(
						new FileInputStream(file), 8 * 1024);
				result = BitmapFactory.decodeStream(in, null, bitmapOpts);
				in.close();

			} catch (FileNotFoundException e) {
				Log.e("ImageLoader", e.toString());
				result = null;
			} catch (IOException e) {
				Log.e("ImageLoader", e.toString());
				result = null;
			} catch (OutOfMemoryError e) {
				Log.e("ImageLoader", e.toString());
				result = null;
			}

		}
		return result;
	}

	/**
	 * Returns null for a status other than 200, a missing entity, a cache file that is null or
	 * absent, or any exception. On success the body is copied byte by byte through
	 * ImageInputStream into the cache, and the bitmap is decoded from that file.
	 */
	static Bitmap downloadBitmap(String url, File cache) {
		final DefaultHttpClient client = new DefaultHttpClient();
		HttpGet getRequest = null;

		try {
			getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageLoader", "Error " + statusCode
						+ " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					ImageInputStream input = new ImageInputStream(inputStream);
					// With no usable cache file nothing is read or decoded, and control falls
					// through to the final return of null.
					if (cache != null && cache.exists()) {
						FileOutputStream outputStream = new FileOutputStream(
								cache);
						int len = 0;
						while ((len = input.read()) != -1) {
							outputStream.write(len);
						}
						outputStream.close();
						return BitmapFactory.decodeFile(cache.getAbsolutePath());
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					Log.i("ImageLoader",
							" while retrieving bitmap from "
									+ url);
					// This finally block also runs after the return on the success path, so the
					// stream is always closed and the entity consumed.
					entity.consumeContent();
				}
			}
		} catch (IOException e) {
			// Aborting the request releases its connection before the method returns null.
			if (getRequest != null) {
				getRequest.abort();
			}
			Log.e("ImageLoader", "I/O error while retrieving bitmap from " + url,
					e);
		} catch (IllegalStateException e) {
			if (getRequest != null) {
				getRequest.abort();
			}
			Log.e("ImageLoader", "Incorrect URL: " + url);
		} catch (Exception e) {
			if (getRequest != null) {
				getRequest.abort();
			}
			Log.e("ImageLoader", "Error while retrieving bitmap from " + url, e);
		}
		return null;
	}

	public static BitmapFactory.Options getImageSizeFromFile(String file) {
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		// Decoding bounds only fills outWidth and outHeight without allocating pixels. Any failure
		// returns null instead of the options.
		bitmapOpts.inJustDecodeBounds = true;
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(file), 8 * 1024);
			BitmapFactory.decodeStream(in, null, bitmapOpts);
			in.close();
		} catch (FileNotFoundException e) {
			bitmapOpts = null;
			Log.e("ImageLoader", e.toString());
		} catch (IOException e) {
			bitmapOpts = null;
			Log.e("ImageLoader", e.toString());
		} catch (OutOfMemoryError e) {
			bitmapOpts = null;
			Log.e("ImageLoader", e.toString());
		}
		return bitmapOpts;
	}

	public void cancelTask() {
		// Only a task in the RUNNING state is cancelled, and cancel(true) may interrupt its
		// thread. A pending task, or one replaced by a later load call, is left alone.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
			task.cancel(true);
	}

	public void load(String url, ImageView imageView, String fallBackUrl) {
		// Stored on the loader for later use; it is not read in this method.
		this.fallbackUrl = fallBackUrl;

		Bitmap cachedBitmap = loadCachedBitmap(url);
		if (cachedBitmap == null) {
			if (url == null) {
				imageView.setImageDrawable(null);
			} else {
				// This overwrites the previous task reference, and the earlier task keeps running.
				task = new ImageLoadTask(
						this, imageView);
				task.execute(url);
			}
		} else {
			imageView.setImageBitmap(cachedBitmap);
		}
	}

}
