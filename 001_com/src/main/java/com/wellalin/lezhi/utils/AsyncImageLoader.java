/*
 * Loads images asynchronously. It looks first in an in-memory cache keyed by directory prefix plus
 * file name, then in a file under ROOT_PATH, and otherwise queues a download task on the shared
 * ThreadPool. Download tasks use the network only when connected and the Wi-Fi-only setting allows
 * it. They can pass the decoded bitmap through an ImageLoadingEventHandler, store the bytes
 * locally, build a Drawable and cache it. Results reach callers through ImageCallback, either via
 * a main-looper Handler that carries the list position or by a direct call on the task's thread.
 */
package com.wellalin.lezhi.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.wellalin.lezhi.http.Http;
import com.wellalin.lezhi.info.SystemInfo;
import com.wellalin.lezhi.utils.thread.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AsyncImageLoader {
	/**
	 * Fair lock, taken only while getInstance creates the single instance.
	 */
	private static final Lock LOCK = new ReentrantLock(true);
	/**
	 * Volatile so that the unlocked null check in getInstance sees a fully constructed instance.
	 */
	private static volatile AsyncImageLoader asyncImageLoader;
	/**
	 * Values are soft references, so the collector may clear a drawable under memory pressure and
	 * a hit still needs a null check. A concurrent map is used because pool tasks put entries
	 * while callers read.
	 */
	private final Map<String, SoftReference<Drawable>> imageCache;
	/**
	 * Every local image lives at ROOT_PATH + direPrefix + saveToLocalFileName, and the cache key
	 * is the same string without ROOT_PATH.
	 */
	public static final String ROOT_PATH = FileHelper.getSDPATH() + "/image/";
	private static final FileHelper fileHelper = new FileHelper();

	private AsyncImageLoader() {
		imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}

	/**
	 * Double-checked creation: the lock is taken only while the instance is still null, and the
	 * second check stops two racing callers from each building one.
	 */
	public static AsyncImageLoader getInstance() {
		if (null == asyncImageLoader) {
			try{
				LOCK.lock();
				if(null == asyncImageLoader)
					asyncImageLoader = new AsyncImageLoader();
			}finally{
				LOCK.unlock();
			}
		}
		return asyncImageLoader;
	}

	/**
	 * Returns the cached drawable if there is one. Otherwise it decodes an existing file on the
	 * caller's thread without caching it. Otherwise it queues a download and returns null, and the
	 * callback later runs on the task's thread with position 0. An empty or null URL returns null
	 * at once.
	 */
	public Drawable loadDrawable(final String imageUrl, final String direPrefix, final String saveToLocalFileName, final ImageCallback imageCallback) {
		Drawable drawable = null;
		if (TextUtils.isEmpty(imageUrl)) {
			return drawable;
		}
		drawable = checkImageCache(direPrefix + saveToLocalFileName);

		if (null != drawable) {
			return drawable;
		}else{
			if(fileHelper.fileIsExists(ROOT_PATH+direPrefix + saveToLocalFileName)) {
				drawable = new BitmapDrawable(ROOT_PATH +direPrefix+ saveToLocalFileName);
			}else{
				ThreadPool.getInstance().addTaskToQueue(new LoadImageByUrl(imageUrl, direPrefix, saveToLocalFileName, imageCallback));
			}
		}
		return drawable;

	}

	/**
	 * Unlike the first overload, this does not check the file here. The task reads the file if it
	 * exists, so a file hit still arrives later through the callback with the given position.
	 */
	public Drawable loadDrawable(final String imageUrl, final Integer position, final String direPrefix, final String saveToLocalFileName, final ImageCallback imageCallback) {
		Drawable drawable = null;
		if (TextUtils.isEmpty(imageUrl))
			return drawable;

		drawable = checkImageCache(direPrefix+saveToLocalFileName);
		if (null != drawable) {
			return drawable;
		}
		Handler handler = buildHandler(imageCallback);
		// position is unboxed into the task's int field, so a null position throws
		// NullPointerException.
		ThreadPool.getInstance().addTaskToQueue(new LoadImageByUrl(imageUrl, direPrefix, saveToLocalFileName, handler, position));
		return drawable;
	}

	/**
	 * Ignores the memory cache. If the file already exists it returns the file name so the caller
	 * can read the file itself; otherwise it returns null and queues a task that saves the file
	 * before decoding it.
	 */
	public String loadDrawableForLocalCache(final String imageUrl, final Integer position, final String direPrefix, final String saveToLocalFileName, final ImageCallback imageCallback) {		
		if (TextUtils.isEmpty(imageUrl))
			return null;
		
		if(!fileHelper.fileIsExists(ROOT_PATH + direPrefix + saveToLocalFileName)) {
			Handler handler = buildHandler(imageCallback);
			ThreadPool.getInstance().addTaskToQueue(new LoadImageByUrlLocal(imageUrl, direPrefix, saveToLocalFileName, handler, position));		
			return null;
		}
		return saveToLocalFileName;
	}
	
	/**
	 * Same as the overload above, but passes loadingHandler, which may replace the bitmap before
	 * it is saved and shown.
	 */
	public Drawable loadDrawable(final String imageUrl, final Integer position, final String direPrefix, final String saveToLocalFileName, final ImageCallback imageCallback, ImageLoadingEventHandler loadingHandler) {
		Drawable drawable = null;
		if (TextUtils.isEmpty(imageUrl))
			return drawable;

		drawable = checkImageCache(direPrefix+saveToLocalFileName);
		if (null != drawable) {
			return drawable;
		}
		Handler handler = buildHandler(imageCallback);
		ThreadPool.getInstance().addTaskToQueue(new LoadImageByUrl(imageUrl, direPrefix, saveToLocalFileName, handler, position, loadingHandler));
		return drawable;
	}
	
	/**
	 * Bound to the main looper, so imageLoaded runs on the UI thread. Message.what carries the
	 * position and obj carries the drawable, which is null when loading failed.
	 */
	private Handler buildHandler(final ImageCallback imageCallback) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int position = msg.what;
				Drawable drawable = (Drawable) msg.obj;
				if (imageCallback != null)
					imageCallback.imageLoaded(drawable, position);
			}
		};
	}

	/**
	 * Returns null both when the key is absent and when the soft reference has been cleared; a
	 * cleared entry stays in the map until a new put replaces it.
	 */
	private Drawable checkImageCache(final String localPath){
		if (imageCache.containsKey(localPath)) {
			Log.d("online", "AsyncImageLoader2");
			SoftReference<Drawable> softReference = imageCache.get(localPath);
			Drawable drawable = softReference.get();
			if (null != drawable) {
				Log.d("online", "AsyncImageLoader3");
				return drawable;
			}
		}
		return null;		
	}
	
	/**
	 * Reads the local file if present, otherwise downloads the image. It returns null when the
	 * Wi-Fi-only setting blocks a mobile connection, when there is no connection, or when the
	 * stream or bytes are empty. It also returns null on MalformedURLException or any other
	 * exception. An IOException is logged and falls through to return d, which at that point is
	 * still null.
	 */
	private Drawable loadImageFromUrl(final String url, final String direPrefix, final String saveToLocalFileName, ImageLoadingEventHandler handler) {
		InputStream bufs = null;
		Drawable d = null;
		Bitmap source = null;
		Bitmap bitmap = null;
		String fullFilePath = ROOT_PATH +direPrefix+ saveToLocalFileName;
		try {
			Log.d("loadImageFromUrl", url);
			Log.d("online", "AsyncImageLoader loadImageFromUrl SaveToLocalFileName:" + direPrefix + saveToLocalFileName);
			if(!fileHelper.fileIsExists(fullFilePath)) {
				
				// The Wi-Fi-only preference is read only when not on Wi-Fi, so Wi-Fi users never
				// consult it.
				if(!NetUtils.isWifi(LezhiApplication.getContext())) {
					boolean isLoadPicOnlyWIFI = SystemInfo.isLoadPicOnlyWIFI(LezhiApplication.getContext());
					if(isLoadPicOnlyWIFI)
						return null;
				}
				if(!NetUtils.isConnect(LezhiApplication.getContext()))
					return null;
				
				bufs = Http.getResponse(url, null, false, 2 * 1024 * 1024l); // max 2MB each image
				if (bufs == null)
					return null;

				ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				int readSize;
				byte[] buf = new byte[1024];
				// The whole response is copied into memory so the same bytes can be both saved and
				// decoded.
				while ((readSize = bufs.read(buf)) > -1) {
					bos.write(buf, 0, readSize);
				}
				bufs.close();
				byte[] imageByteArray = bos.toByteArray();
				if(imageByteArray != null && imageByteArray.length > 0) {
					if(handler != null) {
						// With a handler, the bytes are decoded, passed to onBitmapReady and
						// re-encoded, so the saved and displayed image is the transformed one.
						source = ImageUtils.decodeFile(imageByteArray, 120);
						bitmap = handler.onBitmapReady(source);
						imageByteArray = ImageUtils.getBitmapByte(bitmap);
					}
					//保存文件
					if(imageByteArray != null && imageByteArray.length > 0) {
						// Saving runs as a separate pool task, so decoding does not wait for the
						// disk write; the array is shared with that task and must not be changed
						// afterwards.
						ThreadPool.getInstance().addTaskToQueue(new SaveToLocalFile(imageByteArray, saveToLocalFileName, direPrefix));
						// Decodes from the in-memory copy because the file may not be written yet.
						bufs = new ByteArrayInputStream(imageByteArray);
					}else 
						return null;
				}else 
					return null;
			}
			else {
				bufs = new FileInputStream(new File(fullFilePath));
			}
			
			d = Drawable.createFromStream(bufs, saveToLocalFileName);
			try {
				bufs.close();
			} catch (Exception e) {
			}
		} catch (MalformedURLException e) {
			Log.e("AsyncImageLoader", "MalformedURLException", e);
			return null;
		} catch (IOException e) {
			Log.e("online", "AsyncImageLoader78", e);
		} catch (Exception e) {
			Log.e("AsyncImageLoader", "Exception", e);
			return null;
		} finally {
			// Runs on every path. By now the bitmaps have been re-encoded to bytes, so the
			// returned Drawable does not use them.
			if(source != null && !source.isRecycled()) {
				source.recycle();
				source = null;
			}
			if(bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		return d;
	}

	/*
	 * 获取缩略图
	 */
	public byte[] getThumbnailFromCache(String imageUrl) {
		if (TextUtils.isEmpty(imageUrl))
			return new byte[0];

		// Thumbnails use their own folder and a name derived from the URL by getSavedFileName, not
		// the prefix scheme. The method returns an empty array, never null, when the URL is empty,
		// the file is missing or reading fails.
		String fileName = FileHelper.getSDPATH() + "/image/thumbnail/"	+ FileHelper.getSavedFileName(imageUrl);
		if(fileHelper.fileIsExists(fileName)){
			try {
				FileInputStream fis = new FileInputStream(fileName);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[255];
				int count = 0;
				while ((count = fis.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, count);
				}
				return bos.toByteArray();
			} catch (IOException e) {
				Log.e("Share", "IOException", e);
			}
		}
		return new byte[0];
	}

	private class LoadImageByUrl implements Runnable {
		private String imageUrl;
		private String direPrefix;
		private String saveToLocalFileName;
		private Handler handler;
		private int position;
		private ImageCallback imageCallback;
		private ImageLoadingEventHandler loadingHandler;
		public LoadImageByUrl(String imageUrl, String direPrefix, String saveToLocalFileName, Handler handler, int position) {
			this(imageUrl, direPrefix, saveToLocalFileName, handler, position, null);
		}
		
		public LoadImageByUrl(String imageUrl, String direPrefix, String saveToLocalFileName, Handler handler, int position, ImageLoadingEventHandler loadingHandler) {
			this.imageUrl = imageUrl;
			this.direPrefix = direPrefix;
			this.saveToLocalFileName = saveToLocalFileName;
			this.handler = handler;
			this.position = position;
			this.loadingHandler = loadingHandler;
		}
		
		/**
		 * No Handler is set here, so run() calls the callback directly on the pool thread with
		 * position 0.
		 */
		public LoadImageByUrl(String imageUrl,String direPrefix, String saveToLocalFileName, ImageCallback imageCallback) {
			this.imageUrl = imageUrl;
			this.direPrefix = direPrefix;
			this.saveToLocalFileName = saveToLocalFileName;
			this.imageCallback = imageCallback;
		}

		@Override
		public void run() {
			// On an interrupted thread the task neither loads nor reports, so the callback never
			// fires.
			if (!Thread.currentThread().isInterrupted()) {
				Drawable drawable = loadImageFromUrl(imageUrl, direPrefix, saveToLocalFileName, loadingHandler);
				// Only successful loads are cached, so a failed image is retried on the next
				// request.
				if (drawable != null)
					imageCache.put(direPrefix + saveToLocalFileName,new SoftReference<Drawable>(drawable)); // cache the drawable

				if (handler != null) {
					// Sent even when drawable is null, so the UI is told about failures.
					Message msg = handler.obtainMessage(position, drawable);
					handler.sendMessage(msg);
				}else if(imageCallback != null){
					imageCallback.imageLoaded(drawable, 0);
				}
			}
		}
	}
	
	/**
	 * Used by loadDrawableForLocalCache. It caps downloads at 500KB and writes the file before
	 * decoding it from disk.
	 */
	private class LoadImageByUrlLocal implements Runnable {

		private String imageUrl;
		private String direPrefix;
		private String saveToLocalFileName;
		private Handler handler;
		private int position;
		private ImageLoadingEventHandler loadingHandler;
		public LoadImageByUrlLocal(String imageUrl, String direPrefix, String saveToLocalFileName, Handler handler, int position) {
			this(imageUrl, direPrefix, saveToLocalFileName, handler, position, null);
		}
		
		public LoadImageByUrlLocal(String imageUrl, String direPrefix, String saveToLocalFileName, Handler handler, int position, ImageLoadingEventHandler loadingHandler) {
			this.imageUrl = imageUrl;
			this.direPrefix = direPrefix;
			this.saveToLocalFileName = saveToLocalFileName;
			this.handler = handler;
			this.position = position;
			this.loadingHandler = loadingHandler;
		}

		@Override
		public void run() {
			if (!Thread.currentThread().isInterrupted()) {
				Drawable drawable = loadImageFromUrlLocal(imageUrl, direPrefix, saveToLocalFileName, loadingHandler);
				if (drawable != null)
					imageCache.put(direPrefix + saveToLocalFileName, new SoftReference<Drawable>(drawable)); // cache the drawable
				// handler is not null-checked; loadDrawableForLocalCache always builds one.
				Message msg = handler.obtainMessage(position, drawable);
				handler.sendMessage(msg);
			}
		}

		/**
		 * Differs from loadImageFromUrl in three ways: it saves synchronously, decodes from the
		 * saved file, and recycles the bitmaps right after re-encoding rather than only in
		 * finally. The drawable is named by the URL rather than the file name.
		 */
		private Drawable loadImageFromUrlLocal(String url, String direPrefix, String saveToLocalFileName, ImageLoadingEventHandler handler) {
			InputStream bufs = null;
			Drawable d = null;
			Bitmap source = null;
			Bitmap bitmap = null;
			String fullFilePath = ROOT_PATH +direPrefix+ saveToLocalFileName;
			try {
				Log.d("loadImageFromUrl", url);
				Log.d("online", "AsyncImageLoader loadImageFromUrl SaveToLocalFileName:" + direPrefix + saveToLocalFileName);
				if(!fileHelper.fileIsExists(fullFilePath)) {
					if(!NetUtils.isWifi(LezhiApplication.getContext())) {
						boolean isLoadPicOnlyWIFI = SystemInfo.isLoadPicOnlyWIFI(LezhiApplication.getContext());
						if(isLoadPicOnlyWIFI)
							return null;
					}
					if(!NetUtils.isConnect(LezhiApplication.getContext()))
						return null;
					
					bufs = Http.getResponse(url, null, false, 500 * 1024l); // for local task max 500KB each image

					if (bufs == null)
						return null;
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
					int readSize;
					byte[] buf = new byte[1024];
					while ((readSize = bufs.read(buf)) > -1) {
						bos.write(buf, 0, readSize);
					}
					bufs.close();
					byte[] imageByteArray = bos.toByteArray();
					if(imageByteArray != null && imageByteArray.length > 0) {
						if(handler != null) {
							source = ImageUtils.decodeFile(imageByteArray, 120);
							bitmap = handler.onBitmapReady(source);
							imageByteArray = ImageUtils.getBitmapByte(bitmap);
							if(bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
								bitmap = null;
							}							
							if(source != null && !source.isRecycled()) {
								source.recycle();
								source = null;
							}
						}
						//保存文件
						if(imageByteArray != null && imageByteArray.length > 0) {
							// The save has to finish before the next line opens the file for
							// decoding.
							fileHelper.saveFile(new ByteArrayInputStream(imageByteArray), direPrefix, saveToLocalFileName);
							bufs = new FileInputStream(new File(fullFilePath));
						}else 
							return null;						
					}
					else 
						return null;
				}
				else {
					bufs = new FileInputStream(new File(fullFilePath));
				}

				d = Drawable.createFromStream(bufs, url);
				try {
					bufs.close();
					bufs = null;
				} catch (Exception e) {
				}
			} catch (MalformedURLException e) {
				Log.e("AsyncImageLoader", "MalformedURLException", e);
				return null;
			} catch (IOException e) {
				Log.e("online", "AsyncImageLoader78", e);
			} catch (Exception e) {
				Log.e("AsyncImageLoader", "Exception", e);
				return null;
			} finally {
				if(source != null && !source.isRecycled()) {
					source.recycle();
					source = null;
				}
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
			}
			return d;
		}
	}

	/**
	 * Writes downloaded bytes through FileHelper.saveFile on a pool thread. An IOException is only
	 * logged, so the file is simply absent and a later request downloads it again. The constructor
	 * takes the file name before the prefix, the reverse of saveFile's order.
	 */
	private class SaveToLocalFile implements Runnable {
		private byte[] file;
		private String direPrefix;
		private String fileName;

		public SaveToLocalFile(byte[] file, String fileName, String direPrefix) {
			this.file = file;
			this.fileName = fileName;
			this.direPrefix = direPrefix;
		}

		@Override
		public void run() {
			if (!Thread.currentThread().isInterrupted()) {
				try {
					fileHelper.saveFile(new ByteArrayInputStream(file), direPrefix, fileName);
				} catch (IOException e) {
					Log.e("AsyncImageLoader", "IOException", e);
				}
			}
		}
	}

	/**
	 * position is the value passed to the loading overload, or 0 for the four-argument overload;
	 * imageDrawable is null when loading failed.
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, Integer position);
	}
}
