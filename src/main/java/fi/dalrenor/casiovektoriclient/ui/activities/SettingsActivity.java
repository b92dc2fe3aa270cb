/*
 * Shows the settings screen: a toolbar, with SettingsFragment placed in the settings container.
 */
package fi.dalrenor.casiovektoriclient.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.ui.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, SettingsFragment.newInstance())
                    .commit();
        }
    }
}
