/*
 * Wraps one activity that accepts an image/png share as an export option, and sends a log straight
 * to that activity. buildOption turns the resolved activity into an ExportOption with its label
 * and icon. attachContext must run before shareLog, because shareLog uses the stored context for
 * strings, the saved image and startActivity. The details flag starts true and is reset from a
 * preference only when the context is an Activity.
 */
package com.galrelin.nitroxbuddy.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.galrelin.common.divelog.PreferenceChecker;
import com.galrelin.common.divelog.callbacks.DiveLogCallback;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

public class IntentShareAction implements ShareAction
{
	protected Context context;
	/**
	 * The resolved target; its package and activity name make the share intent explicit, so it
	 * goes to this one activity.
	 */
	private ResolveInfo resolveInfo;
	/**
	 * Passed to the share-text builder; stays true unless attachContext reads the preference.
	 */
	private boolean includeDetails;


	public IntentShareAction(ResolveInfo resolveInfo)
	{
		this.resolveInfo = resolveInfo;
		this.includeDetails = true;
	}

	public ExportOption buildOption(PackageManager packageManager)
	{
		String name = resolveInfo.loadLabel(packageManager).toString();
		Drawable icon = resolveInfo.loadIcon(packageManager);
		return new ExportOption(this, name, icon);
	}

	@Override
	public void attachContext(Context context)
	{
		this.context = context;
		try
		{
			// A context that is not an Activity throws ClassCastException here, which is caught,
			// so includeDetails keeps its previous value.
			Activity activity = (Activity) this.context;
			Intent intent = activity.getIntent();
			setIncludeDetails(PreferenceChecker.isEnabled(this.context, intent, "com.galrelin.common.divelog.activities.PrefMetric"));
		}
		catch (ClassCastException ex)
		{

		}
	}

	@Override
	public void setListener(DiveLogCallback listener)
	{
	}

	@Override
	public void shareLog(NitroxBuddyLog log)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The image is attached only when saving returned a Uri; otherwise the intent carries text
		// alone.
		Uri imageUri = ShareHelper.saveProfileImage(log, context);
		if (imageUri != null) shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		// Targets whose activity class name contains this substring get only the short description
		// and no subject; all others get a subject line and the fuller text.
		if (resolveInfo.activityInfo.name.contains("twitter"))
		{
			shareIntent.putExtra(Intent.EXTRA_TEXT, ShareHelper.describeLog(log));
		}
		else
		{
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.context.getString(R.string.header_log_measurement) + ": " + log.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, ShareHelper.buildShareText(log, this.includeDetails, this.context));
		}
		this.context.startActivity(shareIntent);
	}

	public void setIncludeDetails(boolean includeDetails)
	{
		this.includeDetails = includeDetails;
	}
}
