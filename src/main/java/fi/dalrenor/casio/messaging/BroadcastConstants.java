/*
 * Names the broadcast actions and extra keys used for register event messages. It also builds an
 * IntentFilter that covers the event actions and an intent for a restart request. filterAll builds
 * a new filter on each call, so a receiver can register with its result directly.
 */
package fi.dalrenor.casio.messaging;

import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastConstants {

	/**
	 * Action strings must match the sender's spelling exactly, including case:
	 * OPEN_OPERATION_ACTION uses "Reginfo" while RECEIPT_ISSUED_ACTION uses "RegInfo".
	 */
	public static final String OPEN_OPERATION_ACTION = "ReginfoOpen";
	public static final String RECEIPT_ISSUED_ACTION = "RegInfoIssuedReceipt";
	public static final String NONSALE_OPERATION_ACTION = "RegInfoNonSale";
	public static final String CANCEL_OPERATION_ACTION = "ReginfoCanceled";
	public static final String DRAWER_OPEN_ACTION = "DrawerOpen";
	public static final String FINALIZE_COMPLETED_ACTION = "ReginfoFinalized";
	public static final String TRANSACTION_VOID_ACTION = "ReginfoREGMinus";
	public static final String HOLD_ACTION = "ReginfoHold";
	public static final String COMPLETED_Z_ACTION = "ReginfoZ";
	public static final String RC_ACTION = "INDRAWER.RC";
	public static final String PD_ACTION = "INDRAWER.PD";
	public static final String DATABASE_BACKUP_ACTION = "DATA_MANAGEMENT.Backup";
	public static final String DATABASE_RELOAD_ACTION = "DATA_MANAGEMENT.Reload";
	public static final String DATABASE_BACKUP_ALL_ACTION = "DATA_MANAGEMENT.AllBackup";
	public static final String DATABASE_RELOAD_ALL_ACTION = "DATA_MANAGEMENT.AllReload";
	public static final String CLERK_SIGNON_ACTION = "CLERK.Signon";
	public static final String CLERK_SIGNOFF_ACTION = "CLERK.Signoff";
	public static final String INIT_ACTION = "DATA_MANAGEMENT.INIT";
	public static final String INIT2_ACTION = "DATA_MANAGEMENT.INIT2";
	public static final String PRINT_EJ_ACTION = "EJ.Print";
	public static final String SECURITY_OUTPUT = "LineDisplay.security";
	public static final String SECURITY_RESTART = "LineDisplay.restart";
	
	/**
	 * SCRIPT_EXECUTED_ACTION is added to filterAll, but REQUEST_RESTART_ACTION is not; it only
	 * goes out through getRestartBroadcastIntent.
	 */
	public static final String SCRIPT_EXECUTED_ACTION = "DATA_MANAGEMENT.scriptExecution";
	public static final String REQUEST_RESTART_ACTION = "standardregister841.request.Restart";
	
	// param names
	public static final String PARAM_BIZDATE = "BIZDATE";
	/**
	 * Extra keys for intents. PARAM_CREATEDATETIME has the same text as
	 * Field.CommonFields.CREATEDATETIME, so one name serves both the message and the table column.
	 */
	public static final String PARAM_CONSECNUMBER = "CONSECNUMBER";
	public static final String PARAM_TERMININALNUMBER = "TERMINALNUMBER";
	public static final String PARAM_REGMODE = "REGMODE";
	public static final String PARAM_CLKCODE = "CLKCODE";
	public static final String PARAM_CLKNAME = "CLKNAME";
	public static final String PARAM_UOSREQUESTCODE = "UOSREQUESTCODE";
	public static final String PARAM_SALESTTLAMT = "SALESTTLAMT";
	public static final String PARAM_SALESTTLQTY = "SALESTTLQTY";
	public static final String PARAM_ZCOUNTER = "ZCOUNTER";
	public static final String PARAM_CREATEDATETIME = "CREATEDATETIME";

	
	/**
	 * Registers all 23 event action constants above and leaves out REQUEST_RESTART_ACTION. A new
	 * action constant is not received until it is also added here.
	 */
	public static IntentFilter filterAll() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(OPEN_OPERATION_ACTION);
		iFilter.addAction(HOLD_ACTION);
		iFilter.addAction(FINALIZE_COMPLETED_ACTION);
		iFilter.addAction(CANCEL_OPERATION_ACTION);
		iFilter.addAction(TRANSACTION_VOID_ACTION);
		iFilter.addAction(COMPLETED_Z_ACTION);
		iFilter.addAction(DRAWER_OPEN_ACTION);
		iFilter.addAction(RC_ACTION);
		iFilter.addAction(PD_ACTION);
		iFilter.addAction(NONSALE_OPERATION_ACTION);
		iFilter.addAction(DATABASE_BACKUP_ACTION);
		iFilter.addAction(DATABASE_RELOAD_ACTION);
		iFilter.addAction(DATABASE_BACKUP_ALL_ACTION);
		iFilter.addAction(DATABASE_RELOAD_ALL_ACTION);
		iFilter.addAction(INIT_ACTION);
		iFilter.addAction(INIT2_ACTION);
		iFilter.addAction(SCRIPT_EXECUTED_ACTION);
		iFilter.addAction(CLERK_SIGNON_ACTION);
		iFilter.addAction(CLERK_SIGNOFF_ACTION);
		iFilter.addAction(PRINT_EJ_ACTION);
		iFilter.addAction(RECEIPT_ISSUED_ACTION);
		iFilter.addAction(SECURITY_OUTPUT);
		iFilter.addAction(SECURITY_RESTART);
		
		return iFilter;
	}
	
	/**
	 * Carries only the action, with no extras and no target component, so it reaches whichever
	 * receivers registered for that action.
	 */
	public static Intent getRestartBroadcastIntent() {
		return new Intent(REQUEST_RESTART_ACTION);
	}
}
