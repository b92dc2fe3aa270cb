/*
 * Prepares the app-wide services once per process. Crash reporting starts as soon as the base
 * context is attached. The Realm database, the register's data access for version V470 and the web
 * service client follow. The client gets the serial number and the stored login token. Static
 * helpers read and store a fake serial number in the default preferences and read the app's
 * version from the package manager.
 */
package fi.dalrenor.casiovektoriclient;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.vektoriapi.VektoriAPI;

import io.realm.Realm;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Sets up Realm, the register's data access, the web service client and crash reporting.
 */
@ReportsCrashes(
        mailTo = "crash-reports@example.invalid",
        mode = ReportingInteractionMode.SILENT)
public class VektoriClientApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set up here rather than in onCreate, since this runs first, so failures during the setup
        // in onCreate can be reported.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        DataAccess.init(this, Version.VERSION.V470);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The token is null until a login has stored it; the serial comes through getSerialNumber,
        // so a stored fake serial is used.
        VektoriAPI.init(this, getSerialNumber(this), preferences.getString(getString(R.string.pref_token), null));
    }

    public static boolean isCasio() {
        return "CASIO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A fake serial number stored by the settings screen wins over the device's own.
     */
    public static String getSerialNumber(Context context) {
        String fake = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_casioserialnumber), null);
        // Only a missing preference falls back to Build.SERIAL.
        return fake != null ? fake : Build.SERIAL;
    }

    /**
     * Stores a fake serial number; null brings back the device's own.
     */
    public static void setSerialNumber(Context context, String serialNumber) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (serialNumber == null) {
            // Removing the key makes getSerialNumber read null and fall back to the device's
            // serial.
            editor.remove(context.getString(R.string.pref_casioserialnumber));
        } else {
            editor.putString(context.getString(R.string.pref_casioserialnumber), serialNumber);
        }
        editor.apply();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be found.
        return info != null ? info.versionCode : 0;
    }

    public String getVersionLabel(Locale locale) {
        PackageInfo info = getPackageInfo(this);
        // For example versionName 1.2 and versionCode 34 give "1.2 (34)"; an empty string when the
        // package info is missing.
        return info != null ? String.format(locale, "%1$s (%2$d)", info.versionName, info.versionCode) : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
