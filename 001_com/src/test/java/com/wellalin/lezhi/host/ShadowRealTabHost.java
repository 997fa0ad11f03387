package com.wellalin.lezhi.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A fix for Robolectric, not for the app: Robolectric's own TabHost shadow keeps the tabs in a list of its
 * own and never starts a tab's content activity, so PopularityContainer's 8 category tabs would stay
 * empty. This shadow replaces it with nothing, so the real TabHost code runs (setup with the group's
 * LocalActivityManager, addTab, setCurrentTab starting PopularityContent).
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/** The same for the tab specs: the real TabSpec keeps its indicator and content. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
