/*
 * Holds a dive site's altitude and water type, and derives from them the surface air pressure and
 * how fast pressure rises with depth. writeRecord and readRecord store the two values by field
 * name. writeToParcel wraps them in a "site" group through TextValueWriter and sends the text, and
 * the Parcel constructor parses it back the same way.
 */
package com.galrelin.common.simulation;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.common.serialize.text.TextValueReader;
import com.galrelin.common.serialize.text.TextValueWriter;

/**
 * What the pressure at depth depends on: the site's altitude and its water type. Parcelled as the
 * text of its record, so subclasses parcel what writeRecord/readRecord hold.
 */
public class DiveSiteAttributes implements Parcelable {

	public enum WaterType {
		/**
		 * Stored by ordinal (Salt 0, Fresh 1), so reordering these changes what saved records
		 * mean.
		 */
		Salt(1.03f),
		Fresh(1.0f);

		/** Density in kg/l. */
		final float density;

		WaterType(float density) {
			this.density = density;
		}

		public static WaterType fromIndex(int index) {
			// An index outside 0..1 throws ArrayIndexOutOfBoundsException.
			return values()[index];
		}
	}

	private static final float SEA_LEVEL_PRESSURE = 1.01325f;	// bar
	private static final float GRAVITY = 9.80665f;				// m/s²

	protected float altitude;
	protected WaterType waterType = WaterType.Salt;

	public DiveSiteAttributes() {
	}

	public DiveSiteAttributes(Parcel source) {
		TextValueReader reader = new TextValueReader(source.readString());
		// A missing "site" group and a rejected record both end in RecordException; the
		// short-circuit skips readRecord when the group is absent.
		if (!reader.beginGroup("site") || !readRecord(reader)) {
			throw new RecordException("Invalid dive site parcel");
		}
		reader.endGroup();
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setWaterType(WaterType waterType) {
		this.waterType = waterType;
	}

	/** Air pressure in bar at the site's altitude (standard atmosphere). */
	public float getSurfacePressure() {
		// At 0 m this gives 1.01325 bar. At 1000 m, 1 - 0.0225577 = 0.97744, which raised to
		// 5.25588 is about 0.887, so the result is about 0.899 bar.
		return SEA_LEVEL_PRESSURE * (float) Math.pow(1 - 2.25577e-5 * getAltitude(), 5.25588);
	}

	/** Pressure increase in bar per metre of depth. */
	public float getPressureGradient() {
		// For salt water, 1.03 × 9.80665 / 100 ≈ 0.101 bar per metre; for fresh water it is ≈
		// 0.098.
		return waterType.density * GRAVITY / 100f;
	}

	public void writeRecord(ValueWriter record) throws RecordException {
		record.writeFloat("elevation", getAltitude());
		record.writeInt("waterType", waterType.ordinal());
	}

	public boolean readRecord(ValueReader record) {
		Persisted<Float> floatValue = new Persisted<Float>();
		Persisted<Integer> intValue = new Persisted<Integer>();
		record.readFloat("elevation", floatValue);
		setAltitude(floatValue.get());
		record.readInt("waterType", intValue);
		setWaterType(WaterType.fromIndex(intValue.get()));
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		TextValueWriter writer = new TextValueWriter();
		writer.beginGroup("site");
		writeRecord(writer);
		writer.endGroup();
		dest.writeString(writer.toString());
	}
}
