package fi.dalrenor.casiovektoriclient;

import fi.dalrenor.vektoriapi.VektoriAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RegisterApplication;

/**
 * Base of the tests of the queue's jobs: the app on the register, logged in to the web service
 * stand-in with a new account, its queue running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public abstract class LoggedInQueue {

    protected AppRun run;
    protected String serial;

    @Before
    public void logInAndStartTheQueue() throws Exception {
        run = new AppRun();
        serial = VektoriAPI.getSerialNumber();
        run.logIn(run.server.newAccount(serial));
        run.startQueue();
    }

    @After
    public void stopTheWebService() {
        run.stop();
    }
}
