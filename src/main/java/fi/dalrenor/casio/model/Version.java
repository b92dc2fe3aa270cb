/*
 * Known API versions; Table's constructor rejects UNKNOWN with IllegalStateException.
 */
package fi.dalrenor.casio.model;

public class Version {
	
	public enum VERSION {
		V470, UNKNOWN
	}
}
