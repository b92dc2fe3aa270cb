package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.SharedPreferences;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.vektoriapi.VektoriAPI;

import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RegisterApplication;

import static org.junit.Assert.*;

/**
 * The account status job, run by the queue against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class StatusHandlerTest {

    private AppRun run;
    private String serial;

    @Before
    public void setUp() {
        run = new AppRun();
        // Accounts and terminals are created on the server under the serial the API reports for
        // this device, so the status check finds them.
        serial = VektoriAPI.getSerialNumber();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Reads a string preference by its key resource; null when the preference is absent, as after
     * a logout.
     */
    private String pref(int key) {
        return run.preferences().getString(run.application.getString(key), null);
    }

    /**
     * Waits until no account status task remains, meaning the status job ran and its task was
     * removed.
     */
    private void checkStatus() throws Exception {
        run.add(TaskFactory.createAccountStatusTask());
        run.runUntil("the status check", run.noTask(Task.TaskType.ACCOUNT_STATUS));
    }

    private void sendZReport(String token, String id) throws Exception {
        Request request = new Request.Builder().url(run.server.baseUrl() + "pos-api/v1/zreports")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"id\":\"" + id + "\",\"data\":{}}"))
                .build();
        Response response = new OkHttpClient().newCall(request).execute();
        assertEquals(200, response.code());
        response.close();
    }

    @Test
    public void missingZReportsAreQueued() throws Exception {
        String token = run.logIn(run.server.newAccount(serial));
        // Reports whose ids end in 000001 and 000003 leave a gap at 000002, which the status check
        // should queue as a missing Z report task.
        sendZReport(token, "01-20240101-000001");
        sendZReport(token, "01-20240103-000003");
        run.startQueue();
        checkStatus();

        // The account's creation time is stored as 14 digits, the yyyyMMddHHmmss form.
        assertTrue(pref(R.string.pref_pos_createdat).matches("\\d{14}"));
        run.runUntil("the missing Z report's task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.task(Task.TaskType.ZREPORT) != null;
            }
        });
        assertEquals("000002", run.task(Task.TaskType.ZREPORT).getArgsArray()[0]);
        assertEquals(token, pref(R.string.pref_token));
        assertTrue(run.taskManager.isRunning());
    }

    @Test
    public void anotherTerminalSyncsBothWaysAndHearsOfTheNewVersion() throws Exception {
        // The account belongs to a different serial, and this device logs in as a new terminal on
        // it, so it is not the first terminal.
        run.server.newAccount("V470A0009999");
        run.logIn(run.server.newTerminal(serial));
        // An APK of version 10502 on the server is what the status check must report as the
        // available version.
        run.server.setApk(10502, new byte[]{1, 2, 3});
        run.startQueue();
        checkStatus();

        SharedPreferences preferences = run.preferences();
        assertEquals("TWOWAY", pref(R.string.pref_syncmethod));
        assertFalse(preferences.getBoolean(run.application.getString(R.string.pref_firstterminal_firstsync), false));
        assertTrue(preferences.getBoolean(run.application.getString(R.string.pref_newversionavailable), false));
        assertEquals(10502, preferences.getInt(run.application.getString(R.string.pref_availableversion), 0));
        // A non-first terminal does not queue missing Z reports.
        assertNull(run.task(Task.TaskType.ZREPORT));
    }

    @Test
    public void anInactiveSubscriptionOrATokenResetLogsOut() throws Exception {
        run.logIn(run.server.newAccount(serial));
        run.server.setSubscriptionActive(serial, false);
        run.startQueue();
        checkStatus();
        // An inactive subscription clears the token from both the preferences and the API, and
        // stops the queue.
        assertNull(pref(R.string.pref_token));
        assertNull(VektoriAPI.getToken());
        assertFalse(run.taskManager.isRunning());

        run.server.setSubscriptionActive(serial, true);
        // The logout stopped the queue and cleared the token, so the test reconnects and restarts
        // the queue before the second check.
        run.logIn(run.server.reconnect(serial));
        run.server.resetToken(serial);
        run.taskManager.setRunning(true);
        checkStatus();
        assertNull(pref(R.string.pref_token));
        assertNull(VektoriAPI.getToken());
        assertFalse(run.taskManager.isRunning());
    }

    @Test
    public void anUnknownTokenLogsOutAndKeepsTheTask() throws Exception {
        // A token the server never issued makes the status request unauthorized.
        run.logIn("no-such-token");
        run.startQueue();
        run.add(TaskFactory.createAccountStatusTask());
        run.runUntil("the queue to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !run.taskManager.isRunning();
            }
        });
        assertNull(pref(R.string.pref_token));
        assertNull(VektoriAPI.getToken());
        // The failed task stays queued with one attempt recorded and its sent flag set, so it can
        // run again after a new login.
        Task status = run.task(Task.TaskType.ACCOUNT_STATUS);
        assertEquals(1, status.getAttempts());
        assertTrue(status.isSent());
        assertTrue(run.log().contains("Task error: Not authorized. Please, relogin"));
    }
}
