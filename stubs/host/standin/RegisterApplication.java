package standin;

import android.content.Context;

import fi.dalrenor.casiovektoriclient.VektoriClientApplication;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the register starting the app: the app's own Application, in a new process on a
 * device that the register stand-in has made the register before the app starts. Robolectric runs
 * every app in one JVM, so ACRA's static state is cleared as a new process would have it.
 */
public class RegisterApplication extends VektoriClientApplication {

    @Override
    protected void attachBaseContext(Context base) {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(ACRA.class, "configProxy", null);
        ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        Register.install(this);
        super.onCreate();
    }
}
