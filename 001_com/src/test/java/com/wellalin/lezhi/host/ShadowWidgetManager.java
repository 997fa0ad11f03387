/*
 * Under Robolectric, AppWidgetManager.updateAppWidget(ComponentName, RemoteViews) is routed to the
 * shadow's id-based update, applied to every widget the test bound to that provider.
 */
package com.wellalin.lezhi.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * A fix for Robolectric, not for the app: Robolectric's AppWidgetManager shadow updates widgets by id only, and
 * updateAppWidget(ComponentName, RemoteViews) reaches no widget. Android gives the views to every widget
 * of that provider; this does the same for the widgets the test bound.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Resolves the provider to the ids bound to it in the shadow first, then reuses the
		// id-based overload with those ids and the same views.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
