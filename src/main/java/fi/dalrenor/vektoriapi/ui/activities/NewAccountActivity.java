/*
 * Lets the user choose the service environment and then opens WebViewActivity for a registration,
 * terminal registration or reconnect flow, passing that flow's outcome back to its own caller. The
 * chosen environment is kept in two places: the shared preference named by
 * pref_selected_environment and VektoriAPI's static environment. setSelection and
 * updateEnvironment keep both in step with the spinner. onCreate only reads the stored value and
 * wires the listeners; onResume then applies it. While the checkbox is checked, it forces
 * PRODUCTION and locks the spinner.
 */
package fi.dalrenor.vektoriapi.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.vektoriapi.R;
import fi.dalrenor.vektoriapi.VektoriAPI;

/**
 * Lets the user pick the environment and start a registration or reconnect flow.
 */
public class NewAccountActivity extends AppCompatActivity {

    public static final String ACTION_NEWACCOUNT = "fi.dalrenor.vektoriapi.NEW_ACCOUNT";

    /**
     * Result extras set in onActivityResult: EXTRA_TOKEN carries the token on success, and
     * EXTRA_ERRORMESSAGE carries a fixed text on any other result.
     */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ERRORMESSAGE = "errorMessage";

    private CheckBox cbUseDefault;
    private Spinner environments;

    /**
     * Both hold uppercase environment names as given by Environment.name(); selectedEnvironment
     * starts from preferences and falls back to defaultEnvironment, so it is never null after
     * onCreate.
     */
    private String defaultEnvironment, selectedEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the device width and choose the desired layout.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Widths under 1000 physical pixels, e.g. 800, get the compact layout, while 1000 and
        // wider get the regular one; both layouts are searched for toolbar, spEnvironment and
        // cbUseDefault below.
        if (metrics.widthPixels < 1000) {
            setContentView(R.layout.activity_new_account_small);
        } else {
            setContentView(R.layout.activity_new_account);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_new_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get user settings
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        defaultEnvironment = VektoriAPI.Environment.PRODUCTION.name();
        selectedEnvironment = sp.getString(getString(R.string.pref_selected_environment), null);

        Log.d(this, "dEnv: %1$s, sEnv: %2$s", defaultEnvironment, selectedEnvironment);
        // When nothing has been stored yet, the default PRODUCTION is used.
        if (selectedEnvironment == null) {
            selectedEnvironment = defaultEnvironment;
        }

        environments = findViewById(R.id.spEnvironment);
        environments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position to an environment, applies it and stores it.
                updateEnvironment(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cbUseDefault = findViewById(R.id.cbUseDefault);
        cbUseDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking forces the spinner to the default and locks it; unchecking only unlocks
                // it and leaves the current selection until the user picks another.
                if (isChecked) {
                    setSelection(defaultEnvironment);
                    environments.setEnabled(false);
                } else {
                    environments.setEnabled(true);
                }
            }
        });
    }

    // After the spinner logic etc.. are done,
    // set the stored selection to Spinner and set the VektoriAPI's enviromnent accordingly
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the activity. setSelection applies and
        // re-saves the stored environment; when setChecked changes the checkbox state, the
        // listener above also fires and, if checked, selects the default again.
        boolean usesDefault = selectedEnvironment.equals(defaultEnvironment);
        setSelection(selectedEnvironment);
        environments.setEnabled(!usesDefault);
        cbUseDefault.setChecked(usesDefault);
    }

    /**
     * Looks for the R.array.environments entry whose uppercase form equals environment, so
     * environment must already be uppercase; for example, an entry "Beta" would match "BETA". On a
     * match it moves the spinner without animation, applies the environment through
     * updateEnvironment and saves it. It returns the matching index, or envs.length when nothing
     * matches, in which case nothing changes.
     */
    private int setSelection(String environment) {
        String[] envs = getResources().getStringArray(R.array.environments);
        int i = 0;
        for (; i < envs.length; i++) {
            if (envs[i].toUpperCase().equals(environment)) {
                Log.d(this, "Setting spinner position to %1$d based on %2$s", i, environment);
                environments.setSelection(i, false);
                updateEnvironment(i);

                // Save the selected environment to SharedPreferences
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(getString(R.string.pref_selected_environment), environment.toUpperCase());
                editor.apply();

                break;
            }
        }
        return i;
    }

    /**
     * Relies on the array order DEVELOPMENT, BETA, PRODUCTION at positions 0, 1 and 2; any other
     * position, such as 3, throws IllegalStateException. Each case sets VektoriAPI's static
     * environment and writes its name to preferences.
     */
    private void updateEnvironment(int position) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        switch (position) {
            case 0:
                VektoriAPI.setEnvironment(VektoriAPI.Environment.DEVELOPMENT);
                editor.putString(getString(R.string.pref_selected_environment), VektoriAPI.Environment.DEVELOPMENT.name());
                break;
            case 1:
                VektoriAPI.setEnvironment(VektoriAPI.Environment.BETA);
                editor.putString(getString(R.string.pref_selected_environment), VektoriAPI.Environment.BETA.name());
                break;
            case 2:
                VektoriAPI.setEnvironment(VektoriAPI.Environment.PRODUCTION);
                editor.putString(getString(R.string.pref_selected_environment), VektoriAPI.Environment.PRODUCTION.name());
                break;
            default:
                throw new IllegalStateException("Unexpected value selected");
        }

        editor.apply();
    }

    /**
     * The three button handlers differ only in action and request code; the action decides which
     * page WebViewActivity loads.
     */
    public void registerNewAccount(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setAction(WebViewActivity.ACTION_REGISTER_NEWACCOUNT);
        startActivityForResult(intent, WebViewActivity.REQUEST_REGISTER_NEWACCOUNT);
    }

    public void reconnectCashRegister(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setAction(WebViewActivity.ACTION_RECONNECT);
        startActivityForResult(intent, WebViewActivity.REQUEST_RECONNECT);
    }

    public void registerNewTerminal(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setAction(WebViewActivity.ACTION_REGISTER_NEWTERMINAL);
        startActivityForResult(intent, WebViewActivity.REQUEST_REGISTER_NEWTERMINAL);
    }

    /**
     * requestCode is not read, so all three flows end the same way. RESULT_OK forwards the token
     * from WebViewActivity.EXTRA_TOKEN under this class's EXTRA_TOKEN, and any other result is
     * reported as RESULT_CANCELED with "Login failed". This activity finishes in both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent resultData = new Intent();

        if (resultCode == Activity.RESULT_OK) {
            resultData.putExtra(EXTRA_TOKEN, data.getStringExtra(WebViewActivity.EXTRA_TOKEN));
            setResult(Activity.RESULT_OK, resultData);

        } else {
            resultData.putExtra(EXTRA_ERRORMESSAGE, "Login failed");
            setResult(Activity.RESULT_CANCELED, resultData);
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation leaves without starting a flow and returns RESULT_CANCELED with no extras.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
