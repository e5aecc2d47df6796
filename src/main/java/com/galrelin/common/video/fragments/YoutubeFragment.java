package com.galrelin.common.video.fragments;

/**
 * YouTube video: mode 1 loads the embedded player, starting at once; any other mode the watch
 * page.
 */
public class YoutubeFragment extends WebVideoFragment {

	private int mode;

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	protected String getPageUrl() {
		if (videoId == null) {
			return null;
		}
		return mode == 1 ? "https://www.youtube.com/embed/" + videoId + "?autoplay=1"
				: "https://www.youtube.com/watch?v=" + videoId;
	}
}
