/*
 * A LinearLayout that only adds the public imgTabHeight field, 0 until set.
 */
package com.minevel.Views;

import android.content.Context;
import android.widget.LinearLayout;

/* A tab bar at the bottom of the app; screens leave imgTabHeight px free for it */
public class TabBarView extends LinearLayout {

	public int imgTabHeight = 0;

	public TabBarView(Context context) {
		super(context);
	}
}
