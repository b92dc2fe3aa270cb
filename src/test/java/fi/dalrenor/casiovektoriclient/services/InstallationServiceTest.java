/*
 * Drives the installer screen of the register app end to end. An emptied number field is refused
 * with a toast. A filled form is submitted, and the test waits for the screen to finish. It then
 * reads back one row from each register settings table written by the install, the default sync
 * schedule and two preferences.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;

import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.settings.ImageLayoutSettings;
import fi.dalrenor.casio.model.settings.ScreenSheetSetting;
import fi.dalrenor.casio.model.settings.TransactionKeySettings;
import fi.dalrenor.casio.model.system.StartApp;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity;

import io.realm.Realm;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;
import standin.RegisterApplication;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class InstallationServiceTest {

    /** The one row of a register settings table, read through DataAccess. */
    private static Cursor row(Class<? extends Table> table) throws Exception {
        // The query has no selection, so it returns all rows, and the assertion names the table
        // when the count is not exactly one. The cursor is left at the first row for the caller.
        Cursor cursor = DataAccess.instance.query(table, null, null);
        assertEquals(table.getSimpleName(), 1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void installWritesTheRegisterSettingsAndDefaults() throws Exception {
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be filled.
        final Activity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        // an emptied number field is refused with a message
        EditText tab = (EditText) installer.findViewById(R.id.etTab);
        tab.setText("");
        installer.findViewById(R.id.btnInstall).performClick();
        // Only the prefix is compared, against the message formatted with an empty argument, so
        // whatever detail the installer puts in that argument is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(installer.getString(R.string.toast_installation_failed, "")));
        // The tab field is restored to its default so only the code differs from the defaults in
        // the second attempt.
        tab.setText(installer.getString(R.string.default_tab));
        ((EditText) installer.findViewById(R.id.etCode)).setText("300123");
        installer.findViewById(R.id.btnInstall).performClick();
        // The install runs off the click, so the test polls for up to 30 seconds until the
        // activity finishes, which signals that it is done.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return installer.isFinishing();
            }
        }, 30000));

        Cursor app = row(StartApp.class);
        // The entered code appears in the start app row, the function key row and the image layout
        // row, tying the key, its icon and the launched activity together.
        assertEquals("300123", app.getString(app.getColumnIndex("STARTAPPCODE")));
        assertEquals(ControlActivity.class.getName(), app.getString(app.getColumnIndex("INTENTCLASS")));
        Cursor key = row(TransactionKeySettings.class);
        assertEquals("300123", key.getString(key.getColumnIndex("FUNCKEYCODE")));
        Cursor sheet = row(ScreenSheetSetting.class);
        assertEquals("TaskButton", sheet.getString(sheet.getColumnIndex("CONTROLTYPE")));
        assertEquals(6, sheet.getInt(sheet.getColumnIndex("SHEETNUMBER")));
        Cursor image = row(ImageLayoutSettings.class);
        assertEquals("300123", image.getString(image.getColumnIndex("CODE")));
        InputStream icon = installer.getAssets().open("icon-cv.png");
        // The icon stored in the image layout must be byte for byte the icon-cv.png asset.
        assertArrayEquals(IOUtils.toByteArray(icon), image.getBlob(image.getColumnIndex("GRAPHICDATA")));

        Realm realm = Realm.getDefaultInstance();
        // The install also creates six default sync times.
        assertEquals(6, realm.where(SyncSchedule.class).findAll().size());
        realm.close();
        assertEquals("300123", PreferenceManager.getDefaultSharedPreferences(installer)
                .getString(installer.getString(R.string.pref_code), null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(installer)
                .getBoolean(installer.getString(R.string.pref_iconinstalled), false));
    }
}
