package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync times set an alarm, and the alarm queues the routine tasks.
 */
public class ScheduledSyncTest extends LoggedInQueue {

    @Before
    public void setUp() throws Exception {
        run.taskManager.setRunning(false);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) run.application.getSystemService(Context.ALARM_SERVICE));
    }

    private List<String> queued() {
        List<String> types = new ArrayList<>();
        for (Task task : run.tasks()) {
            types.add(task.getType() + (task.getType() == Task.TaskType.SYNC ? " " + task.getArgsArray()[0] : ""));
        }
        return types;
    }

    @Test
    public void theAlarmQueuesTheRoutineTasksOnceEach() throws Exception {
        run.preferences().edit()
                .putBoolean(run.application.getString(R.string.pref_firstrun), false)
                .putString(run.application.getString(R.string.pref_syncmethod), "PULL")
                .commit();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        final SyncSchedule schedule = new SyncSchedule(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(schedule);
            }
        });
        realm.close();

        final long trigger = SyncSchedule.nextTriggerMillis();
        run.runUntil("the alarm set", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
                return alarm != null && alarm.triggerAtTime == trigger;
            }
        });
        assertEquals(AlarmManager.RTC, alarms().peekNextScheduledAlarm().type);

        run.host.fireAlarmsDueBy(trigger);
        run.runUntil("the routine tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.tasks().size() == 4;
            }
        });
        assertEquals("[ACCOUNT_STATUS, SYNC PULL, UPLOAD_BACKUP, CLEAN_LOG]", queued().toString());

        // a second alarm adds nothing that is queued already
        run.application.sendBroadcast(new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC"));
        run.runUntil("the second alarm handled", run.logged("Log cleaning task already scheduled"));
        assertEquals(4, run.tasks().size());
    }

    @Test
    public void nothingIsQueuedOnTheFirstRun() throws Exception {
        run.application.sendBroadcast(new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC"));
        run.host.runFor(500);
        assertTrue(run.tasks().isEmpty());
    }
}
