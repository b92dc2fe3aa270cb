/*
 * Formats the current time as yyyyMMddHHmmss in the device's default locale and time zone.
 */
package fi.dalrenor.casio.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
	
	public static String getLocalTimeStamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
	}

}
