package com.galrelin.common.video.fragments;

/**
 * Vzaar video: the provider's player page for the video id, else the page URL as given.
 */
public class VzaarFragment extends WebVideoFragment {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected String getPageUrl() {
		return videoId != null ? "https://view.vzaar.com/" + videoId + "/player" : url;
	}
}
