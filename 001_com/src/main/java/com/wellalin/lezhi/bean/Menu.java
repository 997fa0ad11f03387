/*
 * Keeps the app's two navigation lists, the full menu and the main menu, as a single lazily
 * created instance backed by the "sp_menu" SharedPreferences file. The first getInstance call
 * loads both lists from stored JSON, falls back to the defaults in MenuItem when nothing usable is
 * stored, and writes them back at once. Changes made through the add and remove methods or the
 * returned lists persist only after store is called.
 */
package com.wellalin.lezhi.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.wellalin.lezhi.utils.LezhiApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用户菜单管理类
 * 
 */
public class Menu {

	private volatile List<MenuItem> menus;
	private volatile List<MenuItem> mainMenus;

	/**
	 * Holder idiom: this class is initialised on the first getInstance call, so the menu is built
	 * and loaded once, with JVM class initialisation making that step thread-safe.
	 */
	private static class MenuGenerator {
		private static final Menu menu = new Menu();
		static {
			menu.loadMenu();
		}
	}

	private Menu() {
	}

	public static Menu getInstance() {
		return MenuGenerator.menu;
	}

	private void loadMenu() {
		// 默认菜单项
		SharedPreferences sp = LezhiApplication.getContext().getSharedPreferences("sp_menu", Context.MODE_PRIVATE);
		String menuJSon = sp.getString("menu", null);
		String mainMenuJSon = sp.getString("mainMenu", null);
		// A stored literal "null" counts as empty, since JSON.toJSONString writes that text for a
		// null list.
		if (menuJSon == null || TextUtils.isEmpty(menuJSon) || TextUtils.equals("null", menuJSon)) {
			menus = new ArrayList<MenuItem>(MenuItem.SYSTEM_MENUS.length);
			menus.addAll(Arrays.asList(MenuItem.SYSTEM_MENUS));
		} else {
			menus = JSON.parseArray(menuJSon, MenuItem.class);
		}
		if (mainMenuJSon == null || TextUtils.isEmpty(mainMenuJSon) || TextUtils.equals("null", mainMenuJSon)) {
			mainMenus = new ArrayList<MenuItem>(MenuItem.MAIN_MENUS.length);
			mainMenus.addAll(Arrays.asList(MenuItem.MAIN_MENUS));
		} else {
			mainMenus = JSON.parseArray(mainMenuJSon, MenuItem.class);
		}

		store();
	}

	/**
	 * 清空菜单项，重新加载
	 */
	public void reLoadMenu() {
		menus.clear();
		mainMenus.clear();
		loadMenu();
	}

	public void addMenuItem(MenuItem item) {
		menus.add(item);
	}

	public void addMenuItem(int index, MenuItem item) {
		menus.add(index, item);
	}

	public MenuItem removeItem(int index) {
		return menus.remove(index);
	}

	public List<MenuItem> getMenuList() {
		return menus;
	}

	public List<MenuItem> getMainMenuList() {
		return mainMenus;
	}

	public String getJSONString(List<MenuItem> menus) {
		return JSON.toJSONString(menus);
	}

	public MenuItem getMenuFromMainMenus(Class itemClass) {
		for (MenuItem item : mainMenus) {
			if (item.getItemClass() != null && item.getItemClass().equals(itemClass)) {
				return item;
			}
		}
		return null;
	}

	public void store() {
		SharedPreferences sp = LezhiApplication.getContext().getSharedPreferences("sp_menu", Context.MODE_PRIVATE);
		sp.edit().putString("menu", getJSONString(menus)).commit();
		sp.edit().putString("mainMenu", getJSONString(mainMenus)).commit();
	}

	public void resetMainMenu() {
		mainMenus = new ArrayList<MenuItem>(MenuItem.MAIN_MENUS.length);
		mainMenus.addAll(Arrays.asList(MenuItem.MAIN_MENUS));
		store();
	}
}
