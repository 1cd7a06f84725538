/*
 * Shows a web page under a title inside a fragment. The URL and the title are read only in
 * onCreateView, so they must be set before the view is created; file URLs are redirected into the
 * app's assets.
 */
package com.zenbenia.InStreamPlayer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows a titled web page. setURLContent and setTitle are called before the view is created.
 */
public class WebViewFragment extends Fragment {
	private String url;
	private String title;

	public void setURLContent(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webviewfragment, container, false);

		((TextView) view.findViewById(R.id.webviewtitle)).setText(title);

		WebView webView = (WebView) view.findViewById(R.id.webview);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());

		String pageUrl = url;
		if (pageUrl.startsWith("file:///")) {
			// load the page from assets
			pageUrl = "file:///android_asset/" + pageUrl.substring(8);
		}
		webView.loadUrl(pageUrl.trim());

		return view;
	}
}
