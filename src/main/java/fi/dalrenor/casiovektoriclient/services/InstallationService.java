/*
 * Registers this app's ControlActivity in the register's settings database and seeds default
 * preferences. An INSTALL intent writes four settings records that share one code: a start app, a
 * function key, a screen-sheet button and its image. It then applies the defaults, broadcasting
 * INSTALLING before the work and DONE or FAILED after it. A RESET_DEFAULTS intent only reapplies
 * the defaults with force, which also runs the sync-schedule seeding again. Progress goes out only
 * as INSTALL_PROGRESS_ACTION broadcasts carrying the state name and an optional message.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Util;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.settings.ImageLayoutSettings;
import fi.dalrenor.casio.model.settings.ScreenSheetSetting;
import fi.dalrenor.casio.model.settings.TransactionKeySettings;
import fi.dalrenor.casio.model.system.StartApp;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InstallationService extends IntentService {

    /**
     * States are broadcast by name via toString(), so receivers compare strings; NOT_RUNNING is
     * never sent by this service.
     */
    public enum InstallState {
        NOT_RUNNING,
        INSTALLING,
        DONE,
        FAILED
    }

    /**
     * The extras here mirror what install() reads back. Any extra left out there falls back to tab
     * 6 and zero for position and size.
     */
    public static Intent createInstallIntent(String code, int tab, int positionX, int positionY, int width, int height) {
        Intent intent = new Intent("fi.dalrenor.casiovektoriclient.INSTALL");
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.CODE", code);
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.TAB", tab);
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.POSITIONX", positionX);
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.POSITIONY", positionY);
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.WIDTH", width);
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.HEIGHT", height);
        return intent;
    }

    public InstallationService() {
        super(InstallationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any action other than INSTALL and RESET_DEFAULTS is ignored without a broadcast.
        if (intent.getAction().equals("fi.dalrenor.casiovektoriclient.INSTALL")) {
            install(intent);
        } else if (intent.getAction().equals("fi.dalrenor.casiovektoriclient.RESET_DEFAULTS")) {
            handleResetDefaults(intent);
        }
    }

    private void install(final Intent intent) {

        final String code = intent.getStringExtra("fi.dalrenor.casiovektoriclient.INSTALL.CODE");
        final int tab = intent.getIntExtra("fi.dalrenor.casiovektoriclient.INSTALL.TAB", 6);
        final int posX = intent.getIntExtra("fi.dalrenor.casiovektoriclient.INSTALL.POSITIONX", 0);
        final int posY = intent.getIntExtra("fi.dalrenor.casiovektoriclient.INSTALL.POSITIONY", 0);
        final int width = intent.getIntExtra("fi.dalrenor.casiovektoriclient.INSTALL.WIDTH", 0);
        final int height = intent.getIntExtra("fi.dalrenor.casiovektoriclient.INSTALL.HEIGHT", 0);

        broadcastProgress(InstallState.INSTALLING, null);

        //start installing
        String message = null;
        // Only an IOException turns the run into FAILED, carrying its message. Records saved
        // before it stay written, and applyDefaults is skipped. Example: if the icon asset cannot
        // be opened, the start app, key and sheet records are already updated, saveImageLayout
        // throws, and FAILED is broadcast.
        try {
            saveStartApp(code);
            saveTransactionKey(code);
            saveScreenSheet(code, tab, posX, posY, width, height);
            saveImageLayout(code);
            applyDefaults(false);
        } catch (IOException e) {
            message = e.getMessage();
        }

        if (message == null) {
            broadcastProgress(InstallState.DONE, null);
        } else {
            broadcastProgress(InstallState.FAILED, message);
        }
    }

    private void handleResetDefaults(Intent intent) {
        applyDefaults(true);
    }

    private void broadcastProgress(InstallState progress, String message) {
        Intent intent = new Intent("fi.dalrenor.casiovektoriclient.INSTALL_PROGRESS_ACTION");
        intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.STATUS", progress.toString());
        if (message != null) {
            intent.putExtra("fi.dalrenor.casiovektoriclient.INSTALL.MESSAGE", message);
        }
        sendBroadcast(intent);
    }

    /**
     * Each of the four records is built for Version V470 and stamped with one local timestamp for
     * both creation and update, then written through DataAccess.instance.update.
     */
    private void saveStartApp(String code) {
        StartApp startApp = new StartApp(Version.VERSION.V470);

        String now = Util.getLocalTimeStamp();

        startApp.setFieldValue("STARTAPPCODE", code);
        startApp.setFieldValue("STARTAPPNAME", getString(R.string.label_control));
        startApp.setFieldValue("STARTTYPE", "0");
        startApp.setFieldValue("STARTPROP", "0000000000");
        startApp.setFieldValue("INLINENO", "00");
        startApp.setFieldValue("INTENTPACKAGE", getPackageName());
        // The entry points at this package and ControlActivity, with the action, category and
        // parameter left empty.
        startApp.setFieldValue("INTENTCLASS", ControlActivity.class.getName());
        startApp.setFieldValue("INTENTACTION", "");
        startApp.setFieldValue("INTENTCATEGORY", "");
        startApp.setFieldValue("INTENTPARAMETER", "");
        startApp.setFieldValue("REMARKS", null);
        startApp.setFieldValue("CREATEDATETIME", now);
        startApp.setFieldValue("UPDATEDATETIME", now);

        DataAccess.instance.update(startApp);
    }

    private void saveTransactionKey(String code) {
        TransactionKeySettings key = new TransactionKeySettings(Version.VERSION.V470);

        String now = Util.getLocalTimeStamp();

        key.setFieldValue("FUNCKEYCODE", code);
        key.setFieldValue("FUNCKEYNAME", getString(R.string.label_control));
        key.setFieldValue("FUNCTIONCODE", "900001");
        key.setFieldValue("REMARKS", null);
        key.setFieldValue("CREATEDATETIME", now);
        key.setFieldValue("UPDATEDATETIME", now);

        DataAccess.instance.update(key);
    }

    /**
     * The sheet record sits on sheet tab at the given coordinates and size, drawn white on black
     * at font size 18. Its code, control type "TaskButton" and theme "Standard" match the image
     * layout record saved next.
     */
    private void saveScreenSheet(String code, int tab, int posX, int posY, int width, int height) {
        ScreenSheetSetting setting = new ScreenSheetSetting(Version.VERSION.V470);

        String now = Util.getLocalTimeStamp();

        setting.setFieldValue("CODE", code);
        setting.setFieldValue("SHEETNUMBER", tab);
        setting.setFieldValue("POSITIONX", posX);
        setting.setFieldValue("POSITIONY", posY);
        setting.setFieldValue("WIDTH", width);
        setting.setFieldValue("HEIGHT", height);
        setting.setFieldValue("SHEETTYPE", "TASKTAB");
        setting.setFieldValue("SHEETARRANGE", ScreenSheetSetting.SheetArrangements.AUTOMATIC_ITEM_LAYOUT);
        setting.setFieldValue("SHEETSEQCODE", 4);
        setting.setFieldValue("CONTROLTYPE", "TaskButton");
        setting.setFieldValue("THEME", "Standard");
        setting.setFieldValue("USECOORDINATE", "0");
        setting.setFieldValue("LABEL", null);
        setting.setFieldValue("FOREGROUNDCOLOR", Color.WHITE);
        setting.setFieldValue("BACKGROUNDCOLOR", Color.BLACK);
        setting.setFieldValue("OPTIONCOLOR", 0);
        setting.setFieldValue("IMAGEFLAG", "1");
        setting.setFieldValue("BGIMGCONTROLTYPE", "ItemButton.Background.9");
        setting.setFieldValue("BGIMGTHEME", "Standard");
        setting.setFieldValue("BGIMGCODE", "0");
        setting.setFieldValue("FONTSIZE", 18);
        setting.setFieldValue("OPERATIONMODE", null);
        setting.setFieldValue("DISPMODE", "1");
        setting.setFieldValue("REMARKS", null);
        setting.setFieldValue("CREATEDATETIME", now);
        setting.setFieldValue("UPDATEDATETIME", now);

        DataAccess.instance.update(setting);
    }

    private void saveImageLayout(String code) throws IOException {
        ImageLayoutSettings setting = new ImageLayoutSettings(Version.VERSION.V470);

        String now = Util.getLocalTimeStamp();

        setting.setFieldValue("CODE", code);
        setting.setFieldValue("CONTROLTYPE", "TaskButton");
        setting.setFieldValue("THEME", "Standard");
        // The icon is stored as the raw bytes of the asset file; a missing asset throws the
        // IOException that install() reports.
        setting.setFieldValue("GRAPHICDATA", readAssetBytes("icon-cv.png"));
        setting.setFieldValue("NINEPATCHCHUNK", null);
        setting.setFieldValue("FILENAME", "");
        setting.setFieldValue("REMARKS", null);
        setting.setFieldValue("CREATEDATETIME", now);
        setting.setFieldValue("UPDATEDATETIME", now);

        DataAccess.instance.update(setting);
    }

    /**
     * Example: on first run both flags are false, so the sync slots are seeded and both flags are
     * set to true. A later run without force finds pref_defaultsset true and changes nothing. With
     * force, both branches run again regardless of the flags, so syncTimeSlots is called once
     * more.
     */
    private void applyDefaults(boolean force) {
        // set default preferences (if any)
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        if (!preferences.getBoolean(getString(R.string.pref_defaultsset), false) || force) {

            if (!preferences.getBoolean(getString(R.string.pref_defaults_synctimes), false) || force) {
                // set default sync times
                syncTimeSlots();
                editor.putBoolean(getString(R.string.pref_defaults_synctimes), true);
            }
            editor.putBoolean(getString(R.string.pref_defaultsset), true);
        }
        // apply() saves the edits in the background and is called even when the editor holds no
        // changes.
        editor.apply();
    }

    private void syncTimeSlots() {
        // sync every four hours
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // i takes the values 0, 4, 8, 12, 16 and 20, so six SyncSchedule objects with
                // second argument 0 are copied in a single transaction.
                for (int i = 0; i < 24; i += 4) {
                    realm.copyToRealm(new SyncSchedule(i, 0));
                }
            }
        });
        realm.close();
    }

    /**
     * Copies the whole asset into memory one byte at a time until read() returns -1, then returns
     * the collected bytes.
     */
    private byte[] readAssetBytes(String name) throws IOException {
        InputStream inputStream = getAssets().open(name);

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int nextByte = inputStream.read();
        while(nextByte != -1){
            output.write(nextByte);
            nextByte = inputStream.read();
        }
        inputStream.close();

        return output.toByteArray();
    }
}
