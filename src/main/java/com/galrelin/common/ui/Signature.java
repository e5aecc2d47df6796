/*
 * Keeps a drawn signature as strokes, each a flat array x0, y0, x1, y1, …, together with the pad
 * size. write packs all strokes into one byte buffer (point count, then the floats) next to the
 * width and height fields, and read unpacks it again. The Parcelable side writes the same data
 * straight into a Parcel, and CREATOR reads it in the same order.
 */
package com.galrelin.common.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A hand-written signature: strokes of x,y points taken on a pad of width x height pixels.
 * Stored as the fields "width", "height" and "strokes" (per stroke: point count, then the
 * coordinates, as Base64 bytes).
 */
public class Signature extends Serializable implements Parcelable {

	private float width;
	private float height;
	private final List<float[]> strokes = new ArrayList<float[]>();

	public Signature() {
	}

	public Signature(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public List<float[]> getStrokes() {
		return strokes;
	}

	public void addStroke(float[] points) {
		strokes.add(points);
	}

	public boolean isEmpty() {
		return strokes.isEmpty();
	}

	@Override
	public void write(ValueWriter writer) throws RecordException {
		int size = 0;
		for (float[] stroke : strokes) {
			// Each stroke takes four bytes for the point count plus four per coordinate: a stroke
			// of 3 points (6 floats) takes 4 + 24 = 28 bytes.
			size += 4 + 4 * stroke.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(size);
		for (float[] stroke : strokes) {
			buffer.putInt(stroke.length / 2);
			for (float coordinate : stroke) {
				buffer.putFloat(coordinate);
			}
		}
		writer.writeFloat("width", width);
		writer.writeFloat("height", height);
		writer.writeBytes("strokes", buffer);
	}

	@Override
	public boolean read(ValueReader reader) {
		Persisted<Float> size = new Persisted<Float>();
		boolean result = reader.readFloat("width", size);
		width = size.get();
		// The same holder is reused for height; result stays true only if both sizes were read.
		result &= reader.readFloat("height", size);
		height = size.get();

		Persisted<ByteBuffer> bytes = new Persisted<ByteBuffer>();
		reader.readBytes("strokes", bytes);
		ByteBuffer buffer = bytes.get();
		strokes.clear();
		// Fewer than four bytes left cannot hold another count, so such a tail is ignored.
		while (buffer.remaining() >= 4) {
			int count = buffer.getInt();
			// Each point is two 4-byte floats, so count points need 8 × count bytes. A negative or
			// too large count rejects the record and keeps the strokes read so far.
			if (count < 0 || buffer.remaining() < 8 * count) {
				return false;
			}
			float[] stroke = new float[2 * count];
			for (int i = 0; i < stroke.length; i++) {
				stroke[i] = buffer.getFloat();
			}
			strokes.add(stroke);
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(width);
		dest.writeFloat(height);
		dest.writeInt(strokes.size());
		for (float[] stroke : strokes) {
			dest.writeFloatArray(stroke);
		}
	}

	public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {
		@Override
		public Signature createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so width is read before height, matching
			// writeToParcel.
			Signature signature = new Signature(source.readFloat(), source.readFloat());
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				signature.addStroke(source.createFloatArray());
			}
			return signature;
		}

		@Override
		public Signature[] newArray(int size) {
			return new Signature[size];
		}
	};
}
