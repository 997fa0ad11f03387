/*
 * Observable holding zoom and pan. Each setter marks the state changed only when the value really
 * differs, so a later notifyObservers call reaches observers only if something changed. Starts at
 * zoom 1, centred on 0.5, 0.5.
 */
package com.wellalin.lezhi.ui;

import java.util.Observable;

/**
 * 图片缩放状态：zoom为1时整张图片适应视图；panX/panY为视图中心对应的图片位置（0..1）。
 * 修改后调用notifyObservers()让视图重绘。
 */
public class ZoomState extends Observable {
	private float zoom = 1f;
	private float panX = 0.5f;
	private float panY = 0.5f;

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return panX;
	}

	public void setPanX(float panX) {
		if (this.panX != panX) {
			this.panX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return panY;
	}

	public void setPanY(float panY) {
		if (this.panY != panY) {
			this.panY = panY;
			setChanged();
		}
	}
}
