/*
 * A LinearLayout that only adds a public height field, 0 until set.
 */
package com.minevel.Views;

import android.content.Context;
import android.widget.LinearLayout;

/* A screen's menu bar; the screen leaves height px free for it */
public class MenuView extends LinearLayout {

	public int height = 0;

	public MenuView(Context context) {
		super(context);
	}
}
