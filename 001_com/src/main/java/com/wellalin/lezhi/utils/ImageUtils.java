/*
 * Static bitmap helpers. getResizedBitmap centre-crops and scales a bitmap to an exact size.
 * decodeFile reads the image bounds first, picks a power-of-two downsampling factor from them, and
 * then decodes. The two getBitmapByte methods turn a Bitmap or any Drawable into JPEG bytes; the
 * Drawable form first renders onto a new bitmap when it has no bitmap of its own.
 */
package com.wellalin.lezhi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * 缩放并居中裁剪为 w x h（保持宽高比，填满目标区域）
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int w, int h) {
		// A null bitmap or a non-positive target side returns the input unchanged instead of
		// failing.
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// Taking the larger ratio makes the scaled source cover both target sides. For example,
		// 400x200 to 100x100 gives scale 0.5, a 200x200 crop at x=100, y=0, and a matrix scale of
		// 0.5 on each side.
		float scale = Math.max((float) w / bw, (float) h / bh);
		// 源图中参与缩放的区域
		int cw = Math.min(bw, Math.round(w / scale));
		int ch = Math.min(bh, Math.round(h / scale));
		int x = (bw - cw) / 2;
		int y = (bh - ch) / 2;
		Matrix matrix = new Matrix();
		matrix.postScale((float) w / cw, (float) h / ch);
		return Bitmap.createBitmap(bitmap, x, y, cw, ch, matrix, true);
	}

	/**
	 * 解码图片数据，按size降采样：宽度至少保留size像素
	 */
	public static Bitmap decodeFile(byte[] data, int size) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		if (size > 0) {
			// Doubles the sample while both halved sides still reach size. For example, 1000x800
			// with size 200 stops at 4 and decodes to 250x200. Bytes that cannot be decoded fail
			// the test at once, so the sample stays 1.
			while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
		}
		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		decodeOpts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpts);
	}

	/**
	 * 压缩为JPEG字节
	 */
	public static byte[] getBitmapByte(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static byte[] getBitmapByte(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return getBitmapByte(((BitmapDrawable) drawable).getBitmap());
		}
		// Drawables without an intrinsic size report -1, so the canvas is clamped to at least 1x1.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return getBitmapByte(bitmap);
	}
}
