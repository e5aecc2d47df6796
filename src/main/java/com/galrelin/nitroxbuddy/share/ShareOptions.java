/*
 * Keeps one process-wide list of export options: a CSV export entry, then every activity that
 * accepts an image/png share. Entries whose label matches the checked text go to the front, and
 * getOptions returns the list as an array in that order.
 */
package com.galrelin.nitroxbuddy.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.galrelin.common.util.ActivityHelper;
import com.galrelin.nitroxbuddy.R;

import java.util.ArrayList;
import java.util.List;

public class ShareOptions
{
	// Singleton Design Pattern
	private static ShareOptions instance = null;

	private ArrayList<ExportOption> options = new ArrayList<ExportOption>();

	private ShareOptions()
	{
	}

	public static ShareOptions getInstance()
	{
		// Created on first use and reused afterwards, so options added stay for the life of the
		// process.
		if (instance == null)
			instance = new ShareOptions();
		return instance;
	}

	public void loadOptions(Context context)
	{
		CsvExporter exporter = new CsvExporter();
		this.addOption(new ExportOption(exporter, R.string.action_export_csv, R.drawable.ic_action_export_csv_light));

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		List<ResolveInfo> activities = ActivityHelper.queryActivities(context, share);
		for (ResolveInfo info : activities)
		{
			addOption(new IntentShareAction(info).buildOption(context.getPackageManager()));
		}
	}

	public void addOption(ExportOption option)
	{
		// Gmail is listed first
		if (option.label != null && option.label.toUpperCase().contains("GMAIL"))
			options.add(0, option);
		else
			options.add(option);
	}

	public ExportOption[] getOptions()
	{
		ExportOption[] result = new ExportOption[options.size()];
		result = options.toArray(result);
		return result;
	}
}
