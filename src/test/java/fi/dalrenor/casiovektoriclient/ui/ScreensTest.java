/*
 * Opens each screen of the app under Robolectric and checks what it shows and how it reacts. These
 * are the control screen with its queue switch, the installer, the settings, the log, the popup,
 * the new-account and web-view screens and the sync schedule dialog. A shared host drives the
 * app's background work while a test waits for the task queue service. Some tests idle the main
 * looper after an action so that posted work, such as broadcasts and dialog changes, is run before
 * the checks.
 */
package fi.dalrenor.casiovektoriclient.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.TaskManagerImpl;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity;
import fi.dalrenor.casiovektoriclient.ui.activities.LogActivity;
import fi.dalrenor.casiovektoriclient.ui.activities.PopupActivity;
import fi.dalrenor.casiovektoriclient.ui.activities.SettingsActivity;
import fi.dalrenor.casiovektoriclient.ui.widgets.StatefulButton;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.ui.activities.NewAccountActivity;
import fi.dalrenor.vektoriapi.ui.activities.WebViewActivity;

import io.realm.Realm;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen opens and shows what it is for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application application;
    private AndroidHost host;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        host = new AndroidHost(application);
    }

    /**
     * The control screen brings up the task queue service. The test waits up to 30 seconds for the
     * host to hold it, then runs one more host step before the screen is checked.
     */
    private ControlActivity openControl() throws Exception {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service(TaskManagerImpl.class) != null;
            }
        }, 30000));
        host.step();
        return activity;
    }

    @Test
    public void controlShowsTheTaskListAndAsksForLoginWithoutToken() throws Exception {
        ControlActivity activity = openControl();
        Fragment tasks = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentTasks);
        assertTrue(tasks.getView() instanceof ListView);

        StatefulButton queue = (StatefulButton) activity.findViewById(R.id.btnQueue);
        // Without a stored token the switch asks for a login, and clicking it starts the
        // new-account screen.
        assertEquals(StatefulButton.ButtonState.LOGIN, queue.getState());
        queue.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAccountActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void queueSwitchRunsTheQueueWhenLoggedIn() throws Exception {
        // The token is set both in the preferences and in the API, so the screen opens in the
        // logged-in state with the queue not yet running.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(application.getString(R.string.pref_token), "token-1").commit();
        VektoriAPI.setToken("token-1");
        ControlActivity activity = openControl();
        TaskManagerImpl taskManager = host.service(TaskManagerImpl.class);
        StatefulButton queue = (StatefulButton) activity.findViewById(R.id.btnQueue);

        assertEquals(StatefulButton.ButtonState.DISABLED, queue.getState());
        queue.performClick();
        // Each click flips the queue's running state, and the switch state follows it.
        assertTrue(taskManager.isRunning());
        assertEquals(StatefulButton.ButtonState.ENABLED, queue.getState());
        queue.performClick();
        assertFalse(taskManager.isRunning());

        // the switch follows the queue when something else stops it
        taskManager.setRunning(true);
        // The queue reports its state change through the main looper, so it must be idled before
        // the switch can show it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StatefulButton.ButtonState.ENABLED, queue.getState());

        // a switch made in code shows its labels too
        StatefulButton made = new StatefulButton(activity);
        made.setState(StatefulButton.ButtonState.LOGIN);
        assertEquals(application.getString(R.string.label_queue_login), made.getText().toString());
    }

    @Test
    public void installerOpensOnlyOnTheRegister() {
        // On any manufacturer other than CASIO the installer finishes during create with a toast;
        // setup is not used because the screen is already finishing.
        ShadowBuild.setManufacturer("SAMSUNG");
        Activity refused = Robolectric.buildActivity(InstallerActivity.class).create().get();
        assertTrue(refused.isFinishing());
        assertEquals(application.getString(R.string.toast_not_casio), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("CASIO");
        Activity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        assertFalse(installer.isFinishing());
        assertEquals(application.getString(R.string.default_code),
                ((EditText) installer.findViewById(R.id.etCode)).getText().toString());
        // The version is shown as the version name followed by the version code in parentheses.
        assertEquals("1.05.01 (10501)", ((TextView) installer.findViewById(R.id.tvVersionName)).getText().toString());
    }

    private PreferenceFragmentCompat openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    @Test
    public void settingsShowTheirPreferences() {
        PreferenceFragmentCompat settings = openSettings();
        // Every listed preference key must be found in the settings fragment, and a failure names
        // the missing key.
        int[] keys = {R.string.pref_clientversion, R.string.pref_casioserialnumber, R.string.pref_selected_environment,
                R.string.pref_syncschedule, R.string.pref_syncmethod, R.string.pref_clearsynctimes,
                R.string.pref_installeraccess, R.string.pref_sendcrashreport};
        for (int key : keys) {
            assertNotNull(application.getString(key), settings.findPreference(application.getString(key)));
        }
        assertEquals("1.05.01 (10501)",
                settings.findPreference(application.getString(R.string.pref_clientversion)).getSummary().toString());
        // With nothing stored, the sync method summary shows the two-way text.
        assertEquals(application.getString(R.string.text_syncmethod_twoway),
                settings.findPreference(application.getString(R.string.pref_syncmethod)).getSummary().toString());
    }

    @Test
    public void logScreenListsTheLogAndALongPressClearsIt() {
        // The log entry arrives as a broadcast, and idling delivers it before the log screen opens
        // and reads the log.
        application.sendBroadcast(LogEntry.createIntent(LogEntry.LogLevel.INFO, "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLog).getView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hello", ((LogEntry) list.getAdapter().getItem(0)).getMessage());

        // a long press on any row clears the log
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void popupShowsTitleAndMessage() {
        Intent intent = PopupActivity.createPopupIntent("Title", "Message");
        PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        assertEquals("Title", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Message", ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void newAccountOffersTheEnvironments() {
        NewAccountActivity activity = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        Spinner environments = (Spinner) activity.findViewById(R.id.spEnvironment);
        // Three environments are offered, and with the default box checked the third, at position
        // 2, is selected, which sets the API to production.
        assertEquals(3, environments.getCount());
        // production is the default
        assertTrue(((CheckBox) activity.findViewById(R.id.cbUseDefault)).isChecked());
        assertEquals(2, environments.getSelectedItemPosition());
        assertEquals(VektoriAPI.Environment.PRODUCTION, VektoriAPI.getEnvironment());
    }

    @Test
    public void webViewLoadsTheRegistrationPageWithTheSerial() {
        VektoriAPI.setEnvironment(VektoriAPI.Environment.DEVELOPMENT);
        VektoriAPI.setSerialNumber("ABC123");
        Intent intent = new Intent(application, WebViewActivity.class).setAction(WebViewActivity.ACTION_REGISTER_NEWTERMINAL);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The loaded URL is the development base, then the new-terminal registration path, then
        // the serial as a query parameter.
        assertEquals(application.getString(R.string.url_apibase_development)
                        + application.getString(R.string.path_reg_newterminal) + "?serial=ABC123",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void syncScheduleDialogAddsAndRemovesTimes() {
        PreferenceFragmentCompat settings = openSettings();
        // Clicking the preference shows the dialog fragment under the tag syncscheduler, and
        // idling lets that transaction complete so its view can be found.
        settings.findPreference(application.getString(R.string.pref_syncschedule)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = settings.getFragmentManager().findFragmentByTag("syncscheduler").getView();

        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        ((Button) dialog.findViewById(R.id.btnAdd)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(SyncSchedule.class).findAll().size());
        assertEquals(7, realm.where(SyncSchedule.class).findFirst().getHour());
        ListView list = (ListView) dialog.findViewById(R.id.lvSynchronizations);
        assertEquals(1, list.getAdapter().getCount());

        // A long press removes the pressed schedule, and the row count is checked right after with
        // no idling.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, realm.where(SyncSchedule.class).findAll().size());
        realm.close();
    }
}
