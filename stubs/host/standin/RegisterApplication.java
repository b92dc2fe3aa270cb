package standin;

import fi.dalrenor.casiovektoriclient.VektoriClientApplication;

/**
 * Stand-in for the register starting the app: the app's own Application, on a device that the
 * register stand-in has made the register before the app starts.
 */
public class RegisterApplication extends VektoriClientApplication {

    @Override
    public void onCreate() {
        Register.install(this);
        super.onCreate();
    }
}
