/*
 * Pages a horizontal widget screen and reports its paging to other views by local broadcast.
 * dispatchTouchEvent feeds a gesture detector that records the fling direction. On release,
 * onTouchEvent picks the target page and smoothScrollToPage moves there. onLayout keeps the page
 * count reported, while onScrollChanged reports the current page and asks the controller to load
 * images further along.
 */
package com.minevel.Views;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.MainActivity;

/**
 * Horizontal scroller of a widget screen. With pagination it snaps to pages of featureWidth px on
 * release (a fling goes one page on). It tells the page count ("pagesCounted", the change of the
 * count in "pages") and the page ("pageChanged") to the pagination widgets, and has the images of
 * the widgets near the visible part loaded as it scrolls.
 */
public class HorizontalScrollViewWidget extends HorizontalScrollView {

	/**
	 * Current page index; with pagination only smoothScrollToPage sets it, otherwise it follows
	 * the scroll position.
	 */
	public int mActiveFeature = 0;
	public float featureWidth;

	private final WidgetViewController wvc;
	private final boolean pagination;
	private boolean scrollEnabled;
	// what the screen's configs allow; a dragging widget turns scrolling off and back on only within it
	private final boolean scrollAllowed;
	private final GestureDetector detector;
	// -1 or 1 after a fling to the previous or next page
	private int fling = 0;
	/**
	 * The last page count, shown page and image-load page, kept so that each broadcast or load
	 * happens only on a change.
	 */
	private int countedPages = 0;
	private int shownPage = 0;
	private int loadedPage = 0;

	public HorizontalScrollViewWidget(MainActivity activity, WidgetViewController widgetViewController, int featureWidthPx, boolean pagination, boolean scrollEnabled) {
		super(activity);
		wvc = widgetViewController;
		featureWidth = featureWidthPx;
		this.pagination = pagination;
		this.scrollEnabled = scrollEnabled;
		scrollAllowed = scrollEnabled;
		detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mostly horizontal flings count, and a leftward motion (negative velocity)
				// means the next page. Returning false lets the scroller handle the event as
				// usual.
				if (Math.abs(velocityX) > Math.abs(velocityY))
					fling = velocityX < 0 ? 1 : -1;
				return false;
			}
		});
	}

	// the page width changes on rotation; a paged scroller stays on its page
	public void setFeatureWidth(int width) {
		featureWidth = width;
		if (pagination) {
			post(new Runnable() {
				public void run() {
					// Page 2 with a new width of 480 scrolls to 960.
					scrollTo((int) (mActiveFeature * featureWidth), 0);
				}
			});
		}
	}

	public void enableScroll(boolean enabled, String avi) {
		// A null avi applies to every screen's scroller; enabling never goes beyond what the
		// screen allowed at construction.
		if (avi == null || avi.equals(wvc.avi))
			scrollEnabled = enabled && scrollAllowed;
	}

	public int getNoPages() {
		if (getChildCount() == 0 || featureWidth <= 0)
			return 0;
		// Child width over page width, rounded up: 1000 px over 320 gives 4.
		return (int) Math.ceil(getChildAt(0).getWidth() / featureWidth);
	}

	public void smoothScrollToPage(int page) {
		// Set before scrolling, so the scroll callbacks already report the target page.
		mActiveFeature = page;
		smoothScrollTo((int) (page * featureWidth), 0);
		pageChanged();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			fling = 0;
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled the scroller neither intercepts nor drags, leaving touches to the
		// widgets.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollEnabled)
			return false;
		int action = ev.getActionMasked();
		if (pagination && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			// scrollX 500 over 320 px rounds to page 2, and a next-page fling from page 1 also
			// gives 2 whatever the offset. The result is clamped to the existing pages, or to 0
			// when there are none.
			int page = fling != 0 ? mActiveFeature + fling : Math.round(getScrollX() / featureWidth);
			// the scroller stops its own fling; the page is reached by smoothScrollToPage
			ev.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(ev);
			smoothScrollToPage(Math.max(0, Math.min(page, getNoPages() - 1)));
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int pages = getNoPages();
		if (pages != countedPages) {
			// The difference is sent, not the total: going from 3 to 5 pages sends 2, and from 5
			// to 0 sends -5.
			send("pagesCounted", "pages", pages - countedPages);
			countedPages = pages;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!pagination)
			mActiveFeature = Math.round(l / featureWidth);
		pageChanged();
		// images load for the widgets whose right edge lies up to one page beyond the visible part
		int page = (int) (l / featureWidth);
		if (page != loadedPage) {
			loadedPage = page;
			wvc.initOrRestore((int) ((page + 1) * featureWidth) + getWidth());
		}
	}

	private void pageChanged() {
		if (mActiveFeature != shownPage) {
			shownPage = mActiveFeature;
			send("pageChanged", "page", shownPage);
		}
	}

	private void send(String action, String key, int value) {
		// Receivers tell screens apart by avi and navz; null values are sent as empty strings.
		Intent intent = new Intent(action).putExtra("avi", wvc.avi != null ? wvc.avi : "").putExtra("navz", wvc.navz != null ? wvc.navz : "").putExtra(key, value);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
