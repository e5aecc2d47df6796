package com.galrelin.common.video;

import android.net.Uri;

import java.util.List;

/**
 * Tells video page URLs apart by provider and takes out the video id.
 */
public class VideoUrls {

	public enum Provider {
		Vzaar,
		Youtube,
		Unknown
	}

	public static Provider getProvider(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return Provider.Unknown;
		}
		host = host.toLowerCase();
		if (host.equals("vzaar.com") || host.endsWith(".vzaar.com")) {
			return Provider.Vzaar;
		}
		if (host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")
				|| host.endsWith(".youtube-nocookie.com")) {
			return Provider.Youtube;
		}
		return Provider.Unknown;
	}

	/**
	 * YouTube: the "v" parameter, else the last path segment (youtu.be/ID, /embed/ID).
	 * Vzaar: the first all-digit path segment (view.vzaar.com/ID/player, vzaar.com/videos/ID).
	 * Null when none is found.
	 */
	public static String getVideoId(String url) {
		Uri uri = Uri.parse(url);
		List<String> segments = uri.getPathSegments();
		switch (getProvider(url)) {
			case Youtube:
				if (uri.isHierarchical() && uri.getQueryParameter("v") != null) {
					return uri.getQueryParameter("v");
				}
				return segments.isEmpty() ? null : segments.get(segments.size() - 1);
			case Vzaar:
				for (String segment : segments) {
					if (segment.matches("\\d+")) {
						return segment;
					}
				}
				return null;
			default:
				return null;
		}
	}
}
