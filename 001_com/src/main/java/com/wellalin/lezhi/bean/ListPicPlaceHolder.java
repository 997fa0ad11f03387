/*
 * Specialises PicPlaceholder for list rows: showPic puts the held Drawable into the held
 * ImageView, and throws a RuntimeException instead when either one has not been supplied.
 */
package com.wellalin.lezhi.bean;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 列表图片占位类
 * 
 */
public class ListPicPlaceHolder extends PicPlaceholder<ImageView, Drawable> {

	private static final long serialVersionUID = -907996785022570482L;

	public ListPicPlaceHolder() {
		super();
	}

	public ListPicPlaceHolder(Drawable pic, ImageView imgComponent, Object id) {
		super(pic, imgComponent, id);
	}

	@Override
	public void showPic() {
		if (getImgComponent() == null || getPic() == null) {
			throw new RuntimeException("you need to initialize your image container and image objects!");
		}
		getImgComponent().setImageDrawable(getPic());
	}
}
