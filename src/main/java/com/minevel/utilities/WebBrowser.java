/*
 * An activity built entirely in code, without a layout file: onCreate makes one WebView, turns on
 * JavaScript, loads the given address and makes the view the whole screen.
 */
package com.minevel.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the page of the "url" extra; links open in the same view.
public class WebBrowser extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
		setContentView(webView);
	}
}
