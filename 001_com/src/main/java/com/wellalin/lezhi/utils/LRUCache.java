/*
 * Size-bounded map whose public methods all lock the cache object, so reads and writes from
 * several threads run one at a time.
 */
package com.wellalin.lezhi.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 线程安全的LRU缓存，超过maxEntries时移除最久未使用的项
 */
public class LRUCache<K, V> {

	private final LinkedHashMap<K, V> map;

	public LRUCache(final int maxEntries) {
		// Access order true makes get move an entry to the newest end. After each put,
		// removeEldestEntry drops the least recently used entry once size exceeds maxEntries.
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
