/*
 * Grid adapter that shows one square image per photo URI and decodes a reduced bitmap every time a
 * cell is bound. Each thumbnail needs two reads of the photo: the first reads only the image
 * bounds to pick a power-of-two sample size, and the second decodes from a fresh stream.
 */
package com.galrelin.common.divelog.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Grid adapter showing a thumbnail of each photo URI; null means no photos.
 */
public class PhotoGridAdapter extends BaseAdapter {

	private final Context context;
	private final Uri[] photos;
	private final int size;

	public PhotoGridAdapter(Context context, Uri[] photos) {
		this.context = context;
		this.photos = photos;
		// 96 density-independent pixels in device pixels; for example, density 3.0 gives 288.
		size = (int) (96 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return photos == null ? 0 : photos.length;
	}

	@Override
	public Object getItem(int position) {
		return photos[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is; only new cells get the size and the centre-crop
		// settings.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(context);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Decoded on the calling thread on every bind; a null bitmap leaves the cell empty.
		image.setImageBitmap(loadThumbnail(photos[position]));
		return image;
	}

	/**
	 * Decodes the photo scaled down by a power of two to about the cell size; null if unreadable.
	 */
	private Bitmap loadThumbnail(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(uri, options);
			options.inSampleSize = 1;
			// Doubles the sample while halving once more would still leave both sides at least
			// size. For 4000x3000 at size 288, the sample goes 2, 4, 8, then stops because 4000/16
			// = 250 is below 288, so the decode is 500x375.
			while (options.outWidth / (2 * options.inSampleSize) >= size
					&& options.outHeight / (2 * options.inSampleSize) >= size) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return decode(uri, options);
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream stream = context.getContentResolver().openInputStream(uri);
		// A null stream is treated as an unreadable photo.
		if (stream == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			stream.close();
		}
	}
}
