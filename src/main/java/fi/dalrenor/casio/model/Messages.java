/*
 * Shared message text; Table's constructor throws UNKNOWN_VERSION when given
 * Version.VERSION.UNKNOWN.
 */
package fi.dalrenor.casio.model;

public class Messages {
	public static final String UNKNOWN_VERSION = "Unknown version";
}
