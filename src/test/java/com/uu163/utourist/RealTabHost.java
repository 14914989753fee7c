/*
 * Two method-less shadows for TabHost and TabSpec intercept nothing, so the framework's own tab
 * code runs, with real tab widgets and content switching.
 */
package com.uu163.utourist;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Host setting: Robolectric's own TabHost shadow keeps tabs in a list of its own (no tab bar, no
 * content switching). These empty shadows take its place, so the framework's TabHost runs whole.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
