/*
 * Shows an overlay's markup or remote page in a web view with JavaScript on, and hands every link
 * to open so the click is tracked.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The "html" parameter, or the page at "src"; links go through the player.
public class APSMediaPlayerHTMLOverlayController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
			// Returning true cancels in-view navigation, so the overlay keeps its content.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) { open(url); return true; }
		});
		// "html" wins over "src"; the null base URL gives relative links in the markup no base.
		if (string("html") != null) webView.loadDataWithBaseURL(null, string("html"), "text/html", "utf-8", null);
		else webView.loadUrl(string("src"));
		return webView;
	}
}
