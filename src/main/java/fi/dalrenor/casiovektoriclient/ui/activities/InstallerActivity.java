/*
 * Collects installation parameters in edit fields prefilled from the default shared preferences
 * and starts InstallationService with them. The service reports back through broadcasts with the
 * INSTALL_PROGRESS_ACTION action, which statusReceiver handles only while the activity is resumed.
 * INSTALLING disables the install button and shows an indeterminate progress bar. FAILED shows a
 * toast and re-enables the button. DONE saves the fields to preferences, broadcasts a restart
 * request and finishes with RESULT_OK. The installing flag is kept across recreation in the saved
 * instance state, and the screen width picks the wide or small layout.
 */
package fi.dalrenor.casiovektoriclient.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fi.dalrenor.casio.extendedapi.SystemBar;
import fi.dalrenor.casio.messaging.BroadcastConstants;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.VektoriClientApplication;
import fi.dalrenor.casiovektoriclient.services.InstallationService;

import java.util.Locale;

public class InstallerActivity extends AppCompatActivity {

    /**
     * Set true once an install intent has been started and false again on FAILED; onResume enables
     * the install button only while it is false.
     */
    private boolean installing = false;
    private ProgressBar progressBar;
    /**
     * Recomputed in onCreate from the display width before setUpLayout reads it.
     */
    private boolean wideLayout = true;
    private GridLayout parametersGrid;
    /**
     * Registered in onResume and unregistered in onPause, so status broadcasts sent while the
     * activity is paused are not seen here.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            InstallationService.InstallState status;
            String errorMessage = null;

            String recvdString = intent.getStringExtra("fi.dalrenor.casiovektoriclient.INSTALL.STATUS");
            // A missing status extra is treated as a failure with a fixed message; a string that
            // names no InstallState constant makes valueOf throw IllegalArgumentException.
            if (null != recvdString) {
                status = InstallationService.InstallState.valueOf(recvdString);
            } else {
                status = InstallationService.InstallState.FAILED;
                errorMessage = "No proper status type received";
            }

            String message;

            // If the intent has extra for message, then let's use that if we don't have already
            // some default message to use
            if (null == errorMessage) {
                errorMessage = intent.getStringExtra("fi.dalrenor.casiovektoriclient.INSTALL.MESSAGE");
            }

            // InstallState constants other than the three below pass through the switch with no
            // effect.
            switch (status) {
                case INSTALLING:
                    // The button is disabled here, on the service's first report, not when
                    // install() starts the service.
                    findViewById(R.id.btnInstall).setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    break;

                case FAILED:
                    message = getString(R.string.toast_installation_failed, errorMessage);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    findViewById(R.id.btnInstall).setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setIndeterminate(false);
                    // Clearing the flag lets the next onResume enable the install button again.
                    installing = false;
                    break;

                case DONE:

                    // Save current settings
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    // Values are read from the views at completion, not from the intent that was
                    // sent, so the current field contents are what gets saved, including the
                    // terminal number, which install() does not send.
                    String terminalNumber = readTextField(R.id.etTerminalNumber);
                    String code = readTextField(R.id.etCode);
                    int tab = readIntField(R.id.etTab);
                    int posX = readIntField(R.id.etPositionX);
                    int posY = readIntField(R.id.etPositionY);
                    int width = readIntField(R.id.etWidth);
                    int height = readIntField(R.id.etHeight);
                    editor.putString(getString(R.string.pref_terminalnumber), terminalNumber);
                    editor.putString(getString(R.string.pref_code), code);
                    editor.putInt(getString(R.string.pref_tab), tab);
                    editor.putInt(getString(R.string.pref_positionx), posX);
                    editor.putInt(getString(R.string.pref_positiony), posY);
                    editor.putInt(getString(R.string.pref_width), width);
                    editor.putInt(getString(R.string.pref_height), height);
                    // Marks the installation as done for any code that reads this preference.
                    editor.putBoolean(getString(R.string.pref_iconinstalled), true);
                    // apply() writes the preferences asynchronously, so the activity can finish at
                    // once without waiting for the disk write.
                    editor.apply();

                    Toast.makeText(getApplicationContext(), R.string.toast_installation_done, Toast.LENGTH_SHORT).show();

                    // Broadcast a restart request
                    sendBroadcast(BroadcastConstants.getRestartBroadcastIntent());

                    findViewById(R.id.btnInstall).setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setIndeterminate(false);
                    // The caller gets RESULT_OK only on this path; the Up button gives
                    // RESULT_CANCELED.
                    InstallerActivity.this.setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the application's isCasio check fails, the activity shows a toast and closes; the
        // return skips the state restore and the layout setup.
        if (!VektoriClientApplication.isCasio()) {
            Toast.makeText(InstallerActivity.this, R.string.toast_not_casio, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (null != savedInstanceState) {
            // The key must match the one written in onSaveInstanceState; on a first start the flag
            // stays false.
            installing = savedInstanceState.getBoolean("fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity.STATE", false);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Width in pixels picks the layout, e.g. a 1280 px wide display gets activity_installer
        // and an 800 px one gets activity_installer_small.
        if (metrics.widthPixels >= 1000) {
            wideLayout = true;
        } else {
            wideLayout = false;
        }
        setUpLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter statusIntentFilter = new IntentFilter("fi.dalrenor.casiovektoriclient.INSTALL_PROGRESS_ACTION");
        registerReceiver(statusReceiver, statusIntentFilter);

        startService(SystemBar.getShowSystemBarIntent());
        // After a recreation during an install, the restored flag keeps the button disabled.
        findViewById(R.id.btnInstall).setEnabled(!installing);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the flag under the key that onCreate reads back.
        outState.putBoolean("fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity.STATE", installing);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the Up arrow enabled by setDisplayHomeAsUpEnabled in setUpLayout.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void openSettings(View view) {
        Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        // The INSTALL value tells the settings screen it was opened from here; setUpLayout checks
        // for a SETTINGS value to hide its own settings button.
        settingsIntent.putExtra("fi.dalrenor.casiovektoriclient.ui.activities.SettingsFragment.EXTRA_SOURCE", "INSTALL");
        startActivity(settingsIntent);
    }

    /**
     * Sends the code, tab, position and size fields to the service; a field that does not parse as
     * an integer stops the install with a failure toast and leaves installing false.
     */
    public void install(View view) {
        Intent intent;
        try {
            intent = InstallationService.createInstallIntent(
                    readTextField(R.id.etCode),
                    readIntField(R.id.etTab),
                    readIntField(R.id.etPositionX),
                    readIntField(R.id.etPositionY),
                    readIntField(R.id.etWidth),
                    readIntField(R.id.etHeight)
            );
        } catch (NumberFormatException e) {
            // A number field is empty or holds no number
            Toast.makeText(this, getString(R.string.toast_installation_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        // Limits the service intent to this application's package.
        intent.setPackage(getPackageName());
        startService(intent);
        // The flag is set only after startService, so a parse failure above never marks an install
        // as running.
        installing = true;
    }

    /**
     * Must run after wideLayout is set, because setContentView replaces the views and every
     * findViewById below depends on the chosen layout.
     */
    private void setUpLayout() {
        if (wideLayout) {
            setContentView(R.layout.activity_installer);
        } else {
            setContentView(R.layout.activity_installer_small);
        }

        setTitle(R.string.title_installer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When opened from the settings screen, the settings button is hidden so the user does not
        // loop back into settings from here.
        if (getIntent().hasExtra("fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity.EXTRA_SOURCE") &&
                ("SETTINGS".equals(getIntent().getStringExtra("fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity.EXTRA_SOURCE")))) {
            findViewById(R.id.btnSettings).setVisibility(View.GONE);
        }
        parametersGrid = (GridLayout) findViewById(R.id.glParameters);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Stored preferences take priority; the string resources supply the values on first use.
        String terminalNumber = getStringPref(R.string.pref_terminalnumber, R.string.default_terminalnumber);
        String code = getStringPref(R.string.pref_code, R.string.default_code);
        String tab = getIntPrefAsString(R.string.pref_tab, R.string.default_tab);

        String posX;
        String posY;
        String width;
        String height;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the same 1000 px threshold as onCreate, so the small default values go with the
        // small layout.
        if (metrics.widthPixels < 1000) {
            posX = getIntPrefAsString(R.string.pref_positionx, R.string.default_positionx_small);
            posY = getIntPrefAsString(R.string.pref_positiony, R.string.default_positiony_small);
            width = getIntPrefAsString(R.string.pref_width, R.string.default_width_small);
            height = getIntPrefAsString(R.string.pref_height, R.string.default_height_small);
        } else {
            posX = getIntPrefAsString(R.string.pref_positionx, R.string.default_positionx);
            posY = getIntPrefAsString(R.string.pref_positiony, R.string.default_positiony);
            width = getIntPrefAsString(R.string.pref_width, R.string.default_width);
            height = getIntPrefAsString(R.string.pref_height, R.string.default_height);
        }

        ((EditText) findViewById(R.id.etTerminalNumber)).setText(terminalNumber);
        ((EditText) findViewById(R.id.etCode)).setText(code);
        ((EditText) findViewById(R.id.etTab)).setText(tab);
        ((EditText) findViewById(R.id.etPositionX)).setText(posX);
        ((EditText) findViewById(R.id.etPositionY)).setText(posY);
        ((EditText) findViewById(R.id.etWidth)).setText(width);
        ((EditText) findViewById(R.id.etHeight)).setText(height);

        ((TextView) findViewById(R.id.tvVersionName)).setText(((VektoriClientApplication) getApplication()).getVersionLabel(Locale.getDefault()));
    }

    /**
     * Returns the stored string, or the resource default when the key is absent; a stored empty
     * string is returned as it is.
     */
    private String getStringPref(final int key, final int defaultValue) {
        String result = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(key), null);
        if (result == null) {
            result = getString(defaultValue);
        }
        return result;
    }

    /**
     * -1 marks a missing value, so a stored -1 also gives the resource default; a stored 120 gives
     * "120".
     */
    private String getIntPrefAsString(final int key, final int defaultValue) {
        int result = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(key), -1);
        if (result == -1) {
            return getString(defaultValue);
        }
        return Integer.toString(result);
    }

    private String readTextField(final int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    /**
     * Integer.valueOf throws NumberFormatException for empty text or text such as "12a", which
     * install() catches; a leading sign is accepted, so "-5" gives -5.
     */
    private int readIntField(final int id) {
        return Integer.valueOf(((TextView) findViewById(id)).getText().toString());
    }

    public void toggleSettings(View view) {
        // INVISIBLE rather than GONE keeps the grid's space in the layout while it is hidden.
        if (parametersGrid.getVisibility() == View.VISIBLE) {
            parametersGrid.setVisibility(View.INVISIBLE);
        } else {
            parametersGrid.setVisibility(View.VISIBLE);
        }
    }

}
