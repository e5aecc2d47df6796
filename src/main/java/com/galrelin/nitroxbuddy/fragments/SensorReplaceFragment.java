/*
 * Shows when an oxygen or CO sensor was installed and when it is due for replacement, plus a
 * button to program or replace it. The host sets the gas with setSensorType and the button action
 * with setClickListener, either before or after the view exists. Each resume resets the view to a
 * connecting state with the button disabled. It then registers with whichever manager is connected
 * and requests a sensor lifetime. The lifetime callbacks pass their dates to updateStatus, which
 * switches between the not-programmed and the programmed layout and enables the button. Listeners
 * are removed on pause.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading;

import java.text.SimpleDateFormat;

public class SensorReplaceFragment extends Fragment {

    private NitroxBuddyCommunicationManager nitroxManager;
    private CooTwoCommunicationManager cooTwoManager;

    /**
     * Kept so a listener set before onCreateView is still attached to the button when the view is
     * built.
     */
    private View.OnClickListener clickListener;

    private View rootView;
    private TextView installedHeader;
    private TextView installedDate;
    private TextView replaceHeader;
    private TextView replaceDate;
    private TextView notProgrammedWarning;
    private TextView notProgrammedText;
    private Button replaceButton;

    /**
     * Decides the gas name in every label and, on the CooTwoCommunicationManager path, which
     * lifetime is requested. Oxygen is used when the host sets nothing.
     */
    private GasReading.GasType sensorType = GasReading.GasType.Oxygen;

    /**
     * Both calibration callbacks return true without acting. Only the two lifetime callbacks
     * update the view, and both go through updateStatus.
     */
    private CooTwoCommunicationManager.CalibrationDataListener cooTwoListener =
            new CooTwoCommunicationManager.CalibrationDataListener() {

                @Override
                public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) {
                    return true;
                }

                @Override public void onSleepTimerSetting(int minutes) {}

                @Override
                public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount) {
                    return true;
                }

                @Override public void onLoggingSettings(int interval, int duration) {}
                @Override public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas) {}
                @Override public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) {}
                @Override public void onAutoCalibrationSetting(boolean enabled) {}
                @Override public void onPpmResolutionSetting(boolean enabled) {}
                @Override public void onOxygenRefSetting(boolean enabled, float value) {}
                @Override public void onLoggingStatus(int status) {}
                @Override public void onCalibrationPoint(int gasId, float mix, int voltage) {}

                @Override
                public void onLifetimeUpdated(Clock installed, Clock replace) {
                    updateStatus(installed, replace);
                }

                @Override
                public void onCoSensorLifetimeUpdated(Clock coInstalled, Clock coReplace) {
                    updateStatus(coInstalled, coReplace);
                }
            };

    /**
     * As with cooTwoListener, only the lifetime callback changes the view.
     */
    private NitroxBuddyCommunicationManager.CalibrationListener nitroxListener =
            new NitroxBuddyCommunicationManager.CalibrationListener() {

                @Override
                public boolean onCalibrationValidate(Clock calibrationTime, Clock previousCalibrationTime, int calibrationSlots) {
                    return true;
                }

                @Override public void onCalibrationPoint(int gasId, float mix, int voltage) {}

                @Override
                public void onLifetimeUpdated(Clock installed, Clock replace) {
                    updateStatus(installed, replace);
                }
            };

    /**
     * The oxygen and CO types get their localized label. Any other gas type falls back to the enum
     * constant's own name.
     */
    private String sensorName() {
        switch (sensorType) {
            case Oxygen:
                return getString(R.string.lbl_replace_sensor_o2);
            case CarbonMonoxide:
                return getString(R.string.lbl_replace_sensor_co);
            default:
                return sensorType.toString();
        }
    }

    /**
     * Sets the installation date first. A null replace date shows the not-programmed warning and
     * the program button. A replace time after the epoch shows the replacement date and the
     * replace button. A time at or before the epoch leaves both groups as onResume left them,
     * which is hidden, with the program button text.
     */
    private void updateStatus(Clock installed, Clock replace) {

        // Clock.getDateFormat supplies the format from the activity, so the fragment must still be
        // attached when a callback arrives.
        SimpleDateFormat datef = Clock.getDateFormat(getActivity());

        // installed is used without a null check, so both managers must always pass an
        // installation date.
        installedDate.setText(datef.format(installed.getTime()));

        // No replacement date means the sensor has not been programmed yet
        if (replace == null) {
            notProgrammedWarning.setVisibility(View.VISIBLE);
            notProgrammedText.setVisibility(View.VISIBLE);
            replaceDate.setVisibility(View.GONE);
            replaceHeader.setVisibility(View.GONE);
            replaceButton.setText(String.format(getString(R.string.button_program_sensor),
                    sensorName()));
        }
        else if (replace.getTimeInMillis() > 0) {
            replaceDate.setVisibility(View.VISIBLE);
            replaceHeader.setVisibility(View.VISIBLE);
            notProgrammedWarning.setVisibility(View.GONE);
            notProgrammedText.setVisibility(View.GONE);
            replaceDate.setText(datef.format(replace.getTime()));
            replaceButton.setText(String.format(getString(R.string.button_replace_sensor),
                    sensorName()));
        }
        // The button is enabled in every case, including the one where neither layout branch ran.
        replaceButton.setEnabled(true);
    }

    /**
     * If the view already exists, the listener is attached at once. Otherwise onCreateView
     * attaches the stored one.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        if (replaceButton != null)
            replaceButton.setOnClickListener(this.clickListener);
    }

    public void setSensorType(GasReading.GasType type) { sensorType = type; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with attachToRoot false leaves adding the view to the container to the
        // fragment framework.
        rootView = inflater.inflate(R.layout.fragment_sensor_check, container, false);

        installedHeader         = rootView.findViewById(R.id.lbl_sensor_installed_header);
        installedDate           = rootView.findViewById(R.id.lbl_sensor_installed_date);
        replaceHeader           = rootView.findViewById(R.id.lbl_sensor_replace_header);
        replaceDate             = rootView.findViewById(R.id.lbl_sensor_replace_date);
        notProgrammedWarning    = rootView.findViewById(R.id.lbl_sensor_not_programmed_warning);
        notProgrammedText       = rootView.findViewById(R.id.lbl_sensor_not_programmed_text);
        replaceButton           = rootView.findViewById(R.id.btn_replace_now);

        // clickListener may still be null here. A later setClickListener call attaches the real
        // one.
        replaceButton.setOnClickListener(clickListener);

        // Insert sensor specific GAS name in labels
        String name = sensorName();
        installedHeader.setText(String.format(getString(R.string.lbl_replace_sensor_installed), name));
        replaceHeader.setText(String.format(getString(R.string.lbl_replace_sensor_expires), name));
        notProgrammedText.setText(String.format(getString(R.string.lbl_replace_sensor_not_programmed), name));
        // The replace text is only a starting value, because onResume switches the button to the
        // program text before any data arrives.
        replaceButton.setText(String.format(getString(R.string.button_replace_sensor), name));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (nitroxManager != null)
            nitroxManager.unregisterCalibrationListener(nitroxListener);
        if (cooTwoManager != null)
            cooTwoManager.unregisterCalibrationDataListener(cooTwoListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything is reset on each resume, so dates from an earlier visit are never shown while
        // a new request is pending.
        installedDate.setText(R.string.connecting);
        replaceDate.setText(R.string.connecting);
        replaceDate.setVisibility(View.GONE);
        replaceHeader.setVisibility(View.GONE);
        notProgrammedWarning.setVisibility(View.GONE);
        notProgrammedText.setVisibility(View.GONE);
        replaceButton.setEnabled(false);
        replaceButton.setText(String.format(getString(R.string.button_program_sensor), sensorName()));

        // NitroxBuddyCommunicationManager takes precedence and is always asked for the oxygen
        // lifetime, whatever sensorType says. If neither manager is connected, the button stays
        // disabled and the dates keep their connecting text.
        if (NitroxBuddyCommunicationManager.getInstance() != null &&
                NitroxBuddyCommunicationManager.getInstance().isConnected()) {
            nitroxManager = NitroxBuddyCommunicationManager.getInstance();
            nitroxManager.registerCalibrationListener(nitroxListener);
            nitroxManager.requestOxygenSensorLifetime();
        }
        else if (CooTwoCommunicationManager.getInstance() != null &&
                CooTwoCommunicationManager.getInstance().isConnected()) {
            cooTwoManager = CooTwoCommunicationManager.getInstance();
            cooTwoManager.registerCalibrationDataListener(cooTwoListener);
            // Only CarbonMonoxide requests the CO lifetime. Oxygen and any other type request the
            // oxygen lifetime.
            if (sensorType == GasReading.GasType.CarbonMonoxide)
                cooTwoManager.requestCoSensorLifetime();
            else
                cooTwoManager.requestOxygenSensorLifetime();
        }
    }
}
