/*
 * Shows the main screen and keeps its queue button in step with the login token and the task
 * manager's running state. On creation it starts the two services and binds to TaskManagerImpl.
 * Once bound, it registers for state changes. The button's clicks either open the login screen or
 * switch the queue on and off. A login result stores the token in the preferences and the API,
 * then broadcasts an account status task.
 */
package fi.dalrenor.casiovektoriclient.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.casiovektoriclient.internals.TaskManagerImpl;
import fi.dalrenor.casiovektoriclient.services.CasioVektoriService;
import fi.dalrenor.casiovektoriclient.services.LocalBinder;
import fi.dalrenor.casiovektoriclient.ui.widgets.StatefulButton;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.ui.activities.NewAccountActivity;

/**
 * The main screen, opened by the register's start button: the task list, the queue switch and the
 * ways to the log and the settings. Starts the app's services.
 */
public class ControlActivity extends AppCompatActivity implements SyncState.StateListener {

    /**
     * Matches the login screen's result in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;

    private StatefulButton queueButton;
    private TaskManagerImpl taskManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be the service's LocalBinder carrying its TaskManagerImpl,
            // hence the unchecked cast.
            taskManager = ((LocalBinder<TaskManagerImpl>) binder).getValue();
            taskManager.addListener(ControlActivity.this);
            // Until now the button could only show LOGIN or DISABLED, as the running state was
            // unknown.
            updateQueueButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no manager, clicks that switch the queue do nothing and the next update shows
            // DISABLED.
            taskManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        queueButton = (StatefulButton) findViewById(R.id.btnQueue);
        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has already flipped between ENABLED and DISABLED
                switch (queueButton.getState()) {
                    case LOGIN:
                        startActivityForResult(new Intent(ControlActivity.this, NewAccountActivity.class), REQUEST_LOGIN);
                        break;
                    case ENABLED:
                    case DISABLED:
                        if (taskManager != null) {
                            // ENABLED after the flip means the user asked to start the queue, so
                            // setRunning(true); DISABLED stops it.
                            taskManager.setRunning(queueButton.getState() == StatefulButton.ButtonState.ENABLED);
                        }
                        break;
                }
            }
        });
        // Runs before the service is bound, so only the token decides between LOGIN and DISABLED
        // here.
        updateQueueButton();

        // Started as well as bound, so the services keep running after unbindService in onDestroy.
        startService(new Intent(this, CasioVektoriService.class));
        startService(new Intent(this, TaskManagerImpl.class));
        bindService(new Intent(this, TaskManagerImpl.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Removed before unbinding so the service no longer calls back into a destroyed activity.
        if (taskManager != null) {
            taskManager.removeListener(this);
        }
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login or one without result data leaves everything unchanged.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
            String token = data.getStringExtra(NewAccountActivity.EXTRA_TOKEN);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.pref_token), token)
                    .apply();
            // The preferences give the token to VektoriClientApplication.onCreate in later
            // processes; this call gives it to the running client.
            VektoriAPI.setToken(token);
            // Queues an account status task through a broadcast, the way tasks are added.
            sendBroadcast(TaskFactory.createAccountStatusTask().createAddIntent());
            updateQueueButton();
        }
    }

    @Override
    public void onStateChanged(boolean running) {
        // The listener may be called off the main thread, and views may only be changed on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateQueueButton();
            }
        });
    }

    private void updateQueueButton() {
        // A missing token wins over the running state, so the button asks for a login first.
        if (VektoriAPI.getToken() == null) {
            queueButton.setState(StatefulButton.ButtonState.LOGIN);
        } else if (taskManager != null && taskManager.isRunning()) {
            queueButton.setState(StatefulButton.ButtonState.ENABLED);
        } else {
            queueButton.setState(StatefulButton.ButtonState.DISABLED);
        }
    }

    public void openLog(View view) {
        startActivity(new Intent(this, LogActivity.class));
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
