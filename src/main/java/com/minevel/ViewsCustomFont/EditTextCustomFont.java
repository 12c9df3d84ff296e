/*
 * Adds two string-based helpers to EditText. setCustomText sets the text unchanged, so a written
 * backslash-n stays two characters, and setTypeface looks a font up by name.
 */
package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.widget.EditText;

import com.minevel.CoreServices.ACoreServices;

/* An EditText taking the app fonts by name */
public class EditTextCustomFont extends EditText {

	public EditTextCustomFont(Context context) {
		super(context);
	}

	public void setCustomText(String text) {
		setText(text);
	}

	public void setTypeface(String fontName) {
		setTypeface(ACoreServices.fontNamed(fontName));
	}
}
