/*
 * Holds field and value filter pairs, kept in the order added with duplicates allowed, plus a sort
 * field and order that default to Date, Descending.
 */
package com.galrelin.nitroxbuddy.log;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LogQuery {

	public static enum FilterField {
		DateStart,
		DateEnd,
		LogType,
		CustomerName,
		OperatorName,
	}
	
	public static enum SortField {
		Title,
		Date,
		Customer,
		Operator,
	}
	
	public static enum SortOrder {
		Ascending,
		Descending,
	}
	
	private List<Pair<FilterField, String>> filters = new ArrayList<Pair<FilterField, String>>();
	
	public SortField sortField = SortField.Date;
	public SortOrder sortOrder = SortOrder.Descending;
	
	@SuppressWarnings("unchecked")
	public void addFilter(FilterField field, String value) {
		// The Pair is built raw, hence the unchecked suppression.
		filters.add(new Pair(field, value));
	}
	
	public Pair<FilterField, String>[] getFilters() {
		Pair<FilterField, String>[] result = null; 
		
		// Returns null, not an empty array, when no filter was added, so callers must check for
		// null.
		if (filters.size() == 0) { return result; }
		
		result = new Pair[filters.size()];
		filters.toArray(result);
		
		return result;
	}
}
