/*
 * Under Robolectric, Activity.getParent() falls back to the parent the framework stored in
 * Activity's private mParent field whenever the shadow's own answer is null. The reflective read
 * is also exposed for the group shadow in the same package.
 */
package com.wellalin.lezhi.host;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * A fix for Robolectric, not for the app: Robolectric's Activity shadow answers getParent() from a field that
 * only tests set, so an activity that an ActivityGroup's LocalActivityManager started (Main's content
 * and left menu) would not see its group. This answers the parent Android itself gave the activity.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	/**
	 * Robolectric injects the real Activity being shadowed, so realParent reads the framework's
	 * own field rather than shadow state.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// A parent set through the shadow wins, so tests that set one keep it; only a null falls
		// through to the reflective read.
		return parent != null ? parent : realParent(activity);
	}

	static Activity realParent(Activity activity) {
		try {
			Field field = Activity.class.getDeclaredField("mParent");
			field.setAccessible(true);
			return (Activity) field.get(activity);
		} catch (Exception e) {
			// Any reflection failure, such as a missing or inaccessible field, becomes an
			// IllegalStateException, so the test fails at once rather than seeing a null parent.
			throw new IllegalStateException(e);
		}
	}
}
