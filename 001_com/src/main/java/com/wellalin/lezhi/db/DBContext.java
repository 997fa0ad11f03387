/*
 * Carries one async DAO command's parameters and result between the caller, the DB thread and the
 * main thread.
 */
package com.wellalin.lezhi.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBContext<T> {

	/**
	 * A ConcurrentHashMap, so a null key or value makes put throw NullPointerException.
	 */
	private ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<String, Object>();
	
	private T result;

	public Map<String, Object> getParams() {
		return params;
	}
	
	public void addParam(String key, Object o) {
		params.put(key, o);
	}
	
	public void addParamIfAbsent(String key, Object o) {
		params.putIfAbsent(key, o);
	}
	
	public void removeParam(String key) {
		params.remove(key);
	}
	
	public Object readParam(String key) {
		return params.get(key);
	}

	/**
	 * Synchronized because the DB thread writes the result and main-thread callbacks read it.
	 */
	public synchronized T getResult() {
		return result;
	}

	public synchronized void setResult(T result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "DBContext [params=" + params + ", result=" + result + "]";
	}
}
