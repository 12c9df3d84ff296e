/*
 * Draws one dot per page and marks the current one. addPages changes the dot count by a delta and
 * draws each new dot through showDot. changePage redraws only the previous and the new dot.
 * showDot either loads the given image into the dot or paints a small circle.
 */
package com.minevel.Views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.makeramen.RoundedImageView;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;

/* A row of page dots, the current one marked: the images given or, without them, grey and outlined white circles */
public class PageControl extends LinearLayout {

	private final String imageUrl;
	private final String selectedImageUrl;
	private int pages = 0;
	private int currentPage = 0;

	public PageControl(Context context, String imageUrl, String selectedImageUrl) {
		super(context);
		this.imageUrl = imageUrl;
		this.selectedImageUrl = selectedImageUrl;
		setGravity(Gravity.CENTER);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// the count may also shrink when a negative number comes
	public void addPages(int count) {
		// Never below zero: 3 pages with a count of -5 leave 0 and remove every dot, while a count
		// of 2 from 3 adds two dots.
		pages = Math.max(0, pages + count);
		while (getChildCount() > pages)
			removeViewAt(getChildCount() - 1);
		while (getChildCount() < pages) {
			RoundedImageView dot = new RoundedImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The same 4-point gap on each side of a dot, converted by iPhoneXToAndroid.
			params.leftMargin = params.rightMargin = UtilitiesClass.iPhoneXToAndroid(4);
			addView(dot, params);
			// Drawn after adding, since showDot finds the dot by child index and marks it if that
			// index is the current page.
			showDot(getChildCount() - 1);
		}
	}

	// -1 marks no page
	public void changePage(int page) {
		int old = currentPage;
		currentPage = page;
		// Only these two dots change; an index outside the dots, such as -1, is skipped by
		// showDot.
		showDot(old);
		showDot(page);
	}

	private void showDot(int index) {
		if (index < 0 || index >= getChildCount())
			return;
		RoundedImageView dot = (RoundedImageView) getChildAt(index);
		String url = index == currentPage ? selectedImageUrl : imageUrl;
		if (url != null) {
			ImageManager.getInstance().getImage(new ImageManager.ImageRequest(url, dot, false));
		} else {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setSize(UtilitiesClass.iPhoneXToAndroid(7), UtilitiesClass.iPhoneXToAndroid(7));
			if (index == currentPage) {
				circle.setColor(0xFFFFFFFF);
				// The stroke is at least 1 px, even if the converted width is 0.
				circle.setStroke(Math.max(1, UtilitiesClass.iPhoneXToAndroid(1)), 0xFF555555);
			} else {
				circle.setColor(0xFFBBBBBB);
			}
			dot.setImageDrawable(circle);
		}
	}
}
