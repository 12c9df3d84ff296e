/*
 * Builds a screen whose content is a WebView that loads the configs' "url" key, or about:blank
 * when the key is absent. The same call creates detector, which turns a wide, mainly horizontal
 * fling into a step back or forward in the page history. Both webView and detector exist only once
 * initializeChild has run.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minevel.Main.MainActivity;

/**
 * A screen showing the page at the url of its configs; links open in it. MainActivity passes
 * every touch to detector: a long horizontal swipe goes back or forward in the page history.
 */
public class WebViewController extends GenericViewController {

	/**
	 * Null until initializeChild has run.
	 */
	public GestureDetector detector;
	private WebView webView;

	public WebViewController(Context context) {
		super(context);
	}

	public WebViewController(MainActivity context, Intent intent) {
		super(context, intent);
	}

	@Override
	public View initializeChild() {
		webView = new WebView(getContext());
		// Setting a plain WebViewClient makes tapped links load in this view instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getVarValueString(configs, configs, "url", "about:blank"));
		detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e2.getX() - e1.getX();
				// A fling counts only if it covers at least a third of the width and is at least
				// twice as fast across as down. On a 900-pixel view, dx must reach 300, and
				// velocityX 1000 with velocityY 600 is rejected because 1000 < 1200. Returning
				// false leaves the event unconsumed.
				if (Math.abs(dx) < webView.getWidth() / 3 || Math.abs(velocityX) < 2 * Math.abs(velocityY))
					return false;
				// A rightward swipe (dx > 0) goes back and a leftward one goes forward. With no
				// history in that direction nothing moves, but the fling is still reported as
				// handled.
				if (dx > 0 && webView.canGoBack())
					webView.goBack();
				else if (dx < 0 && webView.canGoForward())
					webView.goForward();
				return true;
			}
		});
		return webView;
	}
}
