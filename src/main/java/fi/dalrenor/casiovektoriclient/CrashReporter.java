package fi.dalrenor.casiovektoriclient;

import android.content.Context;

import org.acra.ACRA;

/**
 * Sends a report through ACRA without a crash, carrying a message that says why.
 */
public class CrashReporter {

    public void report(Context context, String message) {
        if (!ACRA.isInitialised()) {
            return;
        }
        ACRA.getErrorReporter().putCustomData("MESSAGE", message);
        ACRA.getErrorReporter().handleSilentException(new Exception(message));
    }
}
