package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Before the first sync, the sync alarm queues nothing. Its routine tasks after the first sync are
 * in LoginTest, which follows a log-in through the first run.
 */
public class ScheduledSyncTest extends LoggedInQueue {

    @Before
    public void setUp() throws Exception {
        run.taskManager.setRunning(false);
    }

    @Test
    public void nothingIsQueuedOnTheFirstRun() throws Exception {
        run.application.sendBroadcast(new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_ADD_SYNC"));
        run.host.runFor(500);
        assertTrue(run.tasks().isEmpty());
    }
}
