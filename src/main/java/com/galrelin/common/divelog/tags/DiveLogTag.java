/*
 * Marker interface with no methods, used only as a type.
 */
package com.galrelin.common.divelog.tags;

public interface DiveLogTag {
	
}
