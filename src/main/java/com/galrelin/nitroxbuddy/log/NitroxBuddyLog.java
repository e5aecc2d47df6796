/*
 * Holds one gas analysis or sensor calibration record and moves it to and from the key-value
 * record format of ValueWriter and ValueReader. A record comes from one of three places. Device
 * log data is condensed into one SensorResult, and its samples fill the profile. A live
 * measurement is seeded with calculation defaults from AppPreferences. Stored data is loaded by
 * parse, which runs read. The measurement's parallel values and gases arrays feed the mix lookups,
 * and calcMaxOperatingDepth and calcEquivalentAir build on those. measureType decides whether the
 * measurement is cast to a CalibrationResult, and whether the tank and calculation getters report
 * their fields or 0 and null.
 */
package com.galrelin.nitroxbuddy.log;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;

import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.util.Clock;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.common.simulation.DiveSiteAttributes.WaterType;
import com.galrelin.common.simulation.tank.TankType;
import com.galrelin.common.ui.Signature;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.CooTwoLogData;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.device.values.SensorResult.ResultStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NitroxBuddyLog extends Serializable {
	public enum MeasureType {
		Calibration,
		Analysis
	}

	private String recordId;
	private String title;
	/**
	 * Stored by ordinal in write and rebuilt by ordinal in read, so reordering the MeasureType
	 * constants changes how existing records load.
	 */
	private MeasureType measureType;
	/**
	 * write calls getMillis on this without a null check, so a date must be set before the log is
	 * written.
	 */
	private Clock date;
	private NitroxBuddyLogProfile profile;
	/**
	 * One gas per array index, with values and gases kept in step. index carries the duration and
	 * value the r value, which are the keys write stores them under.
	 */
	private SensorResult measurement;
	private float calcPo2;
	private float calcElevation;
	/**
	 * Also stored by ordinal, so the order of the WaterType constants is part of the record
	 * format.
	 */
	private WaterType calcWaterType;
	private float tankPressure;
	private String operator;
	private String customerNameFirst;
	private String customerNameLast;
	private String customerEmail;
	private String customerPhone;
	private String customerCertAgency;
	private String customerCertNumber;
	private String note;
	private float cost;
	private TankType tankType;
	private String tankId;
	private String sensorId;
	private String sensorType;
	private List<Uri> photos;
	private Signature signature;
	private final String dateFormat = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Starts with an empty profile and photo list. parse passes a null measurement, and read then
	 * replaces the measurement and profile.
	 */
	private NitroxBuddyLog(SensorResult measurement)
	{
		this.measurement = measurement;
		this.profile = new NitroxBuddyLogProfile();
		this.photos = new ArrayList<Uri>();
	}

	/**
	 * logType 2 produces a CalibrationResult with an empty curve-point array, and any other type
	 * produces a plain SensorResult. The log's values come from the last sample, except CO, which
	 * is the peak over all samples. The whole sample series goes to the profile. At least one
	 * sample is needed, because the last one is read at getSampleCount() - 1.
	 */
	public static NitroxBuddyLog createFromLogData(CooTwoLogData logData, Context context)
	{
		SensorResult measurement = null;
		switch (logData.getHeader().logType)
		{
			case 2:
				measurement = new CalibrationResult(null);
				((CalibrationResult)measurement).curvePoints = new PointF[]{};
				break;
			default:
				measurement = new SensorResult(null);
				break;
		}
		
		Sample[] samples = logData.getSamples();
		Sample lastSample = samples[logData.getSampleCount() - 1];

		// Peak value across all samples.
		float peakCo = lastSample.carbonMonoxide;
		// The last sample already seeded peakCo, so the loop stops one short of it.
		for (int i = 0; i < logData.getSampleCount() - 1; i++) {
			Sample sample = samples[i];
			if (sample.carbonMonoxide > peakCo) peakCo = sample.carbonMonoxide;
		}

		// The last sample's time becomes the duration that write stores and getDuration returns.
		measurement.index = (int)lastSample.time;
		// The order matches the gases array on the next line. Oxygen is divided by 100, so a raw
		// 2090 becomes 20.9, followed by peak CO, ambient pressure and temperature.
		measurement.values = new float[]{lastSample.oxygen / 100f, peakCo, lastSample.ambientPressure, lastSample.temperature};
		measurement.gases = new GasReading.GasType[]{ GasReading.GasType.Oxygen, GasReading.GasType.CarbonMonoxide, GasReading.GasType.AirPressure, GasReading.GasType.AirTemperature };
		// The sample count is kept as the r value.
		measurement.value = lastSample.count;
		// Device logs are recorded as settled readings, so status is set to Stable here.
		measurement.status = SensorResult.ResultStatus.Stable;
		
		// Going through createFromMeasurement pulls the pO2, elevation, water type, tank and
		// pressure defaults from preferences. The profile and header fields below then fill in the
		// rest.
		NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(measurement, context);
		log.getProfile().setFromGasRecords(logData.getSamples());

		// Repeats the logType test from above so that measureType agrees with the measurement's
		// class. write, getCalibration and getCalibrationPoints rely on that agreement when they
		// cast.
		switch (logData.getHeader().logType){
			case 2:
				log.setMeasureType(MeasureType.Calibration);
				break;
			default:
				log.setMeasureType(MeasureType.Analysis);
				break;
		}
		
		log.setSensorType(logData.getSourceType());
		log.setSensorId(logData.getSource());
		log.setDate(logData.getHeader().dateTime);

		return log;
	}
	
	/**
	 * Only the calculation and tank fields are seeded here. measureType, date and the sensor
	 * fields are left for the caller, and write needs date and measureType set.
	 */
	public static NitroxBuddyLog createFromMeasurement(SensorResult measurement, Context context)
	{
		NitroxBuddyLog log = new NitroxBuddyLog(measurement);
		log.calcPo2 = AppPreferences.getDefaultPo2(context);
		log.calcElevation = AppPreferences.getDefaultElevation(context);
		log.calcWaterType = AppPreferences.getDefaultWaterType(context);
		log.tankType = AppPreferences.getDefaultTank(context);
		log.tankPressure = AppPreferences.getDefaultPressure(context);
		return log;
	}
	
	/**
	 * Returns null when read reports failure, which happens when neither a numeric nor a formatted
	 * date is found, or when tank_type is absent.
	 */
	public static NitroxBuddyLog parse(ValueReader reader)
	{
		NitroxBuddyLog log = new NitroxBuddyLog(null);
		if (!log.read(reader)) return null;
		return log;
	}
	
	public void setTankPressure(float pressure)
	{
		this.tankPressure = pressure;
	}

	/**
	 * The check is only a guard. The constructor and setPhotos both leave photos non-null.
	 */
	public void addPhoto(Uri photoUri) {
		if (photos != null) photos.add(photoUri);
	}
	
	/**
	 * Null optional fields are skipped. The measurement goes into a nested group with one gas
	 * subgroup per index, plus slope, offset and curve points for calibrations, and the profile
	 * comes last. Photos and the signature are not written.
	 */
	@Override
	public void write(ValueWriter writer) throws RecordException
	{
		writer.writeOptionalString("id", recordId);
		writer.writeOptionalString("title", title);
		writer.writeLong("date", date.getMillis());
		writer.writeInt("measure_type", measureType.ordinal());
		
		if (sensorId != null) {
			writer.writeString("sensor_id", sensorId);
		};
		
		if (sensorType != null) {
			writer.writeString("sensor_type", sensorType);
		};

		if (tankType != null) {
			writer.writeString("tank_type", tankType.key.toString());
		}

		writer.writeFloat("tank_pressure", tankPressure);
		writer.writeString("tank_id", tankId);
		writer.writeFloat("calc_po2", calcPo2);
		writer.writeFloat("calc_elevation", calcElevation);
		
		if (calcWaterType != null) {
			writer.writeInt("calc_water_type", calcWaterType.ordinal());
		}
		
		writer.writeFloat("cost", cost);

		if (operator != null) {
			writer.writeString("operator", operator);
		}

		if (note != null) {
			writer.writeString("note", note);
		}

		writer.writeString("customer_name_first", customerNameFirst);
		writer.writeString("customer_name_last", customerNameLast);
		writer.writeString("customer_email", customerEmail);
		writer.writeString("customer_phone", customerPhone);
		writer.writeString("customer_cert_agency", customerCertAgency);
		writer.writeString("customer_cert_number", customerCertNumber);
		
		if (measurement != null)
		{
			writer.beginGroup("measurement");
			writer.writeString("result", measurement.status.toString());
			
			// The bound comes from the length of values via getGasCount, so gases must be at least
			// as long as values.
			for (int i = 0; i < getGasCount(); i++)
			{
				writer.beginGroup("gas");
				writer.writeOptionalFloat("mix", measurement.values[i]);
				writer.writeOptionalString("type", measurement.gases[i].toString());
				writer.endGroup();
			}

			writer.writeFloat("r_value", measurement.value);
			writer.writeInt("duration", measurement.index);
			
			// The cast depends on measureType matching the measurement's class, as both factories
			// arrange.
			if (measureType == MeasureType.Calibration)
			{
				CalibrationResult cal = (CalibrationResult)measurement;
				writer.writeFloat("cali_inv_m", cal.slope);
				writer.writeFloat("cali_b", cal.offset);
				
				// Each point is saved with x under mix and y under r, which is how read rebuilds
				// it.
				for (int i = 0; i < cal.curvePoints.length; i++) {
					writer.beginGroup("cali_point");
					writer.writeOptionalFloat("mix", cal.curvePoints[i].x);
					writer.writeOptionalFloat("r", cal.curvePoints[i].y);
					writer.endGroup();
				}
			}
			writer.endGroup();	
		}
		
		if (profile != null) {
			writer.writeSerializable("profile", profile);
		}
	}
	
	/**
	 * Reads the fields in the same order write uses. It returns false early when no date can be
	 * read or when tank_type is absent, and any fields read before that point stay set on this
	 * object. An unknown tank model name falls back to AL80. Photos and the signature are left
	 * untouched.
	 */
	@Override
	public boolean read(ValueReader reader)
	{
		boolean success = false;
		
		// One holder per type is reused for every key, so each value is copied out right after it
		// is read.
		Persisted<String> strVal = new Persisted<String>();
		Persisted<Integer> intVal = new Persisted<Integer>();
		Persisted<Float> floatVal = new Persisted<Float>();
		Persisted<Long> longVal = new Persisted<Long>();

		reader.readOptionalString("id", strVal);
		recordId = strVal.get();

		reader.readOptionalString("title", strVal);
		title = strVal.get();

		// A numeric millisecond value is tried first. If it is absent, the same key is retried as
		// a string in the yyyy-MM-dd HH:mm:ss pattern.
		if (reader.readLong("date", longVal)) {
			date = new Clock(longVal.get());
		}
		else {
			// Fall back to a formatted date string.
			reader.readString("date", strVal);
			if (strVal.get() == null) return success;		
			SimpleDateFormat dateFormat = Clock.createDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				date = new Clock( dateFormat.parse(strVal.get()));
			}catch (ParseException parseException) { 
				// Invalid date
				parseException.printStackTrace();
				return success;
			}
		}
		
		reader.readInt("measure_type", intVal);
		// Ordinal 0 maps to Calibration and 1 to Analysis, matching write.
		measureType = MeasureType.values()[intVal.get()];
		
		reader.readString("sensor_id", strVal);
		sensorId = strVal.get();

		reader.readString("sensor_type", strVal);
		sensorType = strVal.get();

		reader.readString("tank_type", strVal);
		// A record without tank_type stops here with false, and parse then discards it.
		if (strVal.get() == null) return success;

		try {
			tankType = TankType.create(TankType.TankModel.valueOf(strVal.get()));
		} catch (IllegalArgumentException ex) {
			// A name that is not a TankModel constant falls back to AL80 instead of failing the
			// read.
			tankType = TankType.create(TankType.TankModel.AL80);
		}
		
		reader.readFloat("tank_pressure", floatVal);
		tankPressure = floatVal.get();
		
		reader.readString("tank_id", strVal);
		tankId = strVal.get();

		reader.readFloat("calc_po2", floatVal);
		calcPo2 = floatVal.get();

		reader.readFloat("calc_elevation", floatVal);
		calcElevation = floatVal.get();
		
		reader.readInt("calc_water_type", intVal);
		calcWaterType = WaterType.values()[intVal.get()];
		
		reader.readFloat("cost", floatVal);
		cost = floatVal.get();

		reader.readString("operator", strVal);
		operator = strVal.get();

		reader.readString("note", strVal);
		note = strVal.get();
		
		reader.readString("customer_name_first", strVal);
		customerNameFirst = strVal.get();

		reader.readString("customer_name_last", strVal);
		customerNameLast = strVal.get();

		reader.readString("customer_email", strVal);
		customerEmail = strVal.get();

		reader.readString("customer_phone", strVal);
		customerPhone = strVal.get();

		reader.readString("customer_cert_agency", strVal);
		customerCertAgency = strVal.get();

		reader.readString("customer_cert_number", strVal);
		customerCertNumber = strVal.get();
		
		if (reader.beginGroup("measurement"))
		{
			reader.readString("result", strVal);
			ResultStatus status = ResultStatus.valueOf(strVal.get());
			
			List<Float> mixes = new ArrayList<Float>();
			List<GasType> types = new ArrayList<GasType>();
			
			if (reader.readFloat("mix", floatVal))
			{
				// Single oxygen mix without gas entries.
				mixes.add(floatVal.get());
				types.add(GasType.Oxygen);
			}
			else
			{
				// Passing the previous group to readObject steps to the next gas subgroup, and it
				// returns null after the last one, so each subgroup is read once.
				Object gasGroup = reader.readObject(null, "gas");
				while (gasGroup != null)
				{
					reader.readOptionalFloat("mix", floatVal);
					reader.readOptionalString("type", strVal);
					mixes.add(floatVal.get());
					types.add(GasType.valueOf(strVal.get()));
					gasGroup = reader.readObject(gasGroup, "gas");
				}
			}
			
			// Unboxes the lists into the arrays SensorResult takes. Each loop pass added one entry
			// to both lists, so mixes and types stay index-aligned.
			float[] mixArray = new float[mixes.size()];
			GasType[] typeArray = new GasType[types.size()];
			
			for (int i = 0; i < mixes.size(); i++) 
			{
				mixArray[i] = mixes.get(i);
				typeArray[i] = types.get(i);
			}

			reader.readFloat("r_value", floatVal);
			float value = floatVal.get();

			reader.readInt("duration", intVal);
			int duration = intVal.get();

			// measureType was read earlier, so it decides here which result class to rebuild.
			if (measureType == MeasureType.Calibration)
			{
				CalibrationResult result = new CalibrationResult(status, value, mixArray, typeArray, duration, date);
				
				// cali_inv_m fills slope and cali_b fills offset, mirroring the keys write uses.
				reader.readFloat("cali_inv_m", floatVal);
				float slope = floatVal.get();				

				reader.readFloat("cali_b", floatVal);
				float b = floatVal.get();
				
				result.offset = b;
				result.slope = slope;
				
				Object pointGroup = reader.readObject(null, "cali_point");
				List<PointF> points = new ArrayList<PointF>();
				while (pointGroup != null)
				{
					reader.readOptionalFloat("mix", floatVal);
					float mix = floatVal.get();
					
					reader.readOptionalFloat("r", floatVal);
					float r = floatVal.get();
					
					PointF point = new PointF(mix, r);
					points.add(point);
					pointGroup = reader.readObject(pointGroup, "cali_point");
				}
				
				result.curvePoints = new PointF[points.size()];
				points.toArray(result.curvePoints);
				this.measurement = result;
			}
			else
			{
				this.measurement = new SensorResult(status, value, mixArray, typeArray, duration, date);	
			}
			
			reader.endGroup();
		}
		
		// A fresh profile replaces the old one even when no profile key exists. The outcome of
		// readSerializable does not affect the returned success.
		profile = new NitroxBuddyLogProfile();
		reader.readSerializable("profile", profile);
		
		success = true;
		return success;
	}
	
	/**
	 * Joins the non-empty name parts with a space. For example, first A with last B gives "A B",
	 * first A with an empty last gives "A", and two empty parts give "".
	 */
	public String getCustomerFullName()
	{
		if (!StringUtils.isEmpty(customerNameFirst) && !StringUtils.isEmpty(customerNameLast))
			return customerNameFirst + " " + customerNameLast;
		else if (!StringUtils.isEmpty(customerNameFirst))
			return customerNameFirst;
		else if (!StringUtils.isEmpty(customerNameLast))
			return customerNameLast;
		else 
			return "";
	}
	
	public String getCustomerSortName()
	{
		// When both parts are present the order is last, first, so first A and last B gives "B,
		// A". Otherwise the result matches getCustomerFullName.
		if (!StringUtils.isEmpty(customerNameFirst) && !StringUtils.isEmpty(customerNameLast))
			return customerNameLast + ", " + customerNameFirst;
		else
			return getCustomerFullName();
	}
	
	/**
	 * Returns 0 for calibrations. Otherwise it divides the pO2 limit by the oxygen mix, subtracts
	 * the surface pressure DiveSite derives from the elevation, and divides by the pressure
	 * gradient for the water type. With no oxygen entry, getMixFor returns -1 and that -1 becomes
	 * the divisor.
	 */
	public float calcMaxOperatingDepth()
	{
		if (measureType == MeasureType.Calibration) return 0;
		DiveSite diveSite = new DiveSite();
		if (calcWaterType != null) diveSite.setWaterType(calcWaterType);
		// The Location only carries the altitude into DiveSite. Its provider name plays no other
		// part in this method.
		Location loc = new Location("fake");
		loc.setAltitude(calcElevation);
		diveSite.setLocation(loc);

		return (calcPo2 / getMixFor(GasType.Oxygen) - diveSite.getSurfacePressure()) / diveSite.getPressureGradient();
	}
	
	/**
	 * Scales the MOD by 0.209 over the oxygen mix, so calibrations inherit a result of 0.
	 */
	public float calcEquivalentAir()
	{
		float mod = calcMaxOperatingDepth();
		return mod * (0.209f / getMixFor(GasType.Oxygen));
	}
	
	/**
	 * Scans the gas indices in order and returns the mix of the first match. It returns -1 when
	 * the type is absent or there are no values.
	 */
	public float getMixFor(GasType gasType)
	{
		for (int i = 0; i < getGasCount(); i++)
		{
			if (getGasType(i) == gasType) return getMixAt(i);
		}
		
		return -1;
	}
		
	public Uri[] getPhotoUris()
	{
		// Returns null rather than an empty array when there are no photos. When photos exist, the
		// result is a new array filled from the list.
		return photos != null && photos.size() > 0 ? photos.toArray(new Uri[photos.size()]) : null;
	}

	/**
	 * Returns the live list, so changes made through it affect this log.
	 */
	public List<Uri> getPhotos() { return photos; }
	
	public String getCustomerEmail() {
		return customerEmail;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public String getCustomerCertAgency() {
		return customerCertAgency;
	}

	public String getCustomerCertNumber() {
		return customerCertNumber;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return recordId;
	}

	public MeasureType getMeasureType() {
		return measureType;
	}

	public NitroxBuddyLogProfile getProfile() {
		return profile;
	}
		
	public String getSensorId() {
		return sensorId;
	}

	public String getSensorType() {
		return sensorType;
	}

	/**
	 * This getter and the ones that follow hide their stored values for calibrations, returning
	 * null or 0. write still stores the raw fields.
	 */
	public TankType getTankType()
	{
		if (measureType == MeasureType.Calibration) return null;
		return tankType;
	}

	public float getTankPressure() {
		if (measureType == MeasureType.Calibration) return 0;
		return tankPressure;
	}

	public String getTankId() {
		return tankId;
	}

	public float getCalcPo2() {
		if (measureType == MeasureType.Calibration) return 0;
		return calcPo2;
	}

	public float getCalcElevation() {
		if (measureType == MeasureType.Calibration) return 0;
		return calcElevation;
	}

	public WaterType getCalcWaterType() {
		if (measureType == MeasureType.Calibration) return null;
		return calcWaterType;
	}

	public float getCost() {
		return cost;
	}

	public String getOperator() {
		return operator;
	}
	
	public String getCustomerNameFirst() {
		return customerNameFirst;
	}

	public String getCustomerNameLast() {
		return customerNameLast;
	}

	public Clock getDate() {
		return date;
	}

	/**
	 * Reads measurement directly, so this getter and the ones below need a measurement set. A
	 * parsed record without a measurement group does not have one.
	 */
	public int getDuration() {
		return measurement.index;
	}

	/**
	 * Counts from values, not from gases. getGasType returns Unknown for indices past the end of
	 * gases.
	 */
	public int getGasCount() {
		return measurement.values == null ? 0 : measurement.values.length;
	}
	
	public float getFirstMix() {
		return measurement.values != null && measurement.values.length > 0 ? measurement.values[0] : -1;
	}
	
	public float getMixAt(int index) {
		// Returns -1 for any index at or past the end of values.
		return measurement.values != null && measurement.values.length > index ? measurement.values[index] : -1;
	}
	
	public GasType getGasType(int index) {
		return measurement.gases != null && measurement.gases.length > index ? measurement.gases[index] : GasType.Unknown;
	}
	
	public float getRValue() {
		return measurement.value;
	}

	public String getNote() {
		return note;
	}

	public CalibrationResult getCalibration()
	{
		try
		{
			// Returns the measurement only for calibrations. A failed cast is caught, so a class
			// that does not match yields null.
			if (measureType == MeasureType.Calibration) return (CalibrationResult) measurement;
		} catch (ClassCastException cce) {};
		return null;
	}

	public PointF[] getCalibrationPoints() {
		try {
			if (measureType == MeasureType.Calibration) {
				CalibrationResult cr = (CalibrationResult) measurement;
				// The array is copied, so reordering it does not touch the log. The PointF objects
				// inside are still shared.
				return cr.curvePoints == null ? null : Arrays.copyOf(cr.curvePoints, cr.curvePoints.length);
			}
		} catch (ClassCastException cce) {}

		return null;
	}

	public Signature getSignature() {
		return signature;
	}
	
	public void setMeasureType(MeasureType measureType) {
		this.measureType = measureType;
	}

	public void setDate(Clock date) {
		this.date = date;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public void setSensorType(String sensorType) {
		this.sensorType = sensorType;
	}

	public void setTankType(TankType tankType) {
		this.tankType = tankType;
	}

	public void setCalcPo2(float calcPo2) {
		this.calcPo2 = calcPo2;
	}

	public void setCalcElevation(float calcElevation) {
		this.calcElevation = calcElevation;
	}

	public void setCalcWaterType(WaterType calcWaterType) {
		this.calcWaterType = calcWaterType;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setCustomerNameFirst(String customerNameFirst) {
		this.customerNameFirst = customerNameFirst;
	}

	public void setCustomerNameLast(String customerNameLast) {
		this.customerNameLast = customerNameLast;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public void setCustomerCertAgency(String customerCertAgency) {
		this.customerCertAgency = customerCertAgency;
	}

	public void setCustomerCertNumber(String customerCertNumber) {
		this.customerCertNumber = customerCertNumber;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public void setTankId(String tankId) {
		this.tankId = tankId;
	}

	public void setId(String id) {
		this.recordId = id;
	}

	public void setPhotos(List<Uri> photos) {
		// A null argument becomes a new empty list, which keeps photos non-null. A non-null list
		// is kept as passed, not copied.
		if (photos != null) {
			this.photos = photos;
		} else {
			this.photos = new ArrayList<>();
		}
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}
}
