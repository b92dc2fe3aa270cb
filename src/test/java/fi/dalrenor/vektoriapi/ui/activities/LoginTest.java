/*
 * Walks a first log-in through the activity chain on Robolectric, building each started activity
 * from the intent the previous one started and handing results back by hand. It then follows the
 * queued work on the local server: the status check and first sync, the alarm that queues the
 * routine tasks, and a later status check. The WebView runs no script, so checkToken reads the
 * registration page over HTTP and the token is passed to the page's JavaScript interface directly.
 * A second test checks that a token reported while another site is shown neither finishes the
 * activity nor sets an OK result.
 */
package fi.dalrenor.vektoriapi.ui.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.casiovektoriclient.ui.widgets.StatefulButton;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.ui.activities.helpers.JavascriptTokenFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.RegisterApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log-in from the queue switch through the registration page that the WebView loads, and what
 * follows it: the status check, the first sync and the scheduled syncs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class LoginTest {

    /**
     * Robolectric's WebView runs no script: this finds the token where the page's checkToken()
     * looks, the element with id "token".
     */
    private static String checkToken(String url) throws Exception {
        // Fetches the page the WebView was told to load with a separate OkHttp client.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        String page = response.body().string();
        // Captures the first run of characters other than whitespace and '<' after the tag
        // carrying id="token"; for example, <p id="token"> abc </p> gives abc.
        Matcher token = Pattern.compile("id=\"token\"[^>]*>\\s*([^<\\s]+)\\s*<").matcher(page);
        // The page is the failure message, so a missing token shows what came back.
        assertTrue(page, token.find());
        return token.group(1);
    }

    @Test
    public void theFirstRunAndTheScheduledSyncsFollowALogInWithANewAccount() throws Exception {
        // Final so the callables below can read it; stopped in finally so a failed assertion still
        // stops it.
        final AppRun run = new AppRun();
        try {
            ControlActivity control = run.openControl();
            StatefulButton queue = (StatefulButton) control.findViewById(R.id.btnQueue);
            queue.performClick();
            // With no account yet, the queue button starts the account activity for a result, and
            // its intent builds that activity below.
            ShadowActivity.IntentForResult toAccount = shadowOf(control).getNextStartedActivityForResult();

            NewAccountActivity account = Robolectric.buildActivity(NewAccountActivity.class, toAccount.intent).setup().get();
            ((CheckBox) account.findViewById(R.id.cbUseDefault)).setChecked(false);
            ((Spinner) account.findViewById(R.id.spEnvironment)).setSelection(0);
            // A host step lets the spinner's selection reach VektoriAPI before the environment is
            // checked.
            run.host.step();
            assertEquals(VektoriAPI.Environment.DEVELOPMENT, VektoriAPI.getEnvironment());
            account.registerNewAccount(null);
            ShadowActivity.IntentForResult toWeb = shadowOf(account).getNextStartedActivityForResult();

            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, toWeb.intent).setup().get();
            WebView view = (WebView) web.findViewById(R.id.webview);
            // The page must come from the local server, since checkToken fetches it there.
            String url = shadowOf(view).getLastLoadedUrl();
            assertTrue(url, url.startsWith(run.server.baseUrl()));
            String token = checkToken(url);
            ((JavascriptTokenFinder) shadowOf(view).getJavascriptInterface("interception")).foundToken(token);
            // Moves the main looper's clock on two seconds so whatever the token handling posted
            // with a delay runs.
            run.host.fastForward(2000);
            assertTrue(web.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

            // Results go back innermost first: the web result to the account activity, then the
            // account activity's result to the control screen.
            shadowOf(account).receiveResult(toWeb.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
            assertTrue(account.isFinishing());
            shadowOf(control).receiveResult(toAccount.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());

            // The token must end up on the server for this serial, in VektoriAPI and in
            // preferences.
            assertEquals(token, run.server.tokenOf(VektoriAPI.getSerialNumber()));
            assertEquals(token, VektoriAPI.getToken());
            assertEquals(token, run.preferences().getString(control.getString(R.string.pref_token), null));
            assertEquals(StatefulButton.ButtonState.DISABLED, queue.getState());

            // the log-in queued the status check: the first terminal's first sync pushes, then both ways
            queue.performClick();
            // The clicks before and after bracket the queue's run, which lasts until the log holds
            // the first-sync line.
            run.runUntil("the first sync", run.logged("First sync completed"));
            queue.performClick();
            assertTrue(run.log().contains("First terminal, first sync completed"));
            // The server's first recorded sync status for this serial must be true.
            assertTrue(run.server.syncStatuses(VektoriAPI.getSerialNumber()).get(0).getBoolean("status"));
            assertFalse(run.preferences().getBoolean(control.getString(R.string.pref_firstrun), true));
            assertNotNull(run.preferences().getString(control.getString(R.string.pref_pos_createdat), null));
            assertEquals("TWOWAY", run.preferences().getString(control.getString(R.string.pref_syncmethod), null));

            // the user picks pulling and a sync time; its alarm queues the routine tasks once each
            run.preferences().edit().putString(control.getString(R.string.pref_syncmethod), "PULL").commit();
            // The alarm is awaited by the trigger time SyncSchedule computes for this schedule,
            // and must be a wall-clock RTC alarm.
            AppRun.scheduleAt(120);
            final long trigger = SyncSchedule.nextTriggerMillis();
            final ShadowAlarmManager alarms = shadowOf((AlarmManager) control.getSystemService(Context.ALARM_SERVICE));
            run.runUntil("the alarm set", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                    return alarm != null && alarm.triggerAtTime == trigger;
                }
            });
            assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
            // Firing alarms due by the trigger queues the routine tasks, awaited as four tasks in
            // all.
            run.host.fireAlarmsDueBy(trigger);
            run.runUntil("the routine tasks", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return run.tasks().size() == 4;
                }
            });
            // A second add-sync broadcast must add nothing: the already-scheduled log line marks
            // it handled, and the list keeps one task of each type.
            control.sendBroadcast(new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC"));
            run.runUntil("the second alarm handled", run.logged("Log cleaning task already scheduled"));
            List<String> queued = new ArrayList<>();
            for (Task task : run.tasks()) {
                // SYNC tasks are listed with their first argument, so the user's pick shows as
                // SYNC PULL.
                queued.add(task.getType() + (task.getType() == Task.TaskType.SYNC ? " " + task.getArgsArray()[0] : ""));
            }
            assertEquals("[ACCOUNT_STATUS, SYNC PULL, UPLOAD_BACKUP, CLEAN_LOG]", queued.toString());

            // the next status check keeps the user's pick
            queue.performClick();
            // A later status check leaves PULL in place, and the first-terminal line appears once
            // in the log, so the first sync is not repeated.
            run.runUntil("the status check", run.logged("Status verified, account active"));
            queue.performClick();
            assertEquals("PULL", run.preferences().getString(control.getString(R.string.pref_syncmethod), null));
            assertEquals(1, Collections.frequency(run.log(), "First terminal, first sync"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void aTokenFromAnotherSiteIsRefused() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(WebViewActivity.ACTION_REGISTER_NEWACCOUNT)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        // the user follows a link from the registration page to another site
        view.loadUrl("https://elsewhere.invalid/register");
        ((JavascriptTokenFinder) shadowOf(view).getJavascriptInterface("interception")).foundToken("forged");
        // Two seconds of main looper time give any delayed finish a chance to run, so its absence
        // means the token was refused.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(web.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }
}
