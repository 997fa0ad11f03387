/*
 * Hook that receives each decoded bitmap and returns the one to save and display, so it may scale
 * or replace the input.
 */
package com.wellalin.lezhi.utils;

import android.graphics.Bitmap;

/**
 * 图片下载解码后、保存和显示前的处理（例如缩放）
 */
public interface ImageLoadingEventHandler {
	Bitmap onBitmapReady(Bitmap bitmap);
}
