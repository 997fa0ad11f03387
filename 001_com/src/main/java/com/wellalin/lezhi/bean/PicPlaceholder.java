/*
 * Abstract base for placeholder tags that tie a picture value of type K to a view of type T, plus
 * an opaque id. Subclasses implement showPic to put the held picture into the held view, and the
 * setters let one placeholder be pointed at a new picture or view.
 */
package com.wellalin.lezhi.bean;

import android.view.View;

import java.io.Serializable;

/**
 * <ul>
 * <li>所有图片占位tag的基类</li>
 * <li>泛型T表示imgComponent的类型</li>
 * <li>泛型K表示pic的类型</li>
 * </ul>
 */
public abstract class PicPlaceholder<T extends View, K> implements Serializable {

	private static final long serialVersionUID = 3464457361937402565L;

	private K pic;
	private T imgComponent;
	/**
	 * Typed Object, so any value can serve as the key.
	 */
	private Object id;

	public PicPlaceholder() {
	}

	public PicPlaceholder(K pic, T imgComponent, Object id) {
		this.pic = pic;
		this.imgComponent = imgComponent;
		this.id = id;
	}

	/**
	 * Subclasses decide how pic is rendered into imgComponent.
	 */
	public abstract void showPic();

	public K getPic() {
		return pic;
	}

	public void setPic(K pic) {
		this.pic = pic;
	}

	public T getImgComponent() {
		return imgComponent;
	}

	public void setImgComponent(T imgComponent) {
		this.imgComponent = imgComponent;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "PicPlaceholder [pic=" + pic + ", imgComponent=" + imgComponent + ", id=" + id + "]";
	}

}
