/*
 * Builds explicit intents for the component jp.casio.vx.CasioIntent.CasioIntent, with a "command"
 * extra asking it to show or hide the system bar. Both methods build a new intent on each call,
 * and the caller still has to deliver it.
 */
package fi.dalrenor.casio.extendedapi;

import android.content.Intent;

public class SystemBar {

	private static final String PACKAGE = "jp.casio.vx.CasioIntent";
	private static final String CLASS = "jp.casio.vx.CasioIntent.CasioIntent";
	
	private static final String EXTRA_COMMAND = "command";
	private static final String EXTRA_HIDE = "CASIO_HIDE_SYSTEMBAR";
	private static final String EXTRA_SHOW = "CASIO_SHOW_SYSTEMBAR";
	
	public static Intent getShowSystemBarIntent() {
		Intent intent = new Intent();
		
		intent.setClassName(PACKAGE, CLASS);
		intent.putExtra(EXTRA_COMMAND, EXTRA_SHOW);
		
		return intent;
	}
	
	public static Intent getHideSystemBarIntent() {
		Intent intent = new Intent();
		
		intent.setClassName(PACKAGE, CLASS);
		intent.putExtra(EXTRA_COMMAND, EXTRA_HIDE);
		
		return intent;
	}
}
