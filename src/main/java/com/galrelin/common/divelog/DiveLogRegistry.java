package com.galrelin.common.divelog;

import com.galrelin.common.storage.logbook.DiveLogStore;
import com.galrelin.common.divelog.tags.DiveLogTag;

/**
 * Holds the currently active dive log store and tag.
 */
public class DiveLogRegistry  {
	
	public static DiveLogStore store;  
	
	public static DiveLogTag tag; 
}
