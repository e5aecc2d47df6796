/*
 * Runs a gas analysis on a connected sensor device, shows live readings and a chart while it runs,
 * and saves a stable final result as a log entry. onResume picks whichever communication manager
 * is running and registers the connection listener, whose state changes enable or disable Start
 * and fill in the last calibration date. Start creates a task matching the manager type, starts it
 * with the current dive settings and switches the layout into recording mode. The task then calls
 * analysisListener once per sample and once with the final result, which either saves a log or
 * restores the idle layout with an error toast. The analysisTask field is the shared state: it is
 * non-null while an analysis runs, Stop, pausing, disconnecting and the promo button request its
 * cancel, and onResult clears it.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.CooTwoPromoActivity;
import com.galrelin.nitroxbuddy.chart.ChartRenderer;
import com.galrelin.nitroxbuddy.ui.SensorWarnings;
import com.galrelin.nitroxbuddy.device.OxygenTask;
import com.galrelin.nitroxbuddy.device.SampleTask;
import com.galrelin.nitroxbuddy.device.SensorTask;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyzeFragment extends Fragment {

    /**
     * Created on the thread that constructs the fragment; used to retry work until the views are
     * laid out or the fragment is attached.
     */
    private Handler handler = new Handler();
    /**
     * Built only by graphUpdater once the chart view has a size; onSample and onResult draw
     * through it, so they rely on graphUpdater having run first.
     */
    private ChartRenderer graphRenderer;
    /**
     * Set in onResume from whichever manager reports running, with Nitrox Buddy checked before
     * CooTwo; it stays null if neither has ever been running.
     */
    private BaseCommunicationManager communicationManager;

    private View layoutLastCal;
    private TextView labelLastCalValue;
    private View layoutRecording;
    private View imgRecording;
    private View layoutReading;
    private TextView labelSensorValue;
    private TextView labelGasMix;
    private TextView labelCoMix;
    private TextView labelCoPct;
    private View buttonCoMixC2Only;
    private View layoutComplete;
    private Button buttonStart;
    private Button buttonStop;
    private ImageView imgMainGraph;

    private Runnable graphUpdater = new Runnable() {
        @Override
        public void run() {
            // Before layout the view width is 0 and the chart cannot be sized, so the runnable
            // reposts itself every 1 ms until a width exists. The renderer's time span is max
            // measurement time plus warmup, so 60 and 30 give 90. A null sample list draws an
            // empty chart.
            if ((imgMainGraph != null) && (imgMainGraph.getWidth() > 0)) {
                graphRenderer = new ChartRenderer();
                graphRenderer.configure(
                        imgMainGraph.getWidth(),
                        imgMainGraph.getHeight(),
                        AppPreferences.getMeasurementMaxTime(getActivity()) +
                        AppPreferences.getMeasurementWarmup(getActivity())
                );

                final Bitmap bitmap = graphRenderer.render(null, getActivity());
                imgMainGraph.setImageBitmap(bitmap);
            }
            else {
                handler.postDelayed(this, 1);
            }
        }
    };

    /**
     * Calls the listener directly with the current state, so the UI matches the connection even
     * when no state-change event arrives, as after onCreateView or onResume.
     */
    private void updateConnectionState() {
        if ((communicationManager == null) ||
                !communicationManager.isConnected()) {
            communicationListener.onStateChanged(BaseCommunicationManager.ConnectionState.Disconnected);
        }
        else {
            communicationListener.onStateChanged(BaseCommunicationManager.ConnectionState.Connected);
        }
    }

    /**
     * Lets other code start an analysis as if Start were clicked. The click is posted and retried
     * every 1 ms until the fragment is added, because the start listener needs getActivity and the
     * views. A null view is passed because the listener never reads it.
     */
    public void startAnalysis() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    startClickListener.onClick(null);
                }
                else {
                    handler.postDelayed(this, 1);
                }
            }
        });
    }

    /**
     * Passed to SensorWarnings.showExpiredSensorDialog and starts as true.
     */
    private Persisted<Boolean> showSensorWarning = new Persisted<Boolean>(true);

    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the expired-sensor dialog is shown, the start is abandoned.
            if (SensorWarnings.showExpiredSensorDialog(getActivity(), showSensorWarning)) {
                return;
            }

            // Acts only when no task is running, so a repeated click or call cannot start a second
            // task.
            if (analysisTask == null) {
                // The task type follows the manager type: OxygenTask for Nitrox Buddy and
                // SensorTask for CooTwo.
                if (communicationManager instanceof NitroxBuddyCommunicationManager) {
                    analysisTask = new OxygenTask();
                }
                else if (communicationManager instanceof CooTwoCommunicationManager) {
                    analysisTask = new SensorTask();
                }

                analysisTask.setListener(analysisListener);
                analysisTask.execute(new DiveSettings(getActivity()));

                // Switches to the recording layout. Start and the last-calibration row are hidden,
                // and Stop, the recording indicator and the readings are shown.
                buttonStart.setVisibility(View.GONE);
                layoutLastCal.setVisibility(View.GONE);
                buttonStop.setVisibility(View.VISIBLE);
                layoutRecording.setVisibility(View.VISIBLE);
                layoutReading.setVisibility(View.VISIBLE);
                labelCoPct.setVisibility(View.VISIBLE);
                // The CO reading is shown only while the CooTwo manager runs. Otherwise the button
                // that opens the CooTwo promo screen takes its place.
                if (CooTwoCommunicationManager.isRunning()) {
                    labelCoMix.setVisibility(View.VISIBLE);
                }
                else {
                    buttonCoMixC2Only.setVisibility(View.VISIBLE);
                }

                // Red text at size 20 marks the acquiring state, and onSample checks for red to
                // detect the first oxygen sample.
                labelGasMix.setText(R.string.acquiring);
                labelGasMix.setTextSize(20);
                labelGasMix.setTextColor(Color.RED);
                labelCoPct.setVisibility(View.VISIBLE);
                // Op mode 1 greys the O2 labels with the no-O2 text. Because that text is grey
                // rather than red, onSample's first-sample restyle is skipped in this mode. Op
                // mode 2 hides the CO labels instead.
                if (AppPreferences.getCooTwoOpMode(getActivity()) == 1) {
                    labelGasMix.setText(R.string.lbl_no_o2_short);
                    labelGasMix.setTextSize(20);
                    labelGasMix.setTextColor(Color.GRAY);
                    labelSensorValue.setTextColor(Color.GRAY);
                }
                else if (AppPreferences.getCooTwoOpMode(getActivity()) == 2) {
                    labelCoMix.setVisibility(View.INVISIBLE);
                    labelCoPct.setVisibility(View.INVISIBLE);
                }

                // The sensor value placeholder follows the op mode: the no-O2 text in mode 1 and
                // n/a otherwise.
                if (AppPreferences.getCooTwoOpMode(getActivity()) == 1) {
                    labelSensorValue.setText(R.string.lbl_no_o2_short);
                }
                else {
                    labelSensorValue.setText(R.string.not_applicable);
                }

                // Paired with endBusy in onResult.
                ActivityHelper.beginBusy(getActivity());
            }
        }
    };

    /**
     * Only asks the task to cancel. The task later reports through onResult, which resets the UI
     * and clears analysisTask. Stop is visible only while a task runs.
     */
    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            analysisTask.requestCancel();
        }
    };

    /**
     * Receives live samples and the single final result from the running task, and updates the
     * views from them.
     */
    private SampleTask.SampleListener analysisListener = new SampleTask.SampleListener() {

        @Override
        public void onSample(GasReading sample) {
            if (sample.type == GasReading.GasType.Oxygen) {
                // A red label means no oxygen sample has arrived since Start. After the first
                // sample the label turns green and grows to size 35, so this block runs once per
                // analysis.
                if (labelGasMix.getTextColors().getDefaultColor() == Color.RED) {
                    // Change layout on first sample
                    labelGasMix.setTextSize(35);
                    labelGasMix.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
                    labelSensorValue.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
                }
                // value is divided by 1000 and mix is multiplied by 100. For example, value
                // 12345 shows as 12.345 and mix 0.32 shows as 32.
                labelSensorValue.setText(String.format(getString(R.string.lbl_format_mV_2), sample.value / 1000.0f));
                labelGasMix.setText(String.format(getString(R.string.lbl_format_airmix), sample.mix * 100));
            }
            else if (sample.type == GasReading.GasType.CarbonMonoxide) {
                // The ppm-resolution preference only picks which format string renders the same CO
                // value.
                if (AppPreferences.isCooTwoPpmResolution(getActivity())) {
                    labelCoMix.setText(String.format(getString(R.string.lbl_format_airmix_ppm_highres), sample.mix));
                }
                else {
                    labelCoMix.setText(String.format(getString(R.string.lbl_format_airmix_ppm_lowres), sample.mix));
                }

                // Get warning color by CO ppm
                int defColor = ContextCompat.getColor(getActivity(), android.R.color.white);
                // CO thresholds in ppm: 4 or more is red and 2 or more is orange, otherwise white.
                // For example, 1.9 stays white, 3 turns orange and 4.5 turns red.
                if (sample.mix >= 4) {
                    defColor = ContextCompat.getColor(getActivity(), android.R.color.holo_red_light);
                }
                else if (sample.mix >= 2) {
                    defColor = ContextCompat.getColor(getActivity(), android.R.color.holo_orange_light);
                }

                // Sets the color only when it changes, so the two CO labels are recolored just on
                // threshold crossings.
                if (labelCoMix.getTextColors().getDefaultColor() != defColor) {
                    // CO(ppm) color needs to change
                    labelCoMix.setTextColor(defColor);
                    labelCoPct.setTextColor(defColor);
                }
            }

            // Toggles the recording indicator on every sample, so it blinks at the sample rate.
            if (imgRecording.getVisibility() == View.VISIBLE) {
                imgRecording.setVisibility(View.INVISIBLE);
            }
            else {
                imgRecording.setVisibility(View.VISIBLE);
            }

            // Update graph
            List<GasReading> sampleList = new ArrayList<GasReading>(Arrays.asList(analysisTask.getResults()));
            // Redraws the whole chart from the task's full result history on each sample, rather
            // than adding the new point only.
            final Bitmap bitmap = graphRenderer.render(sampleList, getActivity());
            imgMainGraph.setImageBitmap(bitmap);
        }

        @Override
        public void onResult(SensorResult result) {
            // Runs once per analysis, whatever the outcome.
            buttonStop.setVisibility(View.GONE);
            layoutRecording.setVisibility(View.INVISIBLE);
            // Ends the busy state begun by Start, but only while the fragment is still attached,
            // since it needs the activity.
            if (isAdded()) {
                ActivityHelper.endBusy(getActivity());
            }
            // Only a stable result is shown as complete and saved. The O2 fraction falls back to 0
            // when the result carries no values.
            if (result.isStable()) {
                layoutComplete.setVisibility(View.VISIBLE);
                float o2 = 0.0f;
                if ((result.values != null) && (result.values.length > 0)) {
                    o2 = result.values[0];
                }

                // Outside op mode 1, the live reading is replaced by the final result, so 0.32
                // shows as 32 and a value of 12345 shows as 12.345.
                if (AppPreferences.getCooTwoOpMode(getActivity()) != 1) {
                    labelGasMix.setText(String.format(getString(R.string.lbl_format_airmix), o2 * 100));
                    labelSensorValue.setText(String.format(getString(R.string.lbl_format_mV_2), result.value / 1000.0f));
                }

                // Both raw and filtered results are stored in the log profile, but the final chart
                // is drawn from the raw results only.
                List<GasReading> results = new ArrayList<GasReading>(Arrays.asList(analysisTask.getResults()));
                List<GasReading> filtered = new ArrayList<GasReading>(Arrays.asList(analysisTask.getFilteredResults()));

                final Bitmap bitmap = graphRenderer.render(results, getActivity());
                imgMainGraph.setImageBitmap(bitmap);

                // Create NitroxBuddyLog from SensorResult
                NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(result, getActivity());
                log.setMeasureType(NitroxBuddyLog.MeasureType.Analysis);
                // The log date is the result's time when there is one, otherwise the current
                // clock. The sensor id and type come from the current manager.
                if (result.time != null) {
                    log.setDate(result.time);
                }
                else {
                    log.setDate(new Clock());
                }
                log.setTitle(getActivity().getString(R.string.lbl_placeholder_logname));
                log.setSensorId(communicationManager.getAddress());
                log.setSensorType(communicationManager.getDeviceType());

                // Add profile data (if device is connected)
                if (communicationManager.isConnected()) {
                    PointF calPoint = null;
                    PointF prePoint = null;
                    if (communicationManager instanceof NitroxBuddyCommunicationManager) {
                        calPoint = ((NitroxBuddyCommunicationManager)communicationManager).getCurrentDeviceCalibrationOne();
                        prePoint = ((NitroxBuddyCommunicationManager)communicationManager).getCurrentDeviceCalibrationTwo();
                    }
                    else if (communicationManager instanceof CooTwoCommunicationManager) {
                        calPoint = ((CooTwoCommunicationManager)communicationManager).getCalibrationPointOne();
                        prePoint = ((CooTwoCommunicationManager)communicationManager).getCalibrationPointTwo();
                    }

                    if ((prePoint != null) && ((prePoint.x > 0) && (prePoint.y > 0))) {
                        log.getProfile().setSingleData(results, filtered, Arrays.asList(calPoint, prePoint));
                    }
                    else {
                        log.getProfile().setSingleData(results, filtered, Arrays.asList(calPoint));
                    }
                }
                else {
                    log.getProfile().setSingleData(results, filtered, null);
                }

                // The id returned by insertLog is stored on the log before updateLog is called
                // with it.
                log.setId(LogManager.getInstance().insertLog(log, getActivity()));

                LogManager.getInstance().updateLog(getActivity(), log);
            }
            else {
                // An unstable result restores the idle layout and shows a toast chosen by status.
                // Any status not listed falls back to the internal-error message.
                layoutRecording.setVisibility(View.GONE);
                layoutReading.setVisibility(View.GONE);
                labelCoMix.setVisibility(View.GONE);
                labelCoPct.setVisibility(View.GONE);
                buttonCoMixC2Only.setVisibility(View.GONE);
                buttonStart.setVisibility(View.VISIBLE);
                layoutLastCal.setVisibility(View.VISIBLE);
                int messageId;
                switch(result.status) {
                case Canceled:
                    messageId = R.string.toast_error_analysis_cancel;
                    break;
                case TimeLimitExceeded:
                    messageId = R.string.toast_error_analysis_time;
                    break;
                case InterruptedError:
                    messageId = R.string.toast_error_analysis_interupt;
                    break;
                case InvalidSettingsError:
                    messageId = R.string.toast_error_analysis_settings;
                    break;
                case CootwoInvalidTransientError:
                    messageId = R.string.toast_error_analysis_cootwo_temporary;
                    break;
                case CootwoInvalidFixableError:
                    messageId = R.string.toast_error_analysis_cootwo_fixable;
                    break;
                case CootwoInvalidCriticalError:
                    messageId = R.string.toast_error_analysis_cootwo_critical;
                    break;
                case CootwoInvalidManufacturerError:
                    messageId = R.string.toast_error_analysis_cootwo_mfr;
                    break;
                default:
                    messageId = R.string.toast_error_analysis_internal;
                    break;
                }

                // Show the toast (if this activity is still running)
                if (getActivity() != null) {
                    Toast toast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            // Cleared on both branches, so Start can begin a new analysis.
            analysisTask = null;
        }
    };

    /**
     * Non-null from Start until onResult. Start, the promo button, a disconnect and onPause all
     * check it before acting.
     */
    private SampleTask analysisTask;

    private BaseCommunicationManager.ConnectionListener communicationListener = new BaseCommunicationManager.ConnectionListener() {
        @Override
        public void onSignalChanged(int rssi) {
            // Not Implemented
        }

        @Override
        public void onStateChanged(BaseCommunicationManager.ConnectionState state) {
            // On connect, the calibration time and validity are read by manager type, using the
            // validity period in hours from preferences. A manager of neither type leaves
            // isCalOkay false, so Start stays disabled. An out-of-date calibration also shows a
            // toast.
            if (state == BaseCommunicationManager.ConnectionState.Connected) {
                Clock cal = null;
                boolean isCalOkay = false;
                if (communicationManager instanceof NitroxBuddyCommunicationManager) {
                    cal = ((NitroxBuddyCommunicationManager)communicationManager).getCalibrationTime();
                    isCalOkay = ((NitroxBuddyCommunicationManager)communicationManager).isWithinHours(AppPreferences.getCalibrationValidityPeriod(getActivity()));
                }
                else if (communicationManager instanceof CooTwoCommunicationManager) {
                    cal = ((CooTwoCommunicationManager)communicationManager).getCalibrationTime();
                    isCalOkay = ((CooTwoCommunicationManager)communicationManager).isCalibrationCurrent(AppPreferences.getCalibrationValidityPeriod(getActivity()));
                }

                if (isCalOkay) {
                    buttonStart.setEnabled(true);
                }
                else {
                    Toast toast = Toast.makeText(getActivity(), R.string.toast_error_calibration_required, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    buttonStart.setEnabled(false);
                }

                // Uses the default locale's date and time format.
                SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
                // Op mode 1, or a device with no stored calibration, shows n/a instead of the date.
                if (AppPreferences.getCooTwoOpMode(getActivity()) == 1 || cal == null) {
                    labelLastCalValue.setText(R.string.not_applicable);
                }
                else {
                    labelLastCalValue.setText(dateFormat.format(cal.getTime()));
                }
            }
            else if (state == BaseCommunicationManager.ConnectionState.Disconnected) {
                // A lost connection disables Start, clears the date and cancels any running task.
                buttonStart.setEnabled(false);
                labelLastCalValue.setText(R.string.not_applicable);
                if (analysisTask != null) {
                    analysisTask.requestCancel(); // Cancel if connection lost during sample
                }
            }
        }
    };

    private View.OnClickListener promoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent promoIntent = new Intent(getActivity(), CooTwoPromoActivity.class);
            // While a task runs, a dialog asks before leaving: OK cancels the task and opens the
            // promo screen, while Cancel only closes the dialog. The null check is repeated
            // because the task may finish while the dialog is open.
            if (analysisTask != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.dialog_promo_cancel_warning);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (analysisTask != null) {
                            analysisTask.requestCancel();
                        }
                        startActivity(promoIntent);
                    }
                });
                builder.show();
            } else {
                startActivity(promoIntent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views and click listeners and sets the idle layout. The CO labels start in the
        // tertiary color showing n/a until a CO sample arrives.
        View layout = inflater.inflate(R.layout.fragment_analyze, container, false);
        layoutLastCal = layout.findViewById(R.id.layout_last_cal);
        labelLastCalValue = (TextView) layout.findViewById(R.id.label_last_cal_value);
        layoutRecording = layout.findViewById(R.id.layout_recording);
        imgRecording = layout.findViewById(R.id.img_recording);
        layoutReading = layout.findViewById(R.id.layout_reading);
        labelSensorValue = (TextView) layout.findViewById(R.id.label_sensor_value);
        labelGasMix = (TextView) layout.findViewById(R.id.label_gas_mix);
        labelCoMix = (TextView) layout.findViewById(R.id.label_co_mix);
        labelCoPct = (TextView) layout.findViewById(R.id.label_copct);
        buttonCoMixC2Only = layout.findViewById(R.id.button_co_mix_c2_only);
        layoutComplete = layout.findViewById(R.id.label_complete);
        buttonStart = (Button) layout.findViewById(R.id.button_start);
        buttonStop = (Button) layout.findViewById(R.id.button_stop);
        imgMainGraph = (ImageView) layout.findViewById(R.id.img_main_graph);

        buttonStart.setOnClickListener(startClickListener);
        buttonStop.setOnClickListener(stopClickListener);
        buttonCoMixC2Only.setOnClickListener(promoClickListener);

        buttonStop.setVisibility(View.GONE);
        layoutRecording.setVisibility(View.GONE);
        layoutReading.setVisibility(View.GONE);
        layoutComplete.setVisibility(View.GONE);
        labelCoMix.setVisibility(View.GONE);
        labelCoPct.setVisibility(View.GONE);

        labelCoMix.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tertiary_text_dark));
        labelCoPct.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tertiary_text_dark));
        labelCoMix.setText(R.string.not_applicable);

        // Queues chart setup, which waits for layout, and syncs the Start button with the current
        // connection state.
        handler.post(graphUpdater);
        updateConnectionState();

        return layout;
    }

    @Override
    public void onPause() {
        // Cancels any running analysis and stops receiving connection events; onResume registers
        // the listener again.
        super.onPause();

        if (analysisTask != null) {
            analysisTask.requestCancel();
        }

        if (communicationManager != null) {
            communicationManager.unregisterConnectionListener(communicationListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If neither manager is running, communicationManager keeps its previous value.
        if (NitroxBuddyCommunicationManager.isRunning()) {
            communicationManager = NitroxBuddyCommunicationManager.getInstance();
        }
        else if (CooTwoCommunicationManager.isRunning()) {
            communicationManager = CooTwoCommunicationManager.getInstance();
        }

        if (communicationManager != null) {
            communicationManager.registerConnectionListener(communicationListener);
        }

        updateConnectionState();
    }
}
