/*
 * ActivityGroup gets the same parent fallback as ShadowEmbeddedActivity, reusing its reflective
 * realParent. getCurrentActivity is answered from the group's real LocalActivityManager, so it
 * returns the embedded activity the framework itself started.
 */
package com.wellalin.lezhi.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * The same Robolectric fix for groups (PopularityContainer inside Main): the parent Android gave the group,
 * and the current activity of its LocalActivityManager rather than one only tests set.
 */
@Implements(ActivityGroup.class)
public class ShadowEmbeddedActivityGroup extends ShadowActivityGroup {
	@RealObject
	private ActivityGroup group;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// Same order as the activity shadow: a shadow-set parent comes first, and the framework
		// field is read only when that is null.
		return parent != null ? parent : ShadowEmbeddedActivity.realParent(group);
	}

	@Implementation
	@Override
	protected Activity getCurrentActivity() {
		// Reads the real manager on every call and keeps no shadow state, so it follows whichever
		// activity the manager last switched to.
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
