package uk.co.pelreren.test;

/**
 * Stored as its name string in CommsLog.status, so renaming a constant breaks matching against
 * existing rows.
 */
public enum CommsStatus {
	
	/**
	 * when you get an offer.
	 */
	OFFERED, 
	
	/**
	 * when you buy using the offer.
	 */
	BOUGHT, 
	
	/**
	 * when the offer has been cancelled in the partner system.
	 */
	CANCELLED,
	
	/**
	 * you must fix this by hand in the partner system.
	 */
	MANUAL;

}
