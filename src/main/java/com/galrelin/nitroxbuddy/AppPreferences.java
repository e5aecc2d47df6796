/*
 * Static accessors over the app's shared preferences, each pairing one key with a typed getter
 * default and built on the PreferencesBase helpers. Besides user settings, it holds device state
 * that NitroxBuddyApplication writes: the last connected device's address, type and name, plus the
 * CooTwo reference value, ppm resolution and operating mode the device reports. A few getters
 * combine several values. getCommunicationDevice resolves the saved address through the
 * communication manager that matches the saved type. getLogFilter turns the log preferences into a
 * LogQuery. getCalibrationRefValue prefers the device reference over the user setting.
 */
package com.galrelin.nitroxbuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoDevice;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.PreferencesBase;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.tank.TankType;
import com.galrelin.nitroxbuddy.log.LogQuery;

import java.io.File;

/**
 * This class provides convenient accessors methods for getting and setting application (tool)
 * settings, as well as settings read from the connected device
 *
 */
public class AppPreferences extends PreferencesBase {

    /**
     * Written by NitroxBuddyApplication on each Connected state, and looked up again by
     * getCommunicationDevice; the getter returns null until a device has connected.
     */
    public static boolean setDeviceAddress(Context ctx, String value) {
        return setString(ctx, "device_address", value);
    }
    public static String getDeviceAddress(Context ctx) {
        return getString(ctx, "device_address", null);
    }

    public static boolean setDeviceType(Context ctx, String value) {
        return setString(ctx, "device_type", value);
    }
    /**
     * Defaults to an empty string rather than null because getCommunicationDevice switches on this
     * value. A switch on a null String throws NullPointerException, while an empty string reaches
     * the default case.
     */
    public static String getDeviceType(Context ctx) {
        return getString(ctx, "device_type", "");
    }

    public static boolean setDeviceName(Context ctx, String value) {
        return setString(ctx, "device_name", value);
    }
    public static String getDeviceName(Context ctx) {
        return getString(ctx, "device_name", "");
    }

    /**
     * Stored from the device's ppm resolution report in NitroxBuddyApplication's data listener;
     * the getter reads false until the device has reported.
     */
    static boolean setCooTwoPpmResolution(Context ctx, boolean value) {
        return setBoolean(ctx,"com.galrelin.nitroxbuddy.CooTwoPpmResolution", value);
    }
    public static boolean isCooTwoPpmResolution(Context ctx) {
        return getBoolean(ctx, "com.galrelin.nitroxbuddy.CooTwoPpmResolution", false);
    }

    static boolean setCooTwoRefValue(Context ctx, float value) {
        return setFloat(ctx,"com.galrelin.nitroxbuddy.CooTwoRefValue", value);
    }
    /**
     * -1 means there is no device reference: it is the default, and it is written back on
     * disconnect and when the device reports compensation off. Only a positive value is used by
     * getCalibrationRefValue.
     */
    public static float getCooTwoRefValue(Context ctx) {
        return getFloat(ctx, "com.galrelin.nitroxbuddy.CooTwoRefValue", -1.0f);
    }

    static boolean setCooTwoOpMode(Context ctx, int value) {
        return setInt(ctx,"com.galrelin.nitroxbuddy.CooTwoOpMode", value);
    }
    /**
     * The default 0 applies only when nothing was ever stored; after a disconnect the stored value
     * is -1, so callers can tell the two cases apart.
     */
    public static int getCooTwoOpMode(Context ctx) {
        return getInt(ctx, "com.galrelin.nitroxbuddy.CooTwoOpMode", 0);
    }

    /**
     * NitroxBuddyApplication stores 2 here once migration is done or not needed;
     * getLogMigrationState explains how an unset value becomes 0 or 1.
     */
    public static boolean setLogMigrationState(Context ctx, int value) {
        return setInt(ctx,"com.galrelin.nitroxbuddy.LogMigrationState", value);
    }

    /**
     * Returns 0 unless the CooTwo manager is running. With a running manager, a device without
     * manufacturer data yields 1 when its name equals the cootwo name. A device with manufacturer
     * data yields 2 when field 0 equals 1, and every other case stays 0.
     */
    public static int getCooTwoDeviceType(Context context )
    {
        int type = 0;
        if (CooTwoCommunicationManager.isRunning())
        {
            CooTwoDevice currentDevice = (CooTwoDevice) CooTwoCommunicationManager.getInstance().getCurrentDevice();
            if (currentDevice.manufacturerData == null) {
                type = currentDevice.deviceName.equals("GalreLin-cootwo") ? 1 : 0;
            } else {
                type = currentDevice.manufacturerData.getField(0) == 1 ? 2 : 0;
            }
        }
        return type;
    }

    /**
     * Returns null when the saved type is empty or unknown, or when no matching manager instance
     * exists; otherwise it returns whatever findDevice gives for the saved address.
     */
    public static DeviceRecord getCommunicationDevice(Context ctx) {
        DeviceRecord device = null;
        String address = getDeviceAddress(ctx);
        String deviceType = getDeviceType(ctx);

        // a type whose manager is not running falls through to the next case
        switch (deviceType) {
            case "GalreLin-cootwo":
            case "GalreLin-GasAnalyzer":
                if (CooTwoCommunicationManager.getInstance() != null) {
                    device = CooTwoCommunicationManager.getInstance().findDevice(address);
                    break;
                }
            case "GalreLinNitroxbuddy":
                if (NitroxBuddyCommunicationManager.getInstance() != null) {
                    device = NitroxBuddyCommunicationManager.getInstance().findDevice(address);
                    break;
                }
            default:
                break;
        }
        return device;
    }

    public static boolean isFillStationEnabled(Context ctx) {
        return getBoolean(ctx, "pref_fill_station", false);
    }

    public static boolean isMetricUnits(Context ctx) {
        // Only a stored value equal to the imperial string selects imperial units; a missing key
        // or any other value counts as metric.
        return  !getString(ctx, "pref_units", ctx.getString(R.string.pref_units_metric)).
                    equals(ctx.getString(R.string.pref_units_imperial)); // default to metric
    }

    /* mix/gear defaults */

    public static TankType getDefaultTank(Context ctx) {
        // The tank model is stored by enum constant name and rebuilt with valueOf. When nothing is
        // stored, the default follows the unit system: EU12 for metric and AL80 for imperial.
        String model     = getString(ctx, "gear_default_tank", null);
        if (model != null) {
            TankType.TankModel tankModel = TankType.TankModel.valueOf(model);
            if (tankModel != null) {
                return TankType.create(tankModel);
            }
        }
        return isMetricUnits(ctx) ?
                TankType.create(TankType.TankModel.EU12) : TankType.create(TankType.TankModel.AL80);
    }

    public static float getDefaultPressure(Context ctx) {
        return getFloat(ctx, "gear_default_pressure", 200.0f);
    }

    public static float getDefaultElevation(Context ctx) {
        return getFloat(ctx, "gear_default_elevation", 0.0f);
    }

    public static float getDefaultPo2(Context ctx) {
        return getFloat(ctx, "gear_default_po2", 1.4f);
    }

    public static DiveSiteAttributes.WaterType getDefaultWaterType(Context ctx) {
        String    type = getString(ctx, "gear_default_water_type", null);
        DiveSiteAttributes.WaterType water;
        if (type == null) {
            water = DiveSiteAttributes.WaterType.Salt;
        } else {
            // Compared against localized string resources, so the stored text must equal the
            // resource text. Anything that matches neither string falls back to salt water, just
            // like a missing key.
            water =
                    (type.equals(ctx.getString(R.string.pref_gear_water_salt)))  ? DiveSiteAttributes.WaterType.Salt  :
                            (type.equals(ctx.getString(R.string.pref_gear_water_fresh))) ? DiveSiteAttributes.WaterType.Fresh :
                                    DiveSiteAttributes.WaterType.Salt;
        }
        return water;
    }

    /* log */

    public static LogQuery getLogFilter(Context ctx) {
        // Reads the default shared preferences directly rather than through the PreferencesBase
        // helpers; each key here carries its own literal default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String            dir   = prefs.getString("pref_log_sort_direction", "desc"),
                          field;
        String            name, logTypes,
                          start = prefs.getString("pref_log_filter_date_after", null),
                          stop  = prefs.getString("pref_log_filter_date_before", null);
        LogQuery.FilterField fld;

        // A comma-separated list of log types passed to LogQuery as a single filter value; an
        // empty string or the value "all" adds no type filter.
        logTypes = prefs.getString("pref_log_filter_type", "hide_noprofile,imported,manual,plan,virtual,web");

        // Fill station mode uses its own sort key and filters by customer name; otherwise the
        // diver sort key and the operator name filter apply.
        if (AppPreferences.isFillStationEnabled(ctx)) {
            field = prefs.getString("pref_log_sort_orderby_fs", "date");
            name  = prefs.getString("pref_log_filter_customer_name", "");
            fld   = LogQuery.FilterField.CustomerName;
        } else {
            field = prefs.getString("pref_log_sort_orderby_diver", "date");
            name  = prefs.getString("pref_log_filter_operator_name", "");
            fld   = LogQuery.FilterField.OperatorName;
        }

        LogQuery query = new LogQuery();

        /* apply sort settings */
        switch (field) {
            case "date":     query.sortField = LogQuery.SortField.Date;      break;
            case "name":     query.sortField = LogQuery.SortField.Title;     break;
            case "operator": query.sortField = LogQuery.SortField.Operator;  break;
            case "customer": query.sortField = LogQuery.SortField.Customer;  break;
            // An unknown sort key leaves sortField as LogQuery's constructor set it, and likewise
            // sortOrder is untouched when the direction is neither asc nor desc.
            default:
        }

        /* apply direction */
        if (dir.equals("asc")) {
            query.sortOrder = LogQuery.SortOrder.Ascending;
        } else if (dir.equals("desc")) {
            query.sortOrder = LogQuery.SortOrder.Descending;
        }

        // Empty or missing values add no filter, so with all defaults the query carries only the
        // sort settings and the log type filter.
        if (!StringUtils.isEmpty(name))
            query.addFilter(fld, name);
        if (!StringUtils.isEmpty(logTypes) && !logTypes.equals("all"))
            query.addFilter(LogQuery.FilterField.LogType, logTypes);
        if (!StringUtils.isEmpty(start))
            query.addFilter(LogQuery.FilterField.DateStart, start);
        if (!StringUtils.isEmpty(stop))
            query.addFilter(LogQuery.FilterField.DateEnd, stop);

        return query;
    }

    public static int getLogMigrationState(Context ctx) {
        /* if not explicitly set check if migration is needed */
        int state = getInt(ctx, "com.galrelin.nitroxbuddy.LogMigrationState", 0);
        // 0 is also the unset default, so it is resolved here. If the old local_logs.xml exists in
        // the app files directory, the result is 1 (migration required); otherwise it stays 0,
        // which NitroxBuddyApplication then stores as 2. This method never writes the state.
        if (state == 0) {
            /* does local_logs.xml exist? */
            File f = new File(ctx.getFilesDir(), "local_logs.xml");
            if (f.exists()) state = 1;
        }
        return state;
    }


    /* calibration (coo2) */
    public static boolean isCalibrationValidityRangeUsed(Context ctx) {
        return getBoolean(ctx, "calibrations_validitiy_range_use", false);
    }

    public static int    getCalibrationValidityPeriod(Context ctx) {
        return getInt(ctx, "calibrations_validity_period", 12); }

    public static float  getCalibrationValidityRangeAir(Context ctx) {
        // Stored as a whole percent and returned as a fraction, so the default 5 becomes 0.05; the
        // O2 range below works the same way.
        return getInt(ctx, "calibrations_validity_range_air", 5) / 100.0f;
    }

    public static float  getCalibrationValidityRangeO2(Context ctx) {
        return getInt(ctx, "calibrations_validity_range_o2", 5) / 100.0f;
    }

    public static float  getCalibrationRefValue(Context ctx) {
        // Uses the device reference when it is positive, and otherwise the user setting; both are
        // scaled by 1000, so 1.013 becomes 1013. With neither set the result is -1000, and any
        // non-positive result means there is no reference.
        return getCooTwoRefValue(ctx) > 0.0f ?
                getCooTwoRefValue(ctx)*1000.0f : getFloat(ctx, "calibrations_ref_value", -1.0f)*1000.0f;
    }

    /* co calibration */
    public static int getCoCalibrationMode(Context ctx) {
        // Maps the boolean switch to mode numbers: off gives 1 and on gives 2.
        return getBoolean(ctx, "co_calibrations_mode", false) ? 2 : 1;
    }

    public static int getCoCalibrationValidityPeriod(Context ctx) {
        return getInt(ctx, "co_calibrations_validity_period", 12);
    }

    public static int getCoCalibrationRefGas(Context ctx) {
        return getInt(ctx, "co_calibrations_ref_gas", 20);
    }

    public static int getCoCalibrationExposure(Context ctx) {
        return getInt(ctx, "co_calibrations_exposure", 60);
    }

    /* measurement */
    public static int getMeasurementWarmup(Context ctx) {
        return getInt(ctx, "measurement_warmup", 20);
    }

    public static int getMeasurementMaxTime(Context ctx) {
        return getInt(ctx, "measurement_maxtime", 60);
    }

    public static boolean isMeasurementAutoEstimateMode(Context ctx) {
        return getBoolean(ctx, "measurement_autoestimate_mode", true);
    }

    public static int getMeasurementAutoEstimateTime(Context ctx) {
        return getInt(ctx, "measurement_autoestimate_time", 20);
    }

    public static int getMeasurementAutoEstimateError(Context ctx) {
        return getInt(ctx, "measurement_autoestimate_error", 5);
    }


    public static boolean isAutoDisconnect(Context ctx) {
        return getBoolean(ctx, "device_manage_autodisconnect", true); }
    /**
     * NitroxBuddyApplication multiplies this minute value by 60 before handing it to both managers
     * as seconds.
     */
    public static int     getAutoDisconnectTimer(Context ctx) {
        return getInt(ctx, "device_manage_autodisconnect_timer", 3); // minutes
    }
    public static int     getProximityRange(Context ctx) {
        return getInt(ctx, "device_manage_byproximity_range", 5);
    }
}
