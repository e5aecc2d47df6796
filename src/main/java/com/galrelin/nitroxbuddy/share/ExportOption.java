package com.galrelin.nitroxbuddy.share;

import android.graphics.drawable.Drawable;

import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

/**
 * One export choice: an action with either a log-count range or a label and icon.
 */
public class ExportOption {
	
	public interface LogFilter {
		boolean accept(NitroxBuddyLog log);
	}

	public ShareAction category;
	
	public int minValue;
	public int maxValue;
	
	public String label;
	public Drawable icon;
	
	private LogFilter filter;
	
	public ExportOption(ShareAction category, int minLogs, int maxLogs) {
		this.category = category;
		this.minValue = minLogs;
		this.maxValue = maxLogs;
		this.label = null;
		this.icon = null;
		this.filter = null;
	}
	
	public ExportOption(ShareAction category, String label, Drawable icon) {
		this.category = category;
		this.minValue = 0;
		this.maxValue = 0;
		this.label = label;
		this.icon = icon;
		this.filter = null;
	}
	
	/**
	 * With no filter set, every log passes.
	 */
	public boolean passesFilter(NitroxBuddyLog log) {
		if (filter == null) return true;
		return filter.accept(log);
	}
	
}
