/*
 * Reads the "bind" flag from a response object, treating a null object or a missing key as false.
 */
package com.wellalin.lezhi.bean;

import com.alibaba.fastjson.JSONObject;

public class BindResult {

	private boolean bind;

	public BindResult(JSONObject json) {
		bind = (json != null && json.containsKey("bind")) ? json.getBooleanValue("bind") : false;
	}

	public boolean isBind() {
		return bind;
	}
}
