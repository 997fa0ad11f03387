/*
 * Observable singleton, created lazily by the holder class on the first getInstance call. It also
 * declares an executor interface that takes one MenuItem and returns a boolean.
 */
package com.wellalin.lezhi.business;

import com.wellalin.lezhi.bean.MenuItem;

import java.util.Observable;

public class MenuUpdater extends Observable {
	private MenuUpdater() {
	}

	private static class MenuUpdaterGenerator {
		private static MenuUpdater instance = new MenuUpdater();
	}

	public static MenuUpdater getInstance() {
		return MenuUpdaterGenerator.instance;
	}

	interface MenuUpdateExecutor {
		boolean execute(MenuItem menuItem);
	}
	
	public void start() {
	}

}
