/*
 * Holds the fixed locale used to format prices as currency.
 */
package uk.co.pelreren.test;

import java.util.Locale;

public final class Constants {
	
	private Constants() {}
	
	public static final Locale LOCALE = new Locale("fr", "CH");
}
