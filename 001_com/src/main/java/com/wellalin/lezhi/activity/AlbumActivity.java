/*
 * Shows one image from a list of paths passed in the launching intent, with previous/next
 * stepping, zoom buttons, saving to storage and sharing. onCreate finds the starting position by
 * matching the "path" extra against the "paths" array, then loadImage decodes a local file or
 * fetches a remote one on a worker thread and posts the bitmap to the handler, which puts it into
 * the zoom view with a fresh ZoomState. mBitmap is shared between that worker thread and the UI
 * click handlers. While the progress bar is visible a load is under way, and save and share refuse
 * to run. A double tap anywhere closes the screen.
 */
package com.wellalin.lezhi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.wellalin.lezhi.ui.ImageZoomView;
import com.wellalin.lezhi.ui.SimpleZoomListener;
import com.wellalin.lezhi.ui.ZoomState;
import com.wellalin.lezhi.utils.AsyncImageLoader;
import com.wellalin.lezhi.utils.FileHelper;
import com.wellalin.lezhi.utils.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AlbumActivity extends Activity {
	/**
	 * Position of the shown image in paths, or -1 when the starting path is not found; count is
	 * then forced to 0 so the next and previous buttons do nothing.
	 */
	private int index;
	private int count;
	private TextView tvCount;
	private ImageButton ibPrevious, ibNext, ibSave, ibShareImg, ibBack;
	private String[] paths;
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private GestureDetector gd;
	/**
	 * Written by the loader thread and read on the UI thread by save, share and onDestroy, hence
	 * volatile.
	 */
	private volatile Bitmap mBitmap;
	private ProgressBar progressBar;
	private SimpleZoomListener mZoomListener;
	/**
	 * Created during construction, so it delivers on the main thread; each loaded bitmap arrives
	 * in msg.obj and gets a new ZoomState and touch listener, so every image starts centred at
	 * zoom 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bitmap b = null;
			if (msg.obj != null && msg.obj instanceof Bitmap) {
				b = (Bitmap) msg.obj;
			}
			if (!b.isRecycled()) {
				progressBar.setVisibility(View.GONE);
				mZoomView.setImage(b);
				mZoomState = new ZoomState();
				mZoomView.setZoomState(mZoomState);

				mZoomListener = new SimpleZoomListener();
				mZoomListener.setZoomState(mZoomState);
				mZoomView.setOnTouchListener(mZoomListener);

				resetZoomState();
			}
		}
	};
	private static FileHelper fileHelper = new FileHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_image);
		gd = new GestureDetector(new MyGestureListener(this));
		tvCount = (TextView) findViewById(R.id.tv_count);
		ibNext = (ImageButton) findViewById(R.id.ib_next);
		ibPrevious = (ImageButton) findViewById(R.id.ib_previous);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomView);
		progressBar = (ProgressBar) findViewById(R.id.progress_large);
		progressBar.setVisibility(View.VISIBLE);

		String imgPath = getIntent().getStringExtra("path");
		imgPath = imgPath.replace("file://", "");
		paths = getIntent().getStringArrayExtra("paths");

		count = paths.length;
		index = -1;
		for (int i = 0; i < paths.length; i++) {
			if (imgPath.equals(paths[i])) {
				index = i;
				break;
			}
		}

		// With no match the counter reads "0/0" and the empty path makes loadImage start no
		// decode, so the progress bar stays visible and save and share stay blocked.
		if (index < 0 || index >= paths.length) {
			index = -1;
			count = 0;
			imgPath = "";
		}

		tvCount.setText((index + 1) + "/" + count);
		loadImage(imgPath);

		ibSave = (ImageButton) findViewById(R.id.album_save_button);
		ibSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The file name comes from FileHelper.getSavedFileName plus ".jpg" under
				// "download/" of the storage root; if that file already exists, success is
				// reported without writing again.
				if (index >= 0 && count != 0) {
					String imgPath = paths[index];
					imgPath = imgPath.replace("file://", "");

					String picName = FileHelper.getSavedFileName(imgPath) + ".jpg";
					String picPath = FileHelper.getSDROOT() + "download/" + picName;

					Toast saveDone = Toast.makeText(AlbumActivity.this, getString(R.string.save_image_success) + picPath,
							Toast.LENGTH_SHORT);
					if (progressBar.isShown()) {
						Toast.makeText(AlbumActivity.this, getString(R.string.save_image_loading),
								Toast.LENGTH_SHORT).show();
						return;
					}
					File f = new File(picPath);
					if (f.exists()) {
						saveDone.show();
						return;
					}
					// The saved bytes are re-encoded from the bitmap in memory, not copied from
					// the source file.
					byte[] bmpByte = ImageUtils.getBitmapByte(mBitmap);
					try {
						fileHelper.saveFile(new ByteArrayInputStream(bmpByte), FileHelper.getSDROOT(), "download/",
								picName);
						saveDone.show();
					} catch (IOException e) {
						Log.e("AlbumActivity", "IO Exception", e);
					}
				}
			}
		});

		ZoomControls zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mZoomState == null) {// 还没有显示图片
					return;
				}
				// Each press adds 0.25 with no upper limit, e.g. 1.0 becomes 1.25.
				float z = mZoomState.getZoom() + 0.25f;
				mZoomState.setZoom(z);
				mZoomState.notifyObservers();
			}
		});
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mZoomState == null) {// 还没有显示图片
					return;
				}
				// Zoom never drops below 1.0; reaching the floor also recentres the pan, e.g. 1.0
				// minus 0.25 gives 0.75, which is raised to 1.0 with pan 0.5/0.5.
				float z = mZoomState.getZoom() - 0.25f;
				if (z < 1.0f) {
					z = 1.0f;
					mZoomState.setPanX(0.5f);
					mZoomState.setPanY(0.5f);
				}
				mZoomState.setZoom(z);
				mZoomState.notifyObservers();
			}
		});
		ibNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With one image or none there is nothing to step to.
				if (count <= 1) {
					return;
				}

				// Steps forward and wraps: index 3 with count 4 gives 0.
				index = Math.abs((index + 1) % count);
				if (index >= paths.length) {// across boundary
					index = paths.length - 1;
				}

				String text = (index + 1) + "/" + count;
				tvCount.setText(text);
				loadImage(paths[index]);

			}
		});

		ibPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (count <= 1) {
					return;
				}

				// Steps back by one and wraps: index 2 with count 4 gives 1, index 0 gives 3.
				index = (index - 1 + count) % count;
				if (index < 0) {
					index = 0;
				}

				String text = (index + 1) + "/" + count;
				tvCount.setText(text);
				loadImage(paths[index]);

			}
		});

		ibShareImg = (ImageButton) findViewById(R.id.album_image_share);
		ibShareImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check if image is loading now
				if (progressBar.isShown()) {
					Toast.makeText(AlbumActivity.this, getString(R.string.save_image_loading), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Encodes the bitmap off the main thread behind a cancellable dialog; if the task
				// is cancelled before encoding ends, the share editor is not opened, and the
				// dialog is dismissed in both the finish and cancel paths.
				new AsyncTask<Object, Object, Object>() {
					private ProgressDialog pd = new ProgressDialog(AlbumActivity.this);

					@Override
					protected void onPreExecute() {
						pd.setMessage(getString(R.string.start_share_image));
						pd.setIndeterminate(true);
						pd.setCancelable(true);
						pd.show();
					}

					@Override
					protected Object doInBackground(Object... params) {
						BSShareItem shareItem = new BSShareItem();
						byte[] bmpByte = ImageUtils.getBitmapByte(mBitmap);
						shareItem.setImg(bmpByte);
						shareItem.setContent("#比你更懂你# 分享美图 ");
						if (!isCancelled()) {
							BShare.instance(AlbumActivity.this).showShareEditor(AlbumActivity.this.getBaseContext(),
									shareItem);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}

					@Override
					protected void onCancelled() {
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}
				}.execute();
			}
		});

		ibBack = (ImageButton) findViewById(R.id.nav_back);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Static, and holds the activity only weakly, so the detector keeps no strong link to a
	 * destroyed screen.
	 */
	private  static  class  MyGestureListener
			extends GestureDetector.SimpleOnGestureListener{
		private WeakReference<Activity> albumActivity;
		public MyGestureListener(Activity albumActivity) {
			this.albumActivity = new WeakReference<Activity>(albumActivity);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Activity a = albumActivity.get();
			if (a == null) {
				return super.onDoubleTap(e);
			}
			a.finish();
			return true;
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first; when it reports the event handled, as
		// with the double tap that finishes the activity, the views never see it; otherwise the
		// event reaches the zoom view's listener.
		boolean result = gd.onTouchEvent(ev);
		if (!result) {
			return super.dispatchTouchEvent(ev);
		}
		return true;// consume motion event
	}

	/**
	 * Paths starting with "/" are decoded directly from disk; any other path goes through
	 * AsyncImageLoader, cached under "article_pic/" with the name from getSavedFileName.
	 */
	private void loadImage(final String imgPath) {
		progressBar.setVisibility(View.VISIBLE);// 新图片到达前不能保存、分享
		// Built on the calling UI thread so the worker only has to call show.
		final Toast noPicToast = Toast.makeText(this, R.string.load_image_no_pic, Toast.LENGTH_SHORT);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!TextUtils.isEmpty(imgPath)) {
						 if (imgPath.startsWith("/")) {
							mBitmap = BitmapFactory.decodeFile(imgPath);
							if (mBitmap == null) {
								Log.e("AlbumActivity", "no file!");
								noPicToast.show();
								return;
							}
							// The bitmap is handed to the handler so view updates run on the main
							// thread.
							Message msg = handler.obtainMessage(0);
							msg.obj = mBitmap;
							handler.sendMessage(msg);
						} else {
							AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
										@Override
										public void imageLoaded(Drawable imageDrawable, Integer position) {
											if (imageDrawable != null) {
												mBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
												Message msg = handler.obtainMessage(0);
												msg.obj = ((BitmapDrawable) imageDrawable).getBitmap();
												handler.sendMessage(msg);
											} else {
												noPicToast.show();
												return;
											}
										}
									};
							// 已缓存的图片直接返回，不会回调
							Drawable cached = AsyncImageLoader.getInstance().loadDrawable(imgPath, "article_pic/",
									FileHelper.getSavedFileName(imgPath), callback);
							// A cached drawable is pushed through the same callback with position
							// 0, running on this worker thread.
							if (cached != null) {
								callback.imageLoaded(cached, 0);
							}
						}
					}
				} catch (Exception e) {
					Log.e("AlbumActivity", "Exception", e);
				}
			}
		});
		thread.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // mZoomState is still null if no image ever arrived, so that call can throw; the catch
            // keeps teardown from failing.
            if (mBitmap != null && (! mBitmap.isRecycled()))
                mBitmap.recycle();
            mZoomView.setOnTouchListener(null);
            mZoomState.deleteObservers();
        } catch (Exception e) {
            Log.w("Album", e.toString());
        }
    }


	/**
	 * Centres the pan at 0.5/0.5 and sets zoom 1, then notifies observers so the view redraws.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
}
