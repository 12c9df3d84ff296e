/*
 * Adds setCustomText and a font-name setTypeface overload to TextView; the name is resolved
 * through ACoreServices.fontNamed.
 */
package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;

/* A TextView taking the app fonts by name; "\n" written in the screen files breaks the line */
public class TextViewCustomFont extends TextView {

	public TextViewCustomFont(Context context) {
		super(context);
	}

	public void setCustomText(String text) {
		// The two characters backslash and n become a newline; text must not be null.
		setText(text.replace("\\n", "\n"));
	}

	public void setTypeface(String fontName) {
		setTypeface(ACoreServices.fontNamed(fontName));
	}
}
