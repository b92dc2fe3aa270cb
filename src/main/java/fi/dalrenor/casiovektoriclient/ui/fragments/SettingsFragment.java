/*
 * Builds the settings screen from an XML preference resource and wires each entry to its
 * behaviour. The version entry shows a new-version note and starts an update check when tapped.
 * Five taps on the serial number switch between a generated serial and the stored one. Two taps on
 * the clear entry delete all sync tokens. Other entries open the schedule dialog, the installer or
 * a manual crash report, and the sync method entry shows its label. The tap counters are kept per
 * fragment instance, and some maintenance entries are removed from their category depending on
 * ACRA state or the launching intent.
 */
package fi.dalrenor.casiovektoriclient.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.CrashReporter;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.VektoriClientApplication;
import fi.dalrenor.casiovektoriclient.internals.UpdateChecker;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.realm.SyncToken;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity;
import fi.dalrenor.casiovektoriclient.ui.dialogs.SyncScheduleDialog;
import fi.dalrenor.vektoriapi.VektoriAPI;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;

/**
 * Implementation of settings
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * How many times serial number was clicked
     */
    private int serialTapCount = 0;
    /**
     * How many times clear was clicked
     */
    private int clearTapCount = 0;


    /**
     * Initialize SettingsFragment in suitable way
     *
     * @return initialized settings fragment
     */
    public static SettingsFragment newInstance() {
        // The argument bundle is empty, so the fragment needs no arguments to be restored.
        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource must be loaded first, because every setUp method below looks up its
        // preference by key and would get null without it.
        addPreferencesFromResource(R.xml.settings);

        setUpVersion();
        setUpSerialNumber();
        setUpEnvironment();
        setUpSyncSchedule();
        setUpInstaller();
        setUpClearSyncTimes();
        setUpCrashReport();

        // synchronization method
        ListPreference syncMethod = (ListPreference)findPreference(getString(R.string.pref_syncmethod));
        // The summary is a string resource id picked from the stored value, so an unset or unknown
        // value shows the unknown text.
        syncMethod.setSummary(syncMethodLabel(syncMethod.getValue()));
        syncMethod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The new value is applied as the summary before the change is accepted by
                // returning true.
                preference.setSummary(syncMethodLabel(newValue.toString()));
                return true;
            }
        });
    }


    /**
     * Set up version information
     */
    private void setUpVersion()
    {
        // Version
        String version = ((VektoriClientApplication)getActivity().getApplication()).getVersionLabel(Locale.getDefault());
        // The flag defaults to false, so the suffix is only appended once something has stored
        // true under this key.
        if (getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.pref_newversionavailable), false))
        {
            version += getString(R.string.text_newversionavailable);
        }

        Preference versionPref = findPreference(getString(R.string.pref_clientversion));
        versionPref.setSummary(version);
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Toast.makeText(getContext(), R.string.toast_checking_for_update, Toast.LENGTH_SHORT).show();
                UpdateChecker checker = new UpdateChecker(getContext());
                // Each tap on the version entry shows a toast and then starts a new update check.
                checker.check();
                return true;
            }
        });
    }


    /**
     * Set up CASIO serial number
     */
    private void setUpSerialNumber()
    {
        Preference serialNumberPreference = findPreference(getString(R.string.pref_casioserialnumber));
        serialNumberPreference.setSummary(VektoriClientApplication.getSerialNumber(getContext()));
        serialNumberPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The counter lives on the fragment, so taps add up across clicks until the fifth
                // one resets it; for example, taps one to four do nothing and tap five acts.
                serialTapCount++;
                if (serialTapCount >= 5)
                {
                    // Get current one
                    String currentSerialNumber = VektoriClientApplication.getSerialNumber(getContext());
                    // Either reset or switch to a fake serial number
                    String newSerialNumber = currentSerialNumber.startsWith("FAKE") ? null : "FAKE" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date());

                    // Set new serial number
                    VektoriClientApplication.setSerialNumber(getContext(), newSerialNumber);
                    // Fetch it again
                    String actualSerialNumber = VektoriClientApplication.getSerialNumber(getContext());
                    // The positional indices log the tap count first, then the serial before the
                    // change, then the serial read back after it.
                    Log.d(this, "%3$s: current: %1$s, new: %2$s", currentSerialNumber, actualSerialNumber, serialTapCount);
                    // Display it
                    preference.setSummary(actualSerialNumber);
                    // Set it to API
                    VektoriAPI.setSerialNumber(actualSerialNumber);

                    // Reset the tap count
                    serialTapCount = 0;
                }
                return true;
            }
        });
    }


    /**
     * Set environment value
     */
    private void setUpEnvironment()
    {
        String environment = VektoriAPI.getEnvironment().toString();
        Preference environmentPreference = findPreference(getString(R.string.pref_selected_environment));
        environmentPreference.setSummary(environment);
    }


    /**
     * Set up synchronization times clearing functionality
     */
    private void setUpClearSyncTimes()
    {
        Preference clearSyncTimes = findPreference(getString(R.string.pref_clearsynctimes));
        clearSyncTimes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                clearTapCount++;
                // The first press only shows a "press more" toast; the second press resets the
                // counter to 0 and deletes the tokens, so a two-press cycle is needed each time.
                if (clearTapCount > 1)
                {
                    clearTapCount = 0;
                    // A separate Realm instance is opened just for this transaction and closed
                    // right after it, because the fragment holds no Realm of its own.
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction()
                    {
                        @Override
                        public void execute(Realm realm)
                        {
                            // Every SyncToken is deleted, whatever it belongs to.
                            realm.where(SyncToken.class).findAll().deleteAllFromRealm();
                        }
                    });
                    realm.close();
                    Toast.makeText(getContext(), R.string.toast_synctokens_reset, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getContext(), R.string.toast_synctokens_reset_press_more, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });
    }


    /**
     * Convert sync method to label to be shown on the button
     *
     * @param method synchronization method
     *
     * @return label which can be used
     */
    private int syncMethodLabel(String method)
    {
        // Maps a stored enum name to a string resource id; null or unmatched input keeps the
        // unknown label, because equals returns false for both.
        int result = R.string.text_unknown;

        if (SynchronizationService.SyncMethod.PUSH.name().equals(method))
        {
            result = R.string.text_syncmethod_push;
        }
        else if (SynchronizationService.SyncMethod.PULL.name().equals(method))
        {
            result = R.string.text_syncmethod_pull;
        }
        else if (SynchronizationService.SyncMethod.TWOWAY.name().equals(method))
        {
            result = R.string.text_syncmethod_twoway;
        }

        return result;
    }


    /**
     * Set up controls for syncing schedule
     */
    private void setUpSyncSchedule()
    {
        // Find first sync schedule
        SyncSchedule nextSchedule = SyncSchedule.findNext();

        Preference syncSchedule = findPreference(getString(R.string.pref_syncschedule));
        if (nextSchedule != null)
        {
            // The format string receives the hour and minute of the earliest schedule returned by
            // SyncSchedule.findNext.
            syncSchedule.setSummary(String.format(getString(R.string.pref_summary_nextsync),
                    nextSchedule.getHour(), nextSchedule.getMinute()));
        }
        else
        {
            syncSchedule.setSummary(getString(R.string.pref_summary_no_sync_scheduled));
        }
        syncSchedule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The dialog is shown through the fragment manager under the "syncscheduler" tag.
                FragmentManager fragmentManager = getFragmentManager();
                SyncScheduleDialog dialog = new SyncScheduleDialog();
                dialog.show(fragmentManager, "syncscheduler");
                return true;
            }
        });
    }


    /**
     * Set up any configuration related to sending crash reports
     */
    private void setUpCrashReport()
    {
        Preference sendLogsPreference = findPreference(getString(R.string.pref_sendcrashreport));
        sendLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Each tap sends a report tagged with the manual-source string and then shows the
                // sent toast at once, without waiting for the outcome.
                CrashReporter reporter = new CrashReporter();
                reporter.report(getContext(), getString(R.string.acra_from_manual));
                Toast.makeText(getContext(), R.string.toast_logsent, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // When ACRA is not initialised, the entry is removed from the maintenance category, so the
        // click listener set above is never reached.
        if (!ACRA.isInitialised())
        {
            // Get rid of this option
            PreferenceCategory category = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.prefcat_maintenance));
            category.removePreference(sendLogsPreference);
        }
    }


    /**
     * Set up access to installer
     */
    private void setUpInstaller()
    {
        // Installer access
        Preference installerAccess = findPreference(getString(R.string.pref_installeraccess));
        installerAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(getContext(), InstallerActivity.class);
                // The extra tells InstallerActivity that it was opened from settings, as the value
                // "SETTINGS".
                intent.putExtra("fi.dalrenor.casiovektoriclient.ui.activities.InstallerActivity.EXTRA_SOURCE", "SETTINGS");
                startActivity(intent);
                return true;
            }
        });


        // Check whether settings were called from installer
        Bundle extras = getActivity().getIntent().getExtras();
        boolean fromInstaller = false;
        // Only the exact value "INSTALL" under this key hides the entry; missing extras, a missing
        // key or any other value leave it visible.
        if (extras != null && extras.containsKey("fi.dalrenor.casiovektoriclient.ui.activities.SettingsFragment.EXTRA_SOURCE"))
        {
            if ("INSTALL".equals(extras.getString("fi.dalrenor.casiovektoriclient.ui.activities.SettingsFragment.EXTRA_SOURCE")))
            {
                fromInstaller = true;
            }
        }
        // Hide installer access when opened from installer
        if (fromInstaller)
        {
            // Removal needs the maintenance category, so the installer entry must be a direct
            // child of that category.
            PreferenceCategory category = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.prefcat_maintenance));
            category.removePreference(installerAccess);
        }
    }
}
