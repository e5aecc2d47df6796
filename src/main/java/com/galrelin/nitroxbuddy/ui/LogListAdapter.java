/*
 * Renders each log as a list row with title, date, a reading line, a maximum operating depth line
 * and an icon. The adapter copies the given logs into its own list and getView reads from that
 * copy; clear empties both the copy and the base adapter's list. Rows are recycled through a
 * ViewHolder kept in the view tag. The context must be an Activity, since rows are inflated with
 * its layout inflater.
 */
package com.galrelin.nitroxbuddy.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoDevice;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.util.Clock;
import com.galrelin.common.math.UnitConversions;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LogListAdapter extends ArrayAdapter<NitroxBuddyLog>
{
	private List<NitroxBuddyLog> logs = null;
	private int itemLayout = 0;
	private Context context;

	private class ViewHolder
	{
		public TextView nameLabel;
		public TextView dateLabel;
		public TextView readingLabel;
		public TextView extraLabel;
		public ImageView iconView;
	}

	public LogListAdapter(Context context, int textViewResourceId, List<NitroxBuddyLog> logs)
	{
		super(context, textViewResourceId, logs);

		// getView reads this copy, so later changes to the caller's list do not change what rows
		// show.
		this.logs = new ArrayList<NitroxBuddyLog>();
		for (NitroxBuddyLog log : logs)
			this.logs.add(log);

		this.itemLayout = textViewResourceId;
		this.context = context;
	}

	@Override
	public void clear()
	{
		logs.clear();
		super.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder = null;

		// A recycled view with no holder in its tag is treated like no view and inflated again.
		if (v != null && v.getTag() != null)
		{
			holder = (ViewHolder) v.getTag();
		}
		else
		{
			LayoutInflater layoutInflater = ((Activity) this.context).getLayoutInflater();
			v = layoutInflater.inflate(this.itemLayout, parent, false);

			holder = new ViewHolder();
			holder.nameLabel = (TextView) v.findViewById(R.id.lbl_name);
			holder.dateLabel = (TextView) v.findViewById(R.id.lbl_date);
			holder.readingLabel = (TextView) v.findViewById(R.id.lbl_reading);
			holder.extraLabel = (TextView) v.findViewById(R.id.lbl_log_extra);
			holder.iconView = (ImageView) v.findViewById(R.id.img_icon);
			v.setTag(holder);
		}

		NitroxBuddyLog log = logs.get(position);
		if (log != null)
		{
			// A date-only format in the default locale, adjusted by Clock and built anew for each
			// row.
			SimpleDateFormat format = Clock.adjustFormat((SimpleDateFormat) SimpleDateFormat.getDateInstance());

			holder.nameLabel.setText(log.getTitle());
			holder.dateLabel.setText(format.format(log.getDate().getTime()));
			// Calibration rows show the x values of the first two calibration points as
			// percentages, e.g. 0.209 and 0.995 give "20.9% / 99.5%"; with fewer than two points
			// they show the first mix.
			if (log.getMeasureType() == NitroxBuddyLog.MeasureType.Calibration)
			{
				PointF[] points = log.getCalibrationPoints();
				if (points != null && points.length > 1)
				{
					holder.readingLabel.setText(String.format("%s: %.1f%% / %.1f%%", log.getMeasureType().toString(),
							points[0].x * 100, points[1].x * 100));
				}
				else
				{
					holder.readingLabel.setText(String.format("%s: %.1f%%", log.getMeasureType().toString(), log.getFirstMix() * 100));
				}
			}
			else if (log.getGasCount() == 1)
			{
				holder.readingLabel.setText(String.format("%s: %.1f%%", log.getMeasureType().toString(), log.getFirstMix() * 100));
			}
			else
			{
				// Multi-gas rows join the readings: oxygen as a percentage followed by a space,
				// carbon monoxide as whole ppm, millivolts to two decimals; any other gas type
				// adds nothing.
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("%s: ", log.getMeasureType().toString()));

				for (int i = 0; i < log.getGasCount(); i++)
				{
					boolean showDelimeter = false;
					switch(log.getGasType(i))
					{
						case Oxygen: sb.append(String.format("%.1f%% ", log.getMixAt(i) * 100));
							showDelimeter = true;
							break;
						case CarbonMonoxide: sb.append(String.format("%.0fppm", log.getMixAt(i))); showDelimeter = true; break;
						case Millivolts: sb.append(String.format("%.2fmV", log.getMixAt(i))); showDelimeter = true; break;
					}

					GasReading.GasType nextType = log.getGasType(i + 1);

					// A separator follows only a printed value that is not the last reading, and
					// only when the next reading is also a printed type, e.g. CO 3 then oxygen
					// 0.32 gives "3ppm / 32.0% ".
					if (showDelimeter && i < log.getGasCount() - 1 &&
						(nextType == GasReading.GasType.Oxygen ||
							nextType == GasReading.GasType.Millivolts ||
							nextType == GasReading.GasType.CarbonMonoxide))
						sb.append(" / ");
				}

				holder.readingLabel.setText(sb.toString());
			}

			// Zero or below means no depth limit applies, so the not-applicable text is shown;
			// positive values show in whole metres, or converted to feet when the metric
			// preference is off.
			float mod = log.calcMaxOperatingDepth();
			if (mod > 0)
			{
				if (AppPreferences.isMetricUnits(this.context))
					holder.extraLabel.setText(String.format("%s: %.0f m", context.getString(R.string.header_log_limits_mod),
							mod));
				else
					holder.extraLabel.setText(String.format("%s: %.0f ft", context.getString(R.string.header_log_limits_mod),
							UnitConversions.metersToFeet(mod)));
			}
			else
			{
				holder.extraLabel.setText(R.string.not_applicable);
			}

			// A saved thumbnail takes precedence over every sensor-type icon.
			Bitmap thumbnail = LogManager.getInstance().getThumbnail(log, this.context);
			if (thumbnail != null)
			{
				holder.iconView.setImageBitmap(thumbnail);
			}
			else
			{
				// An empty sensor type gets the default app icon, as does any unlisted type in the
				// switch below.
				if (StringUtils.isEmpty(log.getSensorType()))
				{
					holder.iconView.setImageResource(R.drawable.ic_computer_nitroxbuddy_128);
				}
				else
				{
					switch (log.getSensorType())
					{
						case "GalreLin-cootwo":
							holder.iconView.setImageResource(R.drawable.ic_computer_cootwo_128);
							break;
						case "GalreLin-GasAnalyzer":
							// This type's icon comes from the known device's manufacturer data.
							// Field values 2 and 3 select their own icons; any other value, or a
							// missing manager, device or data, falls back to the cootwo icon.
							if (CooTwoCommunicationManager.getInstance() != null)
							{
								CooTwoDevice cooTwoDevice = (CooTwoDevice) CooTwoCommunicationManager.getInstance().findDevice(log.getSensorId());
								if (cooTwoDevice != null && cooTwoDevice.manufacturerData != null)
								{
									// device type code from the manufacturer data
									switch (cooTwoDevice.manufacturerData.getField(0))
									{
										case 2:
											holder.iconView.setImageResource(R.drawable.ic_computer_monox_128);
											break;
										case 3:
											holder.iconView.setImageResource(R.drawable.ic_computer_nitroxbuddy2_128);
											break;
										default:
											holder.iconView.setImageResource(R.drawable.ic_computer_cootwo_128);
									}
								}
								else
								{
									holder.iconView.setImageResource(R.drawable.ic_computer_cootwo_128);
								}
							}
							else
							{
								holder.iconView.setImageResource(R.drawable.ic_computer_cootwo_128);
							}
							break;
						default:
							holder.iconView.setImageResource(R.drawable.ic_computer_nitroxbuddy_128);
					}
				}
			}
		}

		return v;
	}
}
