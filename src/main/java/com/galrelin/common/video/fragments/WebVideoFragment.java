package com.galrelin.common.video.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galrelin.common.video.VideoFragmentListener;

/**
 * Fragment showing a video page in a WebView. The listener gets the WebView to set up before the
 * page of getPageUrl loads, and a reload request when the view goes away.
 */
abstract class WebVideoFragment extends Fragment {

	protected String videoId;
	private VideoFragmentListener listener;

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public void setListener(VideoFragmentListener listener) {
		this.listener = listener;
	}

	protected abstract String getPageUrl();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		if (listener != null) {
			listener.onWebViewReady(webView);
		}
		String url = getPageUrl();
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}

	@Override
	public void onDestroyView() {
		if (listener != null) {
			listener.onReloadRequested();
		}
		super.onDestroyView();
	}
}
