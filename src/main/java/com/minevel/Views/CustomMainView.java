/*
 * Keeps the focused field above the soft keyboard by scrolling this container. MainActivity
 * supplies the keyboard height and switches movement on or off. Every layout pass and every focus
 * change calls showFocused, which derives the scroll from the focused view's bottom edge and the
 * visible window frame.
 */
package com.minevel.Views;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.minevel.Main.MainActivity;

/**
 * The holder of the screens. While the keyboard shows, MainActivity makes it taller by the keyboard
 * height and enables movement: it then scrolls (by up to the keyboard height) so that the field
 * being edited stays above the keyboard. Disabling scrolls it back.
 */
public class CustomMainView extends RelativeLayout {

	private boolean movement = false;
	private int keyboardHeight = 0;

	public CustomMainView(MainActivity activity) {
		super(activity);
	}

	public void enableMovement(boolean enable) {
		movement = enable;
		// Scrolled back here because showFocused does nothing while movement is off.
		if (!enable)
			scrollTo(0, 0);
		requestLayout();
	}

	public void setKeyboardHeight(int px) {
		keyboardHeight = px;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		showFocused();
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		showFocused();
	}

	private void showFocused() {
		View focused = findFocus();
		if (!movement || focused == null)
			return;
		Rect field = new Rect();
		focused.getDrawingRect(field);
		offsetDescendantRectToMyCoords(focused, field);
		// the part of the window the keyboard leaves, in this view's coordinates
		Rect visible = new Rect();
		getWindowVisibleDisplayFrame(visible);
		int[] location = new int[2];
		getLocationOnScreen(location);
		int bottom = visible.bottom - location[1];
		// The scroll is how far the field reaches below the visible bottom, limited to
		// 0..keyboardHeight. With bottom 1200 and keyboardHeight 600, a field.bottom of 1500
		// scrolls 300, a field.bottom of 2000 stops at 600, and 1000 gives a negative result that
		// becomes 0.
		scrollTo(0, Math.max(0, Math.min(keyboardHeight, field.bottom - bottom)));
	}
}
