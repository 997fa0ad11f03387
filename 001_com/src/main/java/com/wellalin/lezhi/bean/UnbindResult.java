/*
 * Reads the unbind flag from a JSON reply, giving false when the object or key is absent.
 */
package com.wellalin.lezhi.bean;

import com.alibaba.fastjson.JSONObject;

public class UnbindResult {

	private boolean unbind;

	public UnbindResult(JSONObject json) {
		this.unbind = json != null && json.containsKey("unbind") ? json.getBooleanValue("unbind") : false;
	}

	public boolean isUnbind() {
		return unbind;
	}
}
