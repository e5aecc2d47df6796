package com.galrelin.common.video;

import android.webkit.WebView;

/**
 * Host of a video fragment: gets the fragment's WebView before the page loads, and hears when
 * the page has to be loaded again.
 */
public interface VideoFragmentListener {

	void onWebViewReady(WebView webView);

	void onReloadRequested();
}
