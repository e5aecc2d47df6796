/*
 * Shows one stored log: its oxygen mix and sensor value, its carbon-monoxide reading in a warning
 * colour, and a chart of its profile drawn as a bitmap. setLog and onCreateView both call
 * updateDisplay, which acts only once the log and the inflated view both exist, so either call
 * order works. updateDisplay posts redrawTask to the handler. That task reposts itself until the
 * graph view has a width, then renders every profile set with ChartRenderer.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.CooTwoPromoActivity;
import com.galrelin.nitroxbuddy.chart.ChartRenderer;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogProfileFragment extends Fragment {
    /**
     * May arrive through setLog before or after the view is created.
     */
    private NitroxBuddyLog log;
    private View rootView;
    private ImageView graphView;
    private TextView gasMixLabel;
    private TextView sensorValueLabel;
    private TextView coMixLabel;
    private TextView coPctLabel;
    private View coMixLabelC2Button;
    /**
     * Created in the constructor, before any updateDisplay call can post to it.
     */
    private Handler handler;

    /**
     * Called before onCreateView, this only stores the log; onCreateView then displays it.
     */
    public void setLog(NitroxBuddyLog log) {
        this.log = log;
        this.updateDisplay();
    }

    private void updateDisplay() {
        // If either is missing the call does nothing, and the later of setLog or onCreateView does
        // the drawing.
        if (this.log != null && this.rootView != null) {
            this.handler.post(this.redrawTask);
            // Scaled by 100, so a mix of 0.32 gives 32.
            float oxygenPct = this.log.getMixFor(GasReading.GasType.Oxygen) * 100.0F;
            // A zero or negative oxygen mix counts as no oxygen measurement.
            boolean isOxygenMeasureOn = oxygenPct > 0.0F;
            if (isOxygenMeasureOn) {
                this.gasMixLabel.setText(String.format(this.getString(R.string.lbl_format_airmix), oxygenPct));
                // The R value is divided by 1000 before formatting; for example, 12500 shows as
                // 12.5.
                this.sensorValueLabel.setText(String.format(this.getString(R.string.lbl_format_mV_2), this.log.getRValue() / 1000.0F));
            } else {
                this.gasMixLabel.setText(R.string.lbl_no_o2_short);
                this.sensorValueLabel.setText(R.string.lbl_no_o2_short);
                this.gasMixLabel.setTextColor(Color.GRAY);
                this.sensorValueLabel.setTextColor(Color.GRAY);
                this.gasMixLabel.setTextSize(20.0F);
            }

            // Unlike oxygen, CO is shown unscaled and zero counts as a reading; only a negative
            // value hides the label and shows the button instead.
            float mixCo = this.log.getMixFor(GasReading.GasType.CarbonMonoxide);
            if (mixCo >= 0.0F) {
                this.coMixLabel.setVisibility(View.VISIBLE);
                this.coMixLabelC2Button.setVisibility(View.GONE);
                // The preference picks between high- and low-resolution format strings for the
                // same value.
                if (AppPreferences.isCooTwoPpmResolution(this.getActivity())) {
                    this.coMixLabel.setText(String.format(this.getString(R.string.lbl_format_airmix_ppm_highres), mixCo));
                } else {
                    this.coMixLabel.setText(String.format(this.getString(R.string.lbl_format_airmix_ppm_lowres), mixCo));
                }

                // White below 2, orange from 2 up to below 4, red from 4 and above; a value of 3.1
                // picks orange.
                int textColor = ContextCompat.getColor(this.getActivity(), android.R.color.white);
                if (mixCo >= 4.0F) {
                    textColor = ContextCompat.getColor(this.getActivity(), android.R.color.holo_red_light);
                } else if (mixCo >= 2.0F) {
                    textColor = ContextCompat.getColor(this.getActivity(), android.R.color.holo_orange_light);
                }

                // Colours are set only when the label's current default colour differs; the
                // percent label follows the mix label.
                if (this.coMixLabel.getTextColors().getDefaultColor() != textColor) {
                    this.coMixLabel.setTextColor(textColor);
                    this.coPctLabel.setTextColor(textColor);
                }
            } else {
                this.coMixLabel.setVisibility(View.GONE);
                this.coMixLabelC2Button.setVisibility(View.VISIBLE);
                // Without a CO reading, the percent label is reset to white.
                this.coPctLabel.setTextColor(ContextCompat.getColor(this.getActivity(), android.R.color.white));
            }
        }

    }

    /**
     * Builds one list per profile series and scales the chart by totalTime, the sum of each series'
     * last reading time. For example, last times 120 and 80 give 200. Every series must be
     * non-empty, or samples[length - 1] throws.
     */
    private Runnable redrawTask = new Runnable() {
        public void run() {
            if(graphView != null && graphView.getWidth() > 0) {
                List<List<GasReading>> allSamples = new ArrayList();
                int totalTime = 0;
                for(int i = 0; i < LogProfileFragment.this.log.getProfile().getSetCount(); ++i) {
                    GasReading[] samples = LogProfileFragment.this.log.getProfile().getSet(i);
                    allSamples.add(Arrays.asList(samples));
                    // Each running sum is cast to int, which drops any fraction of the reading
                    // time.
                    totalTime = (int) (totalTime + samples[samples.length-1].time);
                }

                ChartRenderer renderer = new ChartRenderer();
                // Sized to the view's current pixel dimensions, which is why the task waits for
                // layout.
                renderer.configure(graphView.getWidth(), graphView.getHeight(), totalTime);
                Bitmap bitmap = null;
                // renderAllWithAmbient is used only for a calibration log that has a
                // CalibrationResult; every other log uses renderAll.
                if (LogProfileFragment.this.log.getMeasureType() == NitroxBuddyLog.MeasureType.Calibration) {
                    CalibrationResult result = LogProfileFragment.this.log.getCalibration();
                    if(result != null) {
                        bitmap = renderer.renderAllWithAmbient(allSamples, result, getActivity());
                    } else {
                        bitmap = renderer.renderAll(allSamples, getActivity());
                    }
                } else {
                    bitmap = renderer.renderAll(allSamples, getActivity());
                }

                graphView.setImageBitmap(bitmap);
            } else {
                // Retry until the graph view has been laid out
                handler.postDelayed(this, 1);
            }
        }
    };

    /**
     * Caches every view that updateDisplay touches, then calls it, so a log set earlier is
     * displayed as soon as the view exists.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_monitor, container, false);
        this.graphView = (ImageView)this.rootView.findViewById(R.id.img_main_graph);
        this.gasMixLabel = (TextView) this.rootView.findViewById(R.id.label_gas_mix);
        this.sensorValueLabel = (TextView) this.rootView.findViewById(R.id.label_sensor_value);
        this.coMixLabel = (TextView) this.rootView.findViewById(R.id.label_co_mix);
        this.coPctLabel = (TextView) this.rootView.findViewById(R.id.label_copct);
        this.coMixLabelC2Button = this.rootView.findViewById(R.id.button_co_mix_c2_only);
        // The button is visible only when the log has no CO reading; tapping it opens the promo
        // screen.
        this.coMixLabelC2Button.setOnClickListener(this.promoClickListener);
        this.updateDisplay();
        return this.rootView;
    }

    private View.OnClickListener promoClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Opens CooTwoPromoActivity from the fragment's host activity.
            Intent intent = new Intent(LogProfileFragment.this.getActivity(), CooTwoPromoActivity.class);
            LogProfileFragment.this.startActivity(intent);
        }
    };

    /**
     * new Handler() binds to the looper of the constructing thread, so posted redraws run on that
     * thread.
     */
    public LogProfileFragment(){
        this.handler = new Handler();
    }
}
