/*
 * Holds one share action together with how to show it, either as resource ids or as a ready label
 * and drawable. passesFilter accepts every log when no filter is set and otherwise defers to the
 * filter.
 */
package com.galrelin.nitroxbuddy.share;

import android.graphics.drawable.Drawable;

import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

/**
 * One export choice: an action with either title and icon resource ids or a label and icon.
 */
public class ExportOption {
	
	public interface LogFilter {
		boolean accept(NitroxBuddyLog log);
	}

	public ShareAction action;
	
	public int titleRes;
	public int iconRes;
	
	public String label;
	public Drawable icon;
	
	private LogFilter filter;
	
	/**
	 * label and icon are left null, so the resource ids are what describe this option.
	 */
	public ExportOption(ShareAction action, int titleRes, int iconRes) {
		this.action = action;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
		this.label = null;
		this.icon = null;
		this.filter = null;
	}
	
	/**
	 * Both resource ids are set to 0, so the label and drawable are what describe this option.
	 */
	public ExportOption(ShareAction action, String label, Drawable icon) {
		this.action = action;
		this.titleRes = 0;
		this.iconRes = 0;
		this.label = label;
		this.icon = icon;
		this.filter = null;
	}
	
	public boolean passesFilter(NitroxBuddyLog log) {
		if (filter == null) return true;
		return filter.accept(log);
	}
	
}
