/*
 * Certification levels; toString shows Full as "Advanced", other constants by name.
 */
package com.galrelin.common.licensing;

public enum Certification {
	None,
	Expired,
	Basic,
	Full,
	Nitrox,
	Tech;

	@Override
	public String toString() {
		if (this.equals(Certification.Full))
			return "Advanced";
		else 
			return super.toString();
	}
}
