/*
 * Reports that no installation happens: install always returns Installation.NONE and isSupported
 * always returns false.
 */
package com.evrania;

import android.app.Application;
import android.content.Context;

/**
 * Stub!
 */
public final class AppInstaller {

    public static Installation install(Application app) {
        return Installation.NONE;
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
