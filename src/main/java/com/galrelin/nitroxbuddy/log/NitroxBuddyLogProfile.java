/*
 * Keeps the time series behind a log. dataSets holds the main readings and secondaryDataSets the
 * extra ones, with one list per set, and the setters keep the two lists the same length. There are
 * also optional calibration points. write stores each list as set groups of point records, and
 * read rebuilds them. read also accepts an older layout of data and dataTwo groups holding x/y
 * points. Only the main sets are exposed through getSet and getSetCount.
 */
package com.galrelin.nitroxbuddy.log;

import android.graphics.PointF;

import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;

import java.util.ArrayList;
import java.util.List;

public class NitroxBuddyLogProfile extends Serializable {
	private List<List<GasReading>> dataSets;
	private List<List<GasReading>> secondaryDataSets;
	private List<PointF> calibrationPoints;
	
	private void writeSet(String groupName, List<GasReading> readings, ValueWriter writer) throws RecordException
	{
		// A null set writes no group at all, so on read the later sets shift down by one position.
		if (readings == null) return;
		
		writer.beginGroup(groupName);
		
		for (GasReading reading : readings)
		{
			writer.beginGroup("point");
			// Field mapping is time←time, mix←mix, r←value. readSetWithMix reverses it.
			writer.writeOptionalFloat("time", reading.time);
			writer.writeOptionalFloat("mix", reading.mix);
			writer.writeOptionalFloat("r", reading.value);
			writer.writeOptionalString("type", reading.type.toString());
			writer.endGroup();
		}
		
		writer.endGroup();
	}
	
	/**
	 * Both set lists must be non-null, which they are after read or any of the setters.
	 * Calibration points are written only when present and only if their group opens.
	 */
	@Override
	public void write(ValueWriter writer) throws RecordException
	{
		writer.beginGroup("dataSet");

		for (List<GasReading> dataSet : dataSets) {
			writeSet("set", dataSet, writer);
		}
		writer.endGroup();
		writer.beginGroup("secondaryData");
		for (List<GasReading> dataSet : secondaryDataSets) {
			writeSet("set", dataSet, writer);
		}
		writer.endGroup();	
		
		if (calibrationPoints != null && writer.beginGroup("calibration"))
		{
			for (PointF point : calibrationPoints)
			{
				writer.beginGroup("point");
				writer.writeOptionalFloat("x", point.x);
				writer.writeOptionalFloat("y", point.y);
				writer.endGroup();
			}
			writer.endGroup();
		}
	}
	
	/**
	 * Older layout: x goes to mix and y to time, every reading is typed Oxygen, and value
	 * is left at its default.
	 */
	private List<GasReading> readSingleSet(ValueReader reader)
	{
		Object pointGroup = null;
		Persisted<Float> floatVal = new Persisted<Float>();
		
		List<GasReading> readings = new ArrayList<GasReading>();
		// Passing the previous group to readObject moves to the next point, and it returns null
		// after the last one.
		pointGroup = reader.readObject(pointGroup, "point");
		while (pointGroup != null)
		{
			reader.readOptionalFloat("x", floatVal);
			float x = floatVal.get();
			reader.readOptionalFloat("y", floatVal);
			float y = floatVal.get();
									
			GasReading reading = new GasReading();
			reading.mix = x;
			reading.time = y;
			reading.type = GasType.Oxygen;
			readings.add(reading);
		
			pointGroup = reader.readObject(pointGroup, "point");
		}
		
		return readings;
	}
	
	private List<GasReading> readSetWithMix(ValueReader reader)
	{
		Object pointGroup = null;
		Persisted<Float> floatVal = new Persisted<Float>();
		Persisted<String> strVal = new Persisted<String>();
		
		List<GasReading> readings = new ArrayList<GasReading>();
		pointGroup = reader.readObject(pointGroup, "point");
		while (pointGroup != null)
		{
			GasReading reading = new GasReading();
			
			reader.readOptionalFloat("mix", floatVal);
			reading.mix = floatVal.get();
			
			reader.readOptionalFloat("r", floatVal);
			reading.value = floatVal.get();
						
			reader.readOptionalFloat("time", floatVal);
			reading.time = floatVal.get();

			reader.readOptionalString("type", strVal);
			// The stored type must name a GasType constant, otherwise valueOf throws.
			reading.type = GasType.valueOf(strVal.get());
			
			readings.add(reading);			
			pointGroup = reader.readObject(pointGroup, "point");
		}
		
		return readings;
	}
	
	/**
	 * Counts main sets only.
	 */
	public int getSetCount() { return dataSets == null ? 0 : dataSets.size(); };
	
	/**
	 * Older data and dataTwo sets come first, then any newer set groups are appended. The method
	 * returns true only when at least one main set was read from either layout.
	 */
	@Override
	public boolean read(ValueReader reader)
	{
		boolean success = false;
		Object group = null;
		// Fresh lists are created on each call, so reading replaces any earlier contents.
		dataSets = new ArrayList<List<GasReading>>();
		secondaryDataSets = new ArrayList<List<GasReading>>();

		if (reader.beginGroup("data"))
		{
			dataSets.add(readSingleSet(reader));
			reader.endGroup();
			
			if (reader.beginGroup("dataTwo"))
			{
				dataSets.add(readSingleSet(reader));
				reader.endGroup();
			}
		}
		
		if (reader.beginGroup("dataSet"))
		{
			// The same group variable is reused below, but it is null again whenever this loop
			// ends, so the secondaryData walk starts from its first set.
			group = reader.readObject(group, "set");
			while (group != null)
			{
				dataSets.add(readSetWithMix(reader));
				group = reader.readObject(group, "set");
			}

			reader.endGroup();
		}
				
		if (reader.beginGroup("secondaryData"))
		{
			group = reader.readObject(group, "set");
			while (group != null)
			{
				secondaryDataSets.add(readSetWithMix(reader));
				group = reader.readObject(group, "set");
			}

			reader.endGroup();
		} else {
			// Without a secondaryData group, one empty list per main set keeps the two lists the
			// same length.
			for (int i = 0; i < dataSets.size(); i++) secondaryDataSets.add(new ArrayList<GasReading>());
		}
		
		if (reader.beginGroup("calibration"))
		{
			Persisted<Float> xVal = new Persisted<Float>();
			Persisted<Float> yVal = new Persisted<Float>();
			calibrationPoints = new ArrayList<PointF>();
			Object pointGroup = reader.readObject(null, "point");
			while (pointGroup != null)
			{
				reader.readOptionalFloat("x", xVal);
				reader.readOptionalFloat("y", yVal);
				PointF point = new PointF();
				// A point missing either coordinate is kept at (0, 0) rather than dropped, so the
				// point count matches the stored groups.
				if (xVal.get() != null && yVal.get() != null) point.set(xVal.get(), yVal.get());
				calibrationPoints.add(point);
				pointGroup = reader.readObject(pointGroup, "point");
			}
			reader.endGroup();
		}
		
		if (dataSets != null && dataSets.size() > 0) success = true;
		return success;
	}
	
	/**
	 * Each input set is split in two. Oxygen, CO and millivolt readings go to the main list, and
	 * every reading, those three included, also goes to the secondary list. The reading objects
	 * and the calibration list are kept by reference.
	 */
	public void setData(List<List<GasReading>> readingSets, List<PointF> calibrationPoints)
	{
		dataSets = new ArrayList<List<GasReading>>();
		secondaryDataSets = new ArrayList<List<GasReading>>();

		for (List<GasReading> readings : readingSets)
		{
			List<GasReading> mainReadings = new ArrayList<GasReading>();
			List<GasReading> otherReadings = new ArrayList<GasReading>();
			
			for (GasReading reading : readings)
			{
				// With no default branch, other types skip the main list. The add after the switch
				// runs for every reading.
				switch (reading.type)
				{
				case Oxygen:
				case CarbonMonoxide:
				case Millivolts:
					mainReadings.add(reading);
					break;
				}
				
				otherReadings.add(reading);
			}
			
			dataSets.add(mainReadings);
			secondaryDataSets.add(otherReadings);
		}
		
		this.calibrationPoints = calibrationPoints;
	}
	
	/**
	 * Copies both lists into a single set, so later changes to the caller's lists do not alter the
	 * profile. The readings themselves are still shared.
	 */
	public void setSingleData(List<GasReading> mainReadings, List<GasReading> otherReadings, List<PointF> calibrationPoints)
	{
		dataSets = new ArrayList<List<GasReading>>();
		secondaryDataSets = new ArrayList<List<GasReading>>();

		List<GasReading> mainSet = new ArrayList<GasReading>();
		List<GasReading> otherSet = new ArrayList<GasReading>();
		
		for (GasReading reading : mainReadings) mainSet.add(reading);
		for (GasReading reading : otherReadings) otherSet.add(reading);
			
		dataSets.add(mainSet);
		secondaryDataSets.add(otherSet);
		this.calibrationPoints = calibrationPoints;
	}

	/**
	 * Each sample gives two main readings (oxygen and CO) and four secondary ones. All six use the
	 * sample's time, which write stores as "time". Calibration points are cleared.
	 */
	public void setFromGasRecords(Sample[] gasRecords)
	{
		dataSets = new ArrayList<List<GasReading>>();
		secondaryDataSets = new ArrayList<List<GasReading>>();

		List<GasReading> mainReadings = new ArrayList<GasReading>();
		List<GasReading> otherReadings = new ArrayList<GasReading>();

		for (Sample record : gasRecords) {
			GasReading oxygenReading = new GasReading();
			// Same scaling as the log's oxygen value: oxygen = 3210 gives 32.1.
			oxygenReading.mix = record.oxygen / 100f;
			oxygenReading.type = GasType.Oxygen;
			// value holds the sample count for the oxygen and millivolt readings and the truncated
			// CO ADC count for the CO readings. Pressure and temperature readings use 0.
			oxygenReading.value = record.count;
			oxygenReading.time = record.time;
			mainReadings.add(oxygenReading);
			
			GasReading coReading = new GasReading();
			coReading.mix = record.carbonMonoxide;
			coReading.type = GasType.CarbonMonoxide;
			coReading.value = (int)record.coAdc;
			coReading.time = record.time;
			mainReadings.add(coReading);
			
			GasReading millivoltsReading = new GasReading();
			millivoltsReading.mix = record.millivolts;
			millivoltsReading.type = GasType.Millivolts;
			millivoltsReading.value = record.count;
			millivoltsReading.time = record.time;				
			// In this method millivolts go to the secondary list, whereas setData files them as
			// main readings.
			otherReadings.add(millivoltsReading);
			
			GasReading adcReading = new GasReading();
			adcReading.mix = record.coAdc;
			adcReading.type = GasType.CoAdc;
			adcReading.value = (int)record.coAdc;
			adcReading.time = record.time;				
			otherReadings.add(adcReading);
			
			GasReading pressureReading = new GasReading();
			pressureReading.mix = record.ambientPressure;
			pressureReading.type = GasType.AirPressure;
			pressureReading.value =  0;
			pressureReading.time = record.time;				
			otherReadings.add(pressureReading);				
			
			GasReading temperatureReading = new GasReading();
			temperatureReading.mix = record.temperature;
			temperatureReading.type = GasType.AirTemperature;
			temperatureReading.value =  0;
			temperatureReading.time = record.time;				
			otherReadings.add(temperatureReading);
		}
		
		dataSets.add(mainReadings);
		secondaryDataSets.add(otherReadings);
		this.calibrationPoints = null;	
	}	
	
	public GasReading[] getSet(int index)
	{
		// Returns null for a negative or too-large index. Otherwise it returns a new array of that
		// main set's readings, and secondary sets cannot be reached through this method.
		if (dataSets == null || index < 0 || index >= dataSets.size()) return null;
		GasReading[] array = new GasReading[dataSets.get(index).size()];
		return dataSets.get(index).toArray(array);
	}
}
