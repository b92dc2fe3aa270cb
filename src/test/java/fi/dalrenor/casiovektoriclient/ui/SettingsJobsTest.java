/*
 * Drives the settings screen of a logged-in account as a Robolectric activity and checks what
 * clicking each preference does, from the version check and update install to the sync-token
 * reset, crash report and installer entry. setUp logs in a new account on the test server before
 * every test, and tearDown stops the run after it. open must run before preference(), because
 * preference() searches the fragment that open stores. Work that finishes off the main thread is
 * waited for with run.runUntil and a condition callable, while results that come straight from a
 * click are asserted at once.
 */
package fi.dalrenor.casiovektoriclient.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncToken;
import fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity;
import fi.dalrenor.casiovektoriclient.ui.activities.SettingsActivity;
import fi.dalrenor.vektoriapi.VektoriAPI;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Register;
import standin.RegisterApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's jobs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class SettingsJobsTest {

    /**
     * Built anew in setUp for each test; gives the tests the application, preferences, test server
     * and run loop.
     */
    private AppRun run;
    private SettingsActivity activity;
    /**
     * The preference fragment in settingsContainer of the latest activity built by open; null
     * until open runs.
     */
    private PreferenceFragmentCompat settings;

    /**
     * Logs in an account the server creates for the serial VektoriAPI reports now, so the screen
     * opens as a registered client.
     */
    @Before
    public void setUp() {
        run = new AppRun();
        run.logIn(run.server.newAccount(VektoriAPI.getSerialNumber()));
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible with the given intent,
     * where null means a plain launch; call again after launching with another intent so later
     * lookups use the new fragment.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /**
     * Looks a preference up by the string resource holding its key; null when the fragment left
     * that preference out.
     */
    private Preference preference(int key) {
        return settings.findPreference(run.application.getString(key));
    }

    /**
     * Only the latest toast is compared, so the wait ends only when the newest toast has exactly
     * this text.
     */
    private void toast(final String text) throws Exception {
        run.runUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void theVersionChecksForAnUpdateAndInstallsANewerOne() throws Exception {
        // Set before opening so the version summary carries the new-version suffix checked just
        // below.
        run.preferences().edit().putBoolean(run.application.getString(R.string.pref_newversionavailable), true).commit();
        open(null);
        // The summary is the version name and code, 1.05.01 (10501), followed by the new-version
        // text.
        assertEquals("1.05.01 (10501)" + run.application.getString(R.string.text_newversionavailable),
                preference(R.string.pref_clientversion).getSummary().toString());
        assertEquals("DEVELOPMENT", preference(R.string.pref_selected_environment).getSummary().toString());

        // Before any APK is set on the server, the check answers with the no-update toast.
        preference(R.string.pref_clientversion).performClick();
        toast(run.application.getString(R.string.toast_no_update_available));

        // Offers version code 10502, one above the 10501 in the summary, with a three-byte body
        // that the downloaded file must match.
        run.server.setApk(10502, new byte[]{7, 7, 7});
        preference(R.string.pref_clientversion).performClick();
        run.runUntil("the update dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        run.runUntil("the installer started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file is named after the offered code, VektoriClient-10502.apk, under
        // Register.root().
        assertEquals(new File(Register.root(), "VektoriClient-10502.apk").getAbsolutePath(), apk.getAbsolutePath());
        assertArrayEquals(new byte[]{7, 7, 7}, FileUtils.readFileToByteArray(apk));
        // The default of true makes a missing key fail as well, so the flag must be stored as
        // false.
        assertFalse(run.preferences().getBoolean(run.application.getString(R.string.pref_newversionavailable), true));

        // With the server stopped the check fails; the toast carries the error after a fixed
        // prefix, so only the prefix is compared.
        run.server.stop();
        preference(R.string.pref_clientversion).performClick();
        run.runUntil("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith("Update check failed: ");
            }
        });
    }

    @Test
    public void fiveTapsOnTheSerialSwitchToAFakeOneAndFiveBack() {
        open(null);
        Preference serial = preference(R.string.pref_casioserialnumber);
        assertEquals(Register.SERIAL, serial.getSummary().toString());
        // Four clicks must not switch yet; the fifth does.
        for (int i = 0; i < 4; i++) {
            serial.performClick();
        }
        assertEquals(Register.SERIAL, VektoriAPI.getSerialNumber());
        serial.performClick();
        // The fake serial is FAKE followed by twelve digits, and the summary shows it.
        assertTrue(VektoriAPI.getSerialNumber().matches("FAKE\\d{12}"));
        assertEquals(VektoriAPI.getSerialNumber(), serial.getSummary().toString());
        // Five more clicks switch back to the registered serial.
        for (int i = 0; i < 5; i++) {
            serial.performClick();
        }
        assertEquals(Register.SERIAL, VektoriAPI.getSerialNumber());
        assertEquals(Register.SERIAL, serial.getSummary().toString());
    }

    @Test
    public void twoTapsClearTheSyncTokens() throws Exception {
        // The same default instance stays open through the test so the counts below see the
        // transaction's data; it is closed at the end.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // One token with the current time, so the reset has something to clear.
                realm.createObject(SyncToken.class, "CIA001").setTimestampFromMillis(System.currentTimeMillis());
            }
        });
        open(null);
        preference(R.string.pref_clearsynctimes).performClick();
        // Asserted right after the click with no waiting, so the first click itself shows the
        // warning and keeps the token.
        assertEquals(run.application.getString(R.string.toast_synctokens_reset_press_more), ShadowToast.getTextOfLatestToast());
        assertEquals(1, realm.where(SyncToken.class).findAll().size());
        preference(R.string.pref_clearsynctimes).performClick();
        assertEquals(run.application.getString(R.string.toast_synctokens_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(0, realm.where(SyncToken.class).findAll().size());
        realm.close();
    }

    @Test
    public void aCrashReportIsMailedWithTheManualMessage() throws Exception {
        open(null);
        preference(R.string.pref_sendcrashreport).performClick();
        assertEquals(run.application.getString(R.string.toast_logsent), ShadowToast.getTextOfLatestToast());
        final String message = run.application.getString(R.string.acra_from_manual);
        run.runUntil("the report mailed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes an intent on each poll, so a non-matching one is
                // dropped and the next poll looks at the one after it.
                Intent mail = shadowOf(run.application).getNextStartedActivity();
                return mail != null && Intent.ACTION_SENDTO.equals(mail.getAction())
                        && mail.getStringExtra(Intent.EXTRA_TEXT).contains(message);
            }
        });
    }

    @Test
    public void theSyncMethodsLabelFollowsTheChoice() {
        open(null);
        ListPreference method = (ListPreference) preference(R.string.pref_syncmethod);
        assertEquals(run.application.getString(R.string.text_syncmethod_twoway), method.getSummary().toString());
        // callChangeListener runs the listener as if the user picked PUSH without storing the
        // value; its true result lets the change through and the summary follows it.
        assertTrue(method.callChangeListener("PUSH"));
        assertEquals(run.application.getString(R.string.text_syncmethod_push), method.getSummary().toString());
    }

    @Test
    public void theInstallerIsReachedUnlessTheSettingsCameFromIt() {
        open(null);
        preference(R.string.pref_installeraccess).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallerActivity.class.getName(), installer.getComponent().getClassName());

        // A launch whose source extra, under this full key, is INSTALL drops the installer entry
        // while the other preferences stay.
        Intent fromInstaller = new Intent(run.application, SettingsActivity.class)
                .putExtra("fi.dalrenor.casiovektoriclient.ui.activities.SettingsFragment.EXTRA_SOURCE", "INSTALL");
        open(fromInstaller);
        assertNull(preference(R.string.pref_installeraccess));
        assertNotNull(preference(R.string.pref_sendcrashreport));
    }
}
