/*
 * Shows a live CooTwo sensor reading in millivolts and lets the user store it as the device's
 * oxygen reference. On resume it registers for samples and starts the sample monitor, and each
 * sample updates the reading and enables Set. Pressing Set disables the button, enables the oxygen
 * reference on the device and registers for calibration data. The onOxygenRefSetting callback then
 * shows a toast and leaves the screen. On pause both listeners are removed, and the monitor is
 * stopped if the device is connected.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;

public class SetReferenceValueFragment extends Fragment
{
    private View rootView;
    private TextView readingView;
    private Button setButton;
    private CooTwoCommunicationManager communicationManager;
    /**
     * Millivolts from the latest sample, used only for the displayed reading.
     */
    private float referenceValue;

    private View.OnClickListener setClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The button is disabled on every press and re-enabled by the next sample. When
            // disconnected nothing is sent and the button waits for a sample.
            setButton.setEnabled(false);
            if(communicationManager.isConnected())
            {
                communicationManager.setOxygenRefEnabled(true);
                communicationManager.registerCalibrationDataListener(refSettingListener);
            }
        }
    };

    private CooTwoCommunicationManager.SampleListener referenceValueListener = new CooTwoCommunicationManager.SampleListener()
    {
        @Override
        public void onStatusChanged(int statusFlags) { }

        @Override
        public void onSampleReceived(Telemetry telemetry)
        {
            // Stored as a float so it fits the float placeholder of the mV format.
            referenceValue = telemetry.millivolts;
            if(readingView != null)
                readingView.setText(String.format(getString(R.string.lbl_format_mV_2),referenceValue));
            // Any sample re-enables Set, including one that arrives after a press while the
            // confirmation is still pending.
            if(!setButton.isEnabled())
                setButton.setEnabled(true);
        }
    };

    /**
     * Only onOxygenRefSetting acts. The other callbacks are empty, and the two that return a
     * boolean return true.
     */
    private CooTwoCommunicationManager.CalibrationDataListener refSettingListener = new CooTwoCommunicationManager.CalibrationDataListener()
    {
        @Override
        public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas)
        {

        }

        @Override
        public void onCalibrationPoint(int gasId, float mix, int voltage)
        {

        }

        @Override
        public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount)
        {
            return true;
        }

        @Override
        public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) { }

        @Override
        public void onLoggingSettings(int interval, int duration){ }

        @Override
        public void onPpmResolutionSetting(boolean enabled) { }

        @Override
        public void onAutoCalibrationSetting(boolean enabled) { }

        @Override
        public void onLifetimeUpdated(Clock installed, Clock replace) { }

        @Override
        public void onLoggingStatus(int status) { }

        @Override
        public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) { return true; }

        @Override
        public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) { }

        @Override
        public void onOxygenRefSetting(boolean enabled, float value)
        {
            ActivityHelper.showToast(getActivity(),R.string.toast_device_ref_value_set);
            // Going back leaves this fragment, and its onPause then unregisters both listeners.
            getActivity().onBackPressed();
        }

        @Override
        public void onSleepTimerSetting(int minutes) { }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_set_device_ref_value, container, false);
        readingView = (TextView) rootView.findViewById(R.id.lbl_reading);
        setButton = (Button) rootView.findViewById(R.id.btn_set);

        setButton.setOnClickListener(setClickListener);
        readingView.setText(R.string.acquiring);
        // Set stays disabled until the first sample arrives.
        setButton.setEnabled(false);
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The calibration listener is removed even when it was never registered, because it is
        // added only after Set is pressed.
        if(communicationManager != null) {
            communicationManager.unregisterSampleListener(referenceValueListener);
            communicationManager.unregisterCalibrationDataListener(refSettingListener);
            if(communicationManager.isConnected())
                communicationManager.stopSampleMonitor();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetched again on each resume. If it is null, the screen keeps its initial acquiring text
        // with Set disabled. If it is not connected, the listener is registered but no monitor is
        // started.
        communicationManager = CooTwoCommunicationManager.getInstance();
        if(communicationManager != null) {
            communicationManager.registerSampleListener(referenceValueListener);
            if(communicationManager.isConnected())
                communicationManager.startSampleMonitor();
        }
    }
}
