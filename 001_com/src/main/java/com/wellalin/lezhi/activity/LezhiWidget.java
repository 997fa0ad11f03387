/*
 * Home-screen widget provider that only starts WidgetUpdateServices on every update broadcast and
 * stops it once the last widget instance is removed, leaving all content work to that service.
 */
package com.wellalin.lezhi.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.wellalin.lezhi.services.WidgetUpdateServices;

/**
 * 桌面小部件：内容由 WidgetUpdateServices 推送（推荐文章，或未登录时的登录提示）
 */
public class LezhiWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetUpdateServices.class));
	}

	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, WidgetUpdateServices.class));
	}
}
