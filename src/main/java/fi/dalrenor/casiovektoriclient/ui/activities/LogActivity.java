/*
 * Shows the activity_log layout with its toolbar as the action bar, and closes when back() is
 * called from a view.
 */
package fi.dalrenor.casiovektoriclient.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import fi.dalrenor.casiovektoriclient.R;

public class LogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void back(View view) {
        finish();
    }
}
