/*
 * A dive site whose altitude follows an attached Location when one is set, and the inherited
 * altitude otherwise. writeRecord emits an optional localId and then writeFields, which omits
 * empty strings and writes coordinates only when a location exists. readRecord runs readFields and
 * then sets localId from the optional "localId" field. Parcels are read by the superclass
 * constructor, and CREATOR returns an empty site if that throws RecordException.
 */
package com.galrelin.common.divelog.log;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galrelin.common.util.StringUtils;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.common.simulation.DiveSiteAttributes;

public class DiveSite extends DiveSiteAttributes {

	public DiveSite() {
		// -1 means the site has no local id; the read paths use the same value when the id is
		// absent.
		localId = -1;
	}
	
	/**
	 * When a location is attached it owns the altitude, so the getter and setter both go through
	 * it to keep the two from diverging.
	 */
	@Override
	public float getAltitude() {
		if (location == null) {
			return super.getAltitude();
		}
		
		return (float)location.getAltitude();
	}
	
	@Override
	public void setAltitude(float altitude) {
		if (location == null) {
			super.setAltitude(altitude);
		} else {
			location.setAltitude(altitude);
		}
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}

	/* -- serialization support -- */
	
	public DiveSite(Parcel source) {
		super(source);
	}
	
	@Override
	public void writeRecord(ValueWriter record) throws RecordException {
		
		record.writeOptionalInt("localId", localId);
		
		writeFields(record);
	}
	
	@Override
	public boolean readRecord(ValueReader record) {
		
		Persisted<Integer> id = new Persisted<Integer>();
			
		boolean populated = readFields(record);
			
		// Runs after readFields, so the result replaces whatever localId readFields took from
		// "_id".
		if (record.readOptionalInt("localId", id)){
			localId = id.get();
		} else {
			localId = -1;
		}

		return populated;

	}
	
	/**
	 * Raw Creator type; its methods still return DiveSite values.
	 */
	public static final Parcelable.Creator<DiveSite> CREATOR = new Parcelable.Creator() {

		public DiveSite readSite(Parcel source) {

			DiveSite site = null;

			try {
				site = new DiveSite(source);

			} catch (RecordException ex) {
				ex.printStackTrace();
			}

			// Callers of createFromParcel therefore always receive a non-null site.
			if (site == null) {
				site = new DiveSite();
			}
			
			return site;
		}

		public DiveSite createFromParcel(Parcel source) {
			return readSite(source);
		}

		public DiveSite[] newArray(int size) {
			return createSiteArray(size);
		}

		public DiveSite[] createSiteArray(int size) {
			return new DiveSite[size];
		}
	};

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void writeFields(ValueWriter record) throws RecordException{

		if (!StringUtils.isEmpty(id))
			record.writeOptionalString("id", id);
		
		record.writeString("name", name);
		
		if (!StringUtils.isEmpty(country))
			record.writeString("country", country);
		
		if (!StringUtils.isEmpty(state))
			record.writeString("state", state);
		
		// With a location, coordinates and elevation are written as doubles; without one, only
		// "elevation" is written, as a float from the altitude field.
		if (location != null) {
			record.writeDouble("latitude", location.getLatitude());
			record.writeDouble("longitude", location.getLongitude());
			record.writeDouble("elevation", location.getAltitude());
		} else
			record.writeFloat("elevation", altitude);
		
		if (!StringUtils.isEmpty(county))
			record.writeString("county", county);
		
		if (!StringUtils.isEmpty(city))
			record.writeString("city", city);
		
		record.writeFloat("maxDepth", maxDepth);
		
		if (!StringUtils.isEmpty(description))
			record.writeString("description", description);
		
		record.writeFloat("rating", rating);
		
		// Stored by ordinal and read back through WaterType.fromIndex, so reordering the WaterType
		// constants changes what stored values mean.
		record.writeInt("waterType", waterType.ordinal());

	}

	/**
	 * The results of the individual reads are ignored, and the method always returns true.
	 */
	public boolean readFields(ValueReader record) {
		Persisted<String> stringValue = new Persisted<String>();
		Persisted<Integer> intValue = new Persisted<Integer>();
		Persisted<Double> dValue = new Persisted<Double>();
		Persisted<Float> fValue = new Persisted<Float>();
		double latVal = 0;
		double longVal = 0;
		
		record.readOptionalString("id", stringValue);
		id = stringValue.get();
		
		if (record.readInt("_id", intValue)){
			localId = intValue.get();
		} else {
			localId = -1;
		}
		
		record.readString("name", stringValue);
		name = stringValue.get();
		
		record.readString("country", stringValue);
		country = stringValue.get();
		
		record.readString("state", stringValue);
		state = stringValue.get();
		
		record.readDouble("latitude", dValue);
		latVal = dValue.get(); 
		
		record.readDouble("longitude", dValue);
		longVal = dValue.get();
		
		record.readDouble("elevation", dValue);
		double elevation = dValue.get();
		
		// A Location is always created here, so after any read getAltitude and setAltitude go
		// through it.
		location = new Location("GalreLin");
		location.setLongitude(longVal);
		location.setLatitude(latVal);
		location.setAltitude(elevation);
				
		record.readString("county", stringValue);
		county = stringValue.get();
		
		record.readString("city",  stringValue);
		city = stringValue.get();
		
		record.readFloat("maxDepth", fValue);
		maxDepth = fValue.get();
		
		record.readString("description", stringValue);
		description = stringValue.get();
		
		record.readFloat("rating", fValue);
		
		setRating(fValue.get());
		
		record.readInt("waterType", intValue);
		
		setWaterType(WaterType.fromIndex(intValue.get()));
		
		return true;
	}	
	
	private int localId;
	private Location location;	
	
	private float rating;
	private String id;
	private String name;
	private String county;
	private String state;
	private String country;
	private float maxDepth;
	private String city;
	private String description;	
	
}
