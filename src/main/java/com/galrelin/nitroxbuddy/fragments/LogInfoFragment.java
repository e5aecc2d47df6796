/*
 * Shows one NitroxBuddyLog as a set of sections and lets the user edit several of them in place.
 * The sections are the entry title and gas mix, the summary, the MOD/EAD limits, the measurement,
 * the operator or customer, the photo gallery and the signature. setLog and onCreateView can run
 * in either order; each ends in refreshValues, which fills the rows only once both the log and the
 * inflated view exist, then calls the per-section refresh methods. In each editable section, a tap
 * shows its save/cancel panel and puts its rows into editing; save copies the row values into the
 * log and passes it to LogManager.updateLog, and cancel hides the panel. Photos and signatures
 * come back through onActivityResult, are stored with LogManager and then reloaded from it for
 * display.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoDevice;
import com.galrelin.common.divelog.widgets.PhotoGridAdapter;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.math.UnitConversions;
import com.galrelin.common.simulation.DiveSiteAttributes.WaterType;
import com.galrelin.common.simulation.tank.TankType;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.activities.SignatureEntryActivity;
import com.galrelin.common.ui.valuerow.SpinnerValueRow;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.common.ui.widgets.SignatureView;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog.MeasureType;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Binds the log's fields to ValueRow widgets. Its view fields stay null until onCreateView runs,
 * which is why refreshValues checks rootView before touching any of them.
 */
public class LogInfoFragment extends Fragment {
    /**
     * The log being shown. It is null until setLog is called, and the refresh methods and
     * listeners read and write it directly.
     */
    private NitroxBuddyLog log;
    private View rootView;
    private ValueRow titleRow;
    private ValueRow dateRow;
    private ValueRow valueRow;

    private SpinnerValueRow tankRow;
    private ValueRow pressureRow;
    private ValueRow tankIdRow;
    private ValueRow o2Row;
    private ValueRow coRow;
    private ValueRow airPressRow;
    private ValueRow airTempRow;
    private ValueRow costRow;
    private ValueRow notesRow;

    private ValueRow po2Row;
    private SpinnerValueRow waterTypeRow;
    private ValueRow elevationRow;

    private ValueRow modRow;
    private ValueRow eadRow;

    private ValueRow measurementDateRow;
    private ValueRow measurementTimeRow;
    private ValueRow durationRow;
    private ValueRow sensorRow;

    private ValueRow operatorRow;

    private ValueRow customerCertAgencyRow;
    private ValueRow customerCertNumberRow;
    private ValueRow customerFirstNameRow;
    private ValueRow customerLastNameRow;

    private ValueRow customerEmailRow;
    private ValueRow customerPhoneRow;

    private View operatorSection;
    private View customerSection;
    private View customerTitle;
    private View operatorTitle;

    private View generalButtons;
    private View summaryButtons;
    private View limitsButtons;
    private View operatorButtons;
    private View customerButtons;

    private ImageButton genIconButton;
    private Button galleryButton;
    private GridView gridGallery;
    private Button signatureButton;
    private SignatureView signatureView;

    /**
     * Optional callback that runs when the measurement section is tapped. It is set through
     * setRefreshListener and may stay null.
     */
    private Runnable refreshListener;

    /**
     * Opens the general section for editing, and the title row is the only row that becomes
     * editable.
     */
    private OnClickListener generalEditListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                generalButtons.setVisibility(View.VISIBLE);
                titleRow.setEditing(true, true);
            }
        };

    /**
     * Copies the edited title into the log and hands the log to LogManager.updateLog. No other
     * general row is written back.
     */
    private OnClickListener generalSaveListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                generalButtons.setVisibility(View.GONE);
                titleRow.setEditing(false, true);

                log.setTitle(titleRow.getValueText());
                LogManager.getInstance().updateLog(getActivity(), log);
            }
        };

    /**
     * Leaves editing with false as the second setEditing argument, where save passes true, and
     * does not touch the log.
     */
    private OnClickListener generalCancelListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                generalButtons.setVisibility(View.GONE);
                titleRow.setEditing(false, false);
            }
        };

    /**
     * Notes are always editable here. Tank type, tank id, pressure and cost open only for Analysis
     * logs, matching refreshSummary, which fills those rows with not-applicable text for other
     * measure types.
     */
    private OnClickListener summaryEditListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryButtons.setVisibility(View.VISIBLE);
                notesRow.setEditing(true, true);

                if (log.getMeasureType() == MeasureType.Analysis) {
                    tankRow.setEditing(true, true);
                    tankIdRow.setEditing(true, true);
                    pressureRow.setEditing(true, true);
                    costRow.setEditing(true, true);
                }
            }
        };

    /**
     * Writes the summary rows back into the log, saves it and redraws the summary so the rows show
     * the stored, unit-converted values.
     */
    private OnClickListener summarySaveListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryButtons.setVisibility(View.GONE);
                tankRow.setEditing(false, true);
                tankIdRow.setEditing(false, true);
                pressureRow.setEditing(false, true);
                costRow.setEditing(false, true);
                notesRow.setEditing(false, true);

                // The spinner index maps straight into TankType.getAll(). This works because
                // onCreateView builds the tank labels from that same array in the same order.
                log.setTankType(TankType.getAll()[tankRow.getValue().index]);
                log.setTankId(tankIdRow.getValueText());
                log.setCost(costRow.getValue().value);
                log.setNote(notesRow.getValueText());
                // The log keeps tank pressure in bar, so a psi entry is converted first. For
                // example, 3000 psi is stored as roughly 207 bar, and refreshSummary shows it
                // again as about 3000 psi.
                if (AppPreferences.isMetricUnits(getActivity())) {
                    log.setTankPressure(pressureRow.getValue().value);
                }
                else {
                    log.setTankPressure(UnitConversions.psiToBar(pressureRow.getValue().value));
                }


                // The log is saved only after all its fields are set. refreshSummary then redraws
                // the notes, tank rows and converted pressure from the saved log.
                LogManager.getInstance().updateLog(getActivity(), log);
                refreshSummary();
            }
        };

    /**
     * Leaves editing on all five summary rows, then re-runs refreshSummary so the rows are filled
     * again from the log's stored values.
     */
    private OnClickListener summaryCancelListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryButtons.setVisibility(View.GONE);
                tankRow.setEditing(false, false);
                tankIdRow.setEditing(false, false);
                pressureRow.setEditing(false, false);
                costRow.setEditing(false, false);
                notesRow.setEditing(false, false);
                refreshSummary();
            }
        };

    /**
     * Limits can be edited only for Analysis logs. For any other measure type the tap is ignored
     * and the panel stays hidden.
     */
    private OnClickListener limitsEditListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (log.getMeasureType() == MeasureType.Analysis) {
                    limitsButtons.setVisibility(View.VISIBLE);
                    po2Row.setEditing(true, true);
                    waterTypeRow.setEditing(true, true);
                    elevationRow.setEditing(true, true);
                }
            }
        };

    /**
     * Stores the pO2, water type and elevation that the MOD and EAD figures use. It then redraws
     * the limits, so MOD and EAD are calculated again from the new inputs.
     */
    private OnClickListener limitsSaveListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                limitsButtons.setVisibility(View.GONE);
                po2Row.setEditing(false, true);
                waterTypeRow.setEditing(false, true);
                elevationRow.setEditing(false, true);

                log.setCalcPo2(po2Row.getValue().value);
                // The spinner index becomes a WaterType through WaterType.fromIndex. onCreateView
                // builds the labels in WaterType.values() order.
                log.setCalcWaterType(WaterType.fromIndex(waterTypeRow.getValue().index));

                // Elevation is kept in meters, so a feet entry is converted first; for example,
                // 1000 ft is stored as about 305 m.
                if (AppPreferences.isMetricUnits(getActivity())) {
                    log.setCalcElevation(elevationRow.getValue().value);
                }
                else {
                    log.setCalcElevation(UnitConversions.feetToMeters(elevationRow.getValue().value));
                }

                LogManager.getInstance().updateLog(getActivity(), log);
                refreshLimits();
            }
        };

    /**
     * Reloads the limits rows from the log after leaving editing, so values typed but not saved
     * are replaced.
     */
    private OnClickListener limitsCancelListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                limitsButtons.setVisibility(View.GONE);
                po2Row.setEditing(false, false);
                waterTypeRow.setEditing(false, false);
                elevationRow.setEditing(false, false);
                refreshLimits();
            }
        };

    /**
     * The operator and customer sections share the same edit, save and cancel pattern.
     * refreshValues shows only one of the two, depending on the fill-station preference.
     */
    private OnClickListener operatorEditListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    operatorButtons.setVisibility(View.VISIBLE);
                    operatorRow.setEditing(true, true);
                }
            };

    /**
     * Only the operator row is written back before the log is saved.
     */
    private OnClickListener operatorSaveListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    operatorButtons.setVisibility(View.GONE);
                    operatorRow.setEditing(false, true);

                    log.setOperator(operatorRow.getValueText());
                    LogManager.getInstance().updateLog(getActivity(), log);
                }
            };

    private OnClickListener operatorCancelListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    operatorButtons.setVisibility(View.GONE);
                    operatorRow.setEditing(false, false);
                }
            };

    /**
     * All six customer rows switch into editing together.
     */
    private OnClickListener customerEditListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    customerButtons.setVisibility(View.VISIBLE);
                    customerCertAgencyRow.setEditing(true, true);
                    customerCertNumberRow.setEditing(true, true);
                    customerEmailRow.setEditing(true, true);
                    customerFirstNameRow.setEditing(true, true);
                    customerLastNameRow.setEditing(true, true);
                    customerPhoneRow.setEditing(true, true);
                }
            };

    /**
     * Copies every customer field back into the log as text, then saves the log once.
     */
    private OnClickListener customerSaveListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    customerButtons.setVisibility(View.GONE);
                    customerCertAgencyRow.setEditing(false, true);
                    customerCertNumberRow.setEditing(false, true);
                    customerEmailRow.setEditing(false, true);
                    customerFirstNameRow.setEditing(false, true);
                    customerLastNameRow.setEditing(false, true);
                    customerPhoneRow.setEditing(false, true);

                    log.setCustomerCertAgency(customerCertAgencyRow.getValueText());
                    log.setCustomerCertNumber(customerCertNumberRow.getValueText());
                    log.setCustomerEmail(customerEmailRow.getValueText());
                    log.setCustomerNameFirst(customerFirstNameRow.getValueText());
                    log.setCustomerNameLast(customerLastNameRow.getValueText());
                    log.setCustomerPhone(customerPhoneRow.getValueText());

                    LogManager.getInstance().updateLog(getActivity(), log);
                }
            };

    /**
     * Leaves editing on all six customer rows without writing to the log.
     */
    private OnClickListener customerCancelListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    customerButtons.setVisibility(View.GONE);
                    customerCertAgencyRow.setEditing(false, false);
                    customerCertNumberRow.setEditing(false, false);
                    customerEmailRow.setEditing(false, false);
                    customerFirstNameRow.setEditing(false, false);
                    customerLastNameRow.setEditing(false, false);
                    customerPhoneRow.setEditing(false, false);
                }
            };

    /**
     * A tap on the measurement section runs whatever was registered through setRefreshListener.
     * With no listener registered, the tap does nothing.
     */
    private OnClickListener measurementListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshListener != null) {
                    refreshListener.run();
                }
            }
        };

    /**
     * Starts SignatureEntryActivity. Its result arrives in onActivityResult under request code
     * 516.
     */
    private OnClickListener signatureListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signatureIntent = new Intent(getActivity(), SignatureEntryActivity.class);
                startActivityForResult(signatureIntent, 516);
            }
        };

    /**
     * Asks the system for an image picker limited to image types. The chosen image comes back in
     * onActivityResult under request code 513.
     */
    private OnClickListener galleryListener =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the gallery chooser
                Intent pickFromGalleryIntent = new Intent(Intent.ACTION_PICK);
                pickFromGalleryIntent.setType("image/*");

                startActivityForResult(pickFromGalleryIntent, 513);
            }
        };

    private OnItemClickListener galleryItemListener =
        new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Show the gallery viewer
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, log.getPhotoUris()[position]);
                // The clicked position indexes log.getPhotoUris(), the same array that
                // refreshGallery gave the grid adapter, so each grid cell opens its own URI.
                startActivity(viewIntent);
            }
        };

    /**
     * Builds a MessageFormat from a resource pattern. If the pattern cannot be parsed, it returns
     * null instead of throwing.
     */
    private MessageFormat formatMessage(String format) {
        MessageFormat result = null;
        try {
            result = new MessageFormat(format);
        }
        catch (IllegalArgumentException iae) {
            // Invalid format.  Will fall through with null result.
        }
        return result;
    }

    /**
     * Fills every section from the log. Both setLog and onCreateView call it, and it returns at
     * once until both have run, so the first complete call does the work.
     */
    private void refreshValues() {
        if ((log == null) || (rootView == null)) {
            return;
        }

        titleRow.setValueText(log.getTitle());
        dateRow.setValueDate(log.getDate());
        // With a single gas, the first mix fraction is shown as a percentage; for example, 0.32 is
        // passed to format_airmix as 32.
        if (log.getGasCount() == 1) {
            valueRow.setFormat(formatMessage(getString(R.string.format_airmix)));
            valueRow.setValueFloat(log.getFirstMix() * 100.0f);
        }
        else {
            // For multi-gas logs, the branches below treat a getMixFor result below zero as a gas
            // that is not present.
            final float o2 = log.getMixFor(GasType.Oxygen);
            final float co = log.getMixFor(GasType.CarbonMonoxide);
            if ((o2 >= 0.0f) && (co >= 0.0f)) {
                // Show both the o2 and co levels
                String combo = MessageFormat.format(getString(R.string.format_airmix_combo), o2 * 100.0f, co);
                // When both gases are present, O2 is passed as a percentage and CO unscaled. For
                // example, mixes 0.21 and 5.0 give the arguments 21.0 and 5.0 to
                // format_airmix_combo.
                valueRow.setValueText(combo);
            }
            else if (co >= 0.0f) {
                // Show just the co level
                valueRow.setFormat(formatMessage(getString(R.string.format_airmix_ppm_highres)));
                // With CO but no O2, CO is shown with the high-resolution ppm pattern. The
                // ppm-resolution preference that onCreateView applies to the summary CO row does
                // not affect this choice.
                valueRow.setValueFloat(co);
            }
            else {
                // Just show the first reported gas
                valueRow.setFormat(formatMessage(getString(R.string.format_airmix)));
                valueRow.setValueFloat(log.getFirstMix() * 100.0f);
            }
        }
        // The section refreshes run after the header rows. refreshGallery and refreshSignature
        // also reload the photos and the signature from LogManager into the log.
        refreshSummary();
        refreshLimits();
        refreshGallery();
        refreshSignature();

        // The measurement date row and time row both receive the log's single date value.
        measurementDateRow.setValueDate(log.getDate());
        measurementTimeRow.setValueDate(log.getDate());
        durationRow.setValueInt(log.getDuration());
        sensorRow.setValueText(log.getSensorId());

        operatorRow.setValueText(log.getOperator());
        customerCertAgencyRow.setValueText(log.getCustomerCertAgency());
        customerCertNumberRow.setValueText(log.getCustomerCertNumber());
        customerEmailRow.setValueText(log.getCustomerEmail());
        customerPhoneRow.setValueText(log.getCustomerPhone());
        customerLastNameRow.setValueText(log.getCustomerNameLast());
        customerFirstNameRow.setValueText(log.getCustomerNameFirst());

        // Choose an appropriate icon to display
        final Bitmap thumbnail = LogManager.getInstance().getThumbnail(log, getActivity());
        // A stored thumbnail takes priority. An icon is picked from the sensor type only when
        // there is no thumbnail.
        if (thumbnail == null) {
            // Pick an icon that is appropriate for the device type
            if (StringUtils.isEmpty(log.getSensorType())) {
                // An empty sensor type gets the generic nitroxbuddy icon, the same one the default
                // case gives unknown types.
                genIconButton.setImageResource(R.drawable.ic_computer_nitroxbuddy_128);
            }
            else {
                switch (log.getSensorType()) {
                    case "GalreLin-cootwo":
                        genIconButton.setImageResource(R.drawable.ic_computer_cootwo_128);
                        break;

                    case "GalreLin-GasAnalyzer":
                        // CooTwoCommunicationManager.getInstance() may return null, findDevice may
                        // find no device for the sensor id, and the device may have no
                        // manufacturer data. Each of those paths ends with the cootwo icon.
                        if (CooTwoCommunicationManager.getInstance() != null) {
                            CooTwoDevice cootwo = (CooTwoDevice) CooTwoCommunicationManager.getInstance().findDevice(log.getSensorId());
                            if ((cootwo != null) && (cootwo.manufacturerData != null)) {
                                // The first manufacturer data byte identifies the device model
                                switch (cootwo.manufacturerData.getField(0)) {
                                    // A first field of 3 selects the nitroxbuddy2 icon, 2 selects
                                    // the monox icon, and any other value selects the cootwo icon.
                                    case 3:
                                        genIconButton.setImageResource(R.drawable.ic_computer_nitroxbuddy2_128);
                                        break;

                                    case 2:
                                        genIconButton.setImageResource(R.drawable.ic_computer_monox_128);
                                        break;

                                    default:
                                        genIconButton.setImageResource(R.drawable.ic_computer_cootwo_128);
                                        break;
                                }
                            }
                            else {
                                genIconButton.setImageResource(R.drawable.ic_computer_cootwo_128);
                            }
                        }
                        else {
                            genIconButton.setImageResource(R.drawable.ic_computer_cootwo_128);
                        }
                        break;

                    default:
                        genIconButton.setImageResource(R.drawable.ic_computer_nitroxbuddy_128);
                        break;
                }
            }
        }
        else {
            genIconButton.setImageBitmap(thumbnail);
        }

        // If this is a gas fill station, show the customer section, otherwise the operator section
        if (AppPreferences.isFillStationEnabled(getActivity())) {
            // With the fill-station preference on, the customer section and its title are shown
            // and the operator ones are hidden, and the reverse when it is off. Exactly one of the
            // two is ever visible.
            customerSection.setVisibility(View.VISIBLE);
            customerTitle.setVisibility(View.VISIBLE);

            operatorSection.setVisibility(View.GONE);
            operatorTitle.setVisibility(View.GONE);
        }
        else {
            customerSection.setVisibility(View.GONE);
            customerTitle.setVisibility(View.GONE);

            operatorSection.setVisibility(View.VISIBLE);
            operatorTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the summary rows from the log. It reads log and the bound rows without any null
     * check.
     */
    private void refreshSummary() {
        notesRow.setValueText(log.getNote());

        // O2 counts as present only when its percentage is strictly positive, so a zero or
        // negative mix shows the no-O2 label.
        final boolean isO2Present = ((log.getMixFor(GasType.Oxygen) * 100.0f) > 0.0f);
        if (isO2Present) {
            o2Row.setValueFloat(log.getMixFor(GasType.Oxygen) * 100.0f);
        }
        else {
            o2Row.setValueText(getString(R.string.lbl_no_o2_long));
        }

        // CO, air pressure and air temperature follow one rule: a non-negative mix is shown as a
        // number. Otherwise, cootwo and GasAnalyzer logs show not-applicable text, and other
        // sensor types get a hint.
        if (log.getMixFor(GasType.CarbonMonoxide) >= 0.0f) {
            coRow.setValueFloat(log.getMixFor(GasType.CarbonMonoxide));
        }
        else {
            if ("GalreLin-cootwo".equals(log.getSensorType()) || "GalreLin-GasAnalyzer".equals(log.getSensorType())) {
                coRow.setValueText(getString(R.string.not_applicable));
            }
            else {
                coRow.setHint(R.string.lbl_cootwo_only);
            }
        }
        if (log.getMixFor(GasType.AirPressure) >= 0.0f) {
            airPressRow.setValueFloat(log.getMixFor(GasType.AirPressure));
        }
        else {
            if ("GalreLin-cootwo".equals(log.getSensorType()) || "GalreLin-GasAnalyzer".equals(log.getSensorType())) {
                airPressRow.setValueText(getString(R.string.not_applicable));
            }
            else {
                airPressRow.setHint(R.string.lbl_cootwo_only);
            }
        }
        if (log.getMixFor(GasType.AirTemperature) >= 0.0f) {
            // Air temperature is held in Celsius; when metric units are off, 20 °C is shown as 68
            // °F.
            if (AppPreferences.isMetricUnits(getActivity())) {
                airTempRow.setValueFloat(log.getMixFor(GasType.AirTemperature));
            }
            else {
                airTempRow.setValueFloat(UnitConversions.celsiusToFahrenheit(log.getMixFor(GasType.AirTemperature)));
            }

        }
        else {
            if ("GalreLin-cootwo".equals(log.getSensorType()) || "GalreLin-GasAnalyzer".equals(log.getSensorType())) {
                airTempRow.setValueText(getString(R.string.not_applicable));
            }
            else {
                airTempRow.setHint(R.string.lbl_cootwo_only);
            }
        }

        // Tank type, tank id, cost and pressure belong only to Analysis logs. Other measure types
        // show not-applicable text in all four rows.
        if (log.getMeasureType() == MeasureType.Analysis) {
            costRow.setValueFloat(log.getCost());
            // A log with no tank type shows not-applicable text in place of a display name.
            if (log.getTankType() == null) {
                tankRow.setValueText(getString(R.string.not_applicable));
            } else {
                tankRow.setValueText(log.getTankType().displayName);
            }
            tankIdRow.setValueText(log.getTankId());

            // Stored bar values are converted for display when metric units are off; for example,
            // 200 bar shows as about 2900 psi.
            if (AppPreferences.isMetricUnits(getActivity())) {
                pressureRow.setValueFloat(log.getTankPressure());
            } else {
                pressureRow.setValueFloat(UnitConversions.barToPsi(log.getTankPressure()));
            }
        } else {
            tankRow.setValueText(getString(R.string.not_applicable));
            tankIdRow.setValueText(getString(R.string.not_applicable));
            costRow.setValueText(getString(R.string.not_applicable));
            pressureRow.setValueText(getString(R.string.not_applicable));
        }
    }

    /**
     * Redraws pO2, water type, elevation, MOD and EAD. For non-Analysis logs all five rows show
     * not-applicable text.
     */
    private void refreshLimits() {
        if (log.getMeasureType() == MeasureType.Analysis) {
            // Present the MOD and EAD calculations

            // Only show these for analysis measurements
            final boolean isO2Present = ((log.getMixFor(GasType.Oxygen) * 100.0f) > 0.0f);

            if (log.getCalcWaterType() == null) {
                waterTypeRow.setValueText(getString(R.string.not_applicable));
            } else {
                // Selects the spinner entry by ordinal, which matches the label order that
                // onCreateView builds from WaterType.values().
                waterTypeRow.setValueInt(log.getCalcWaterType().ordinal());
            }
            po2Row.setValueFloat(log.getCalcPo2());

            // Later steps can overwrite earlier ones, so their order decides the final text.
            // Not-applicable comes first for a MOD of zero or less, then a numeric MOD and EAD
            // only when MOD is positive, and last the no-O2 label, which overrides both.
            final float calcMod = log.calcMaxOperatingDepth();

            // No MOD available
            if (calcMod <= 0.0f) {
                // For example, a MOD of 0 keeps the not-applicable text, because the unit branches
                // below write numbers only when MOD is above zero.
                modRow.setValueText(getString(R.string.not_applicable));
                eadRow.setValueText(getString(R.string.not_applicable));
            }
            // If this is metric, do nothing
            if (AppPreferences.isMetricUnits(getActivity())) {
                // Elevation is always written, even when MOD and EAD are not available.
                if (calcMod > 0.0f) {
                    modRow.setValueFloat(calcMod);
                    eadRow.setValueFloat(log.calcEquivalentAir());
                }
                elevationRow.setValueFloat(log.getCalcElevation());
            }
            // Otherwise, convert the units
            else {
                // Converts for display when metric units are off; for example, a 33.5 m MOD shows
                // as about 110 ft, and EAD and elevation are converted the same way.
                if (calcMod > 0.0f) {
                    modRow.setValueFloat(UnitConversions.metersToFeet(calcMod));
                    eadRow.setValueFloat(UnitConversions.metersToFeet(log.calcEquivalentAir()));
                }
                elevationRow.setValueFloat(UnitConversions.metersToFeet(log.getCalcElevation()));
            }

            // Without O2, this replaces whatever MOD and EAD text was set above.
            if (!isO2Present) {
                modRow.setValueText(getString(R.string.lbl_no_o2_long));
                eadRow.setValueText(getString(R.string.lbl_no_o2_long));
            }
        }
        else {
            modRow.setValueText(getString(R.string.not_applicable));
            eadRow.setValueText(getString(R.string.not_applicable));
            elevationRow.setValueText(getString(R.string.not_applicable));
            po2Row.setValueText(getString(R.string.not_applicable));
            waterTypeRow.setValueText(getString(R.string.not_applicable));
        }
    }

    /**
     * Reloads the signature from LogManager, stores it on the log and draws it, so the view shows
     * what LogManager returns.
     */
    private void refreshSignature() {
        log.setSignature(LogManager.getInstance().getSignature(log, getActivity()));
        signatureView.setSignature(log.getSignature());
    }

    private void refreshGallery() {
        // Ensure the gallery shows the latest
        log.setPhotos(LogManager.getInstance().getGalleryUris(log, getActivity()));
        // A new adapter is built on each refresh from the reloaded photo URIs.
        gridGallery.setAdapter(new PhotoGridAdapter(getActivity(), log.getPhotoUris()));

        // The grid's height is set by hand below. The grid is measured with a width bound and a
        // very large height bound, and its layout height is set to the result, so the grid is as
        // tall as all its rows.
        int widthSpec;
        // Before the first layout pass the gallery section has a measured width of 0, so the
        // display size serves as the width bound instead.
        if (rootView.findViewById(R.id.section_gallery).getMeasuredWidth() > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(rootView.findViewById(R.id.section_gallery).getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        }
        else {
            // When the display rotation is 90 or 270 degrees, the display height is used as the
            // width bound. Other rotations use the display width.
            switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    widthSpec = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getHeight(), View.MeasureSpec.AT_MOST);
                    break;

                default:
                    widthSpec = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST);
                    break;
            }
        }
        final ViewGroup.LayoutParams params = gridGallery.getLayoutParams();
        // MeasureSpec keeps its mode in the top two bits. The size is therefore shifted right by
        // two so it fits the remaining bits while staying effectively unbounded.
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        gridGallery.measure(widthSpec, heightSpec);
        // The height is written to the grid's existing LayoutParams object, so it applies from the
        // grid's next layout pass.
        params.height = gridGallery.getMeasuredHeight();
    }

    /**
     * Sets the log to show and fills the views at once if onCreateView has already run. Otherwise
     * the refreshValues call at the end of onCreateView fills them.
     */
    public void setLog(NitroxBuddyLog log) {
        this.log = log;
        refreshValues();
    }

    /**
     * Replaces any earlier listener. Passing null makes the measurement tap do nothing.
     */
    public void setRefreshListener(Runnable listener) {
        refreshListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Gallery pick result: the picked URI is added to the log and the whole photo list is
            // saved through LogManager. The grid is then rebuilt from LogManager's stored list.
            case 513:
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    log.addPhoto(uri);
                    LogManager.getInstance().saveGallery(log, new ArrayList<>(log.getPhotos()), getActivity());
                    refreshGallery();
                }
                break;

            // Signature result: the returned Signature is put on the log, saved through LogManager
            // and then redrawn from it.
            case 516:
                if (resultCode == Activity.RESULT_OK) {
                    // The Signature is read from the intent extra under this exact key;
                    // getParcelableExtra returns null when no extra has that key.
                    Signature signature = data.getParcelableExtra("com.galrelin.common.widges.EXTRA_SIGNATURE");
                    log.setSignature(signature);
                    LogManager.getInstance().saveSignature(log, signature, getActivity());
                    refreshSignature();
                }
            // Case 516 has no break, so after its own handling the result also reaches the
            // superclass here.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Inflates the layout, binds every row and panel, sets row formats and spinner items, and
     * wires the listeners. It then applies the unit formats and finally fills the rows through
     * refreshValues.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_log_info, container, false);

        // Connect to the text members and listener for the Entry Info group
        titleRow =  (ValueRow) rootView.findViewById(R.id.row_gen_title);
        dateRow =  (ValueRow) rootView.findViewById(R.id.row_gen_date);
        valueRow = (ValueRow) rootView.findViewById(R.id.row_gen_value);

        tankRow = (SpinnerValueRow) rootView.findViewById(R.id.row_sum_tank);
        pressureRow = (ValueRow) rootView.findViewById(R.id.row_sum_pressure);
        tankIdRow = (ValueRow) rootView.findViewById(R.id.row_sum_tank_id);
        o2Row = (ValueRow) rootView.findViewById(R.id.row_sum_value);
        coRow = (ValueRow) rootView.findViewById(R.id.row_sum_co);
        airPressRow = (ValueRow) rootView.findViewById(R.id.row_sum_airpress);
        airTempRow = (ValueRow) rootView.findViewById(R.id.row_sum_airtemp);
        costRow = (ValueRow) rootView.findViewById(R.id.row_sum_cost);
        notesRow = (ValueRow) rootView.findViewById(R.id.row_sum_notes);

        po2Row = (ValueRow) rootView.findViewById(R.id.row_limits_po2);
        waterTypeRow = (SpinnerValueRow) rootView.findViewById(R.id.row_limits_watertype);
        elevationRow = (ValueRow) rootView.findViewById(R.id.row_limits_elevation);

        modRow = (ValueRow) rootView.findViewById(R.id.row_limits_mod);
        eadRow = (ValueRow) rootView.findViewById(R.id.row_limits_ead);

        measurementDateRow = (ValueRow) rootView.findViewById(R.id.row_measurement_date);
        measurementTimeRow = (ValueRow) rootView.findViewById(R.id.row_measurement_time);
        durationRow = (ValueRow) rootView.findViewById(R.id.row_measurement_duration);
        sensorRow = (ValueRow) rootView.findViewById(R.id.row_measurement_sensor);

        operatorRow = (ValueRow) rootView.findViewById(R.id.row_operator);
        customerCertAgencyRow = (ValueRow) rootView.findViewById(R.id.row_customer_cert_agency);
        customerCertNumberRow = (ValueRow) rootView.findViewById(R.id.row_customer_cert_number);
        customerFirstNameRow = (ValueRow) rootView.findViewById(R.id.row_customer_name_first);
        customerLastNameRow = (ValueRow) rootView.findViewById(R.id.row_customer_name_last);
        customerEmailRow = (ValueRow) rootView.findViewById(R.id.row_customer_email);
        customerPhoneRow = (ValueRow) rootView.findViewById(R.id.row_customer_phone);

        operatorSection = rootView.findViewById(R.id.section_operator);
        customerSection = rootView.findViewById(R.id.section_customer);
        operatorTitle = rootView.findViewById(R.id.lbl_operator_title);
        customerTitle = rootView.findViewById(R.id.lbl_customer_title);

        // Each section's layout holds its own layout_savecancel panel. Scoping the lookup to the
        // section picks that section's panel, and its ok and cancel buttons are later found inside
        // it too.
        generalButtons = rootView.findViewById(R.id.section_general).findViewById(R.id.layout_savecancel);
        summaryButtons = rootView.findViewById(R.id.section_summary).findViewById(R.id.layout_savecancel);
        limitsButtons = rootView.findViewById(R.id.section_limits).findViewById(R.id.layout_savecancel);
        operatorButtons = rootView.findViewById(R.id.section_operator).findViewById(R.id.layout_savecancel);
        customerButtons = rootView.findViewById(R.id.section_customer).findViewById(R.id.layout_savecancel);

        genIconButton = (ImageButton) rootView.findViewById(R.id.btn_gen_icon);

        // All panels start hidden. A section's edit listener shows its panel, and save or cancel
        // hides it again.
        generalButtons.setVisibility(View.GONE);
        summaryButtons.setVisibility(View.GONE);
        limitsButtons.setVisibility(View.GONE);
        operatorButtons.setVisibility(View.GONE);
        customerButtons.setVisibility(View.GONE);

        // Set the default formats; unit-dependent ones are set again below
        o2Row.setFormat(formatMessage(getString(R.string.format_airmix)));
        airPressRow.setFormat(formatMessage(getString(R.string.format_pressure_mbars)));
        airTempRow.setFormat(formatMessage(getString(R.string.format_temp_cels)));
        costRow.setFormat(formatMessage(getString(R.string.format_cost)));
        po2Row.setFormat(formatMessage(getString(R.string.format_partial_pressure)));
        durationRow.setFormat(formatMessage(getString(R.string.format_duration)));
        pressureRow.setFormat(formatMessage(getString(R.string.format_pressure_bars)));
        elevationRow.setFormat(formatMessage(getString(R.string.format_depth_meters)));
        modRow.setFormat(formatMessage(getString(R.string.format_depth_meters)));
        eadRow.setFormat(formatMessage(getString(R.string.format_depth_meters)));

        // The CO row pattern follows the ppm-resolution preference and is chosen once, when the
        // view is created.
        if (AppPreferences.isCooTwoPpmResolution(getActivity())) {
            coRow.setFormat(formatMessage(getString(R.string.format_airmix_ppm_highres)));
        }
        else {
            coRow.setFormat(formatMessage(getString(R.string.format_airmix_ppm_lowres)));
        }

        // Connect the spinners to their data sets
        final WaterType[] waterTypes = WaterType.values();
        // Labels follow WaterType.values() order, so a spinner index equals the ordinal that
        // refreshLimits selects and the value that limitsSaveListener passes to
        // WaterType.fromIndex.
        final String[] waterTypeLabels = new String[waterTypes.length];
        for (int iIndex = 0; iIndex < waterTypes.length; iIndex += 1) {
            waterTypeLabels[iIndex] = waterTypes[iIndex].toString();
        }
        waterTypeRow.setItems(waterTypeLabels);

        // Tank labels follow TankType.getAll() order. summarySaveListener relies on this when it
        // indexes that array with the spinner position.
        final TankType[] tankTypes = TankType.getAll();
        final String[] tankTypeLabels = new String[tankTypes.length];
        for (int iIndex = 0; iIndex < tankTypes.length; iIndex += 1) {
            tankTypeLabels[iIndex] = tankTypes[iIndex].displayName;
        }
        tankRow.setItems(tankTypeLabels);


        // The organisation list is given to the agency row only when the layout declares it as a
        // SpinnerValueRow; otherwise the row gets no item list.
        if (customerCertAgencyRow instanceof SpinnerValueRow) {
            ((SpinnerValueRow)customerCertAgencyRow).setItems(getResources().getStringArray(R.array.log_nitrox_orgs));
        }
        // Connect the edit, save and cancel listeners for each section
        rootView.findViewById(R.id.section_general).setOnClickListener(generalEditListener);
        generalButtons.findViewById(R.id.btn_ok).setOnClickListener(generalSaveListener);
        generalButtons.findViewById(R.id.btn_cancel).setOnClickListener(generalCancelListener);

        rootView.findViewById(R.id.section_summary).setOnClickListener(summaryEditListener);
        summaryButtons.findViewById(R.id.btn_ok).setOnClickListener(summarySaveListener);
        summaryButtons.findViewById(R.id.btn_cancel).setOnClickListener(summaryCancelListener);

        rootView.findViewById(R.id.section_limits).setOnClickListener(limitsEditListener);
        limitsButtons.findViewById(R.id.btn_ok).setOnClickListener(limitsSaveListener);
        limitsButtons.findViewById(R.id.btn_cancel).setOnClickListener(limitsCancelListener);

        rootView.findViewById(R.id.section_operator).setOnClickListener(operatorEditListener);
        operatorButtons.findViewById(R.id.btn_ok).setOnClickListener(operatorSaveListener);
        operatorButtons.findViewById(R.id.btn_cancel).setOnClickListener(operatorCancelListener);

        rootView.findViewById(R.id.section_customer).setOnClickListener(customerEditListener);
        customerButtons.findViewById(R.id.btn_ok).setOnClickListener(customerSaveListener);
        customerButtons.findViewById(R.id.btn_cancel).setOnClickListener(customerCancelListener);

        // Connect to the measurement group
        rootView.findViewById(R.id.section_measurement).setOnClickListener(measurementListener);

        // Modify to the indicated units.
        if (AppPreferences.isMetricUnits(getActivity())) {
            // The metric branch repeats the defaults set above. The imperial branch swaps in the
            // psi, feet and Fahrenheit patterns.
            pressureRow.setFormat(formatMessage(getString(R.string.format_pressure_bars)));
            elevationRow.setFormat(formatMessage(getString(R.string.format_depth_meters)));
            modRow.setFormat(formatMessage(getString(R.string.format_depth_meters)));
            eadRow.setFormat(formatMessage(getString(R.string.format_depth_meters)));
            airTempRow.setFormat(formatMessage(getString(R.string.format_temp_cels)));
        }
        else {
            pressureRow.setFormat(formatMessage(getString(R.string.format_pressure_psi)));
            // Entry caps for imperial units are 3500 on the psi pressure row and 5000 on the feet
            // elevation row; the metric branch sets no cap.
            pressureRow.setMaximum(3500);
            elevationRow.setFormat(formatMessage(getString(R.string.format_depth_feet)));
            elevationRow.setMaximum(5000);
            modRow.setFormat(formatMessage(getString(R.string.format_depth_feet)));
            eadRow.setFormat(formatMessage(getString(R.string.format_depth_feet)));
            airTempRow.setFormat(formatMessage(getString(R.string.format_temp_faren)));
        }

        galleryButton = (Button) rootView.findViewById(R.id.button_gallery);
        signatureButton = (Button) rootView.findViewById(R.id.button_signature);

        galleryButton.setOnClickListener(galleryListener);
        signatureButton.setOnClickListener(signatureListener);

        // Connect to the gallery display
        gridGallery = (GridView) rootView.findViewById(R.id.grid_gallery);
        // A tap on a grid cell opens that photo with ACTION_VIEW through galleryItemListener.
        gridGallery.setOnItemClickListener(galleryItemListener);
        // Registers the grid so that a long press on it can open a context menu.
        registerForContextMenu(gridGallery);

        // Connect to the signature display
        signatureView = (SignatureView) rootView.findViewById(R.id.sign_signature);
        signatureView.setSignatureStrokeBaseline(5.0f);

        // Fills the views now in case setLog ran before the view existed. When log is still null
        // this returns at once, and setLog fills the rows later.
        refreshValues();

        return rootView;
    }
}
