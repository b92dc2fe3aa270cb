/*
 * Tests synchronising the register's tables with the web service by each method. Pull replaces
 * local item rows with the server's, push sends local rows up, and two-way merges both sides.
 * Items come from one builder and are written either through the register's content provider or
 * onto the server's CIA001 table, as another terminal would do. Each sync runs as a SYNC task. The
 * wait ends once the server records one more sync status and the task is either gone or holds a
 * failed attempt. Per-table tokens read through TableSync show which tables completed. The restart
 * request is looked for among the broadcasts Robolectric has recorded.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import android.content.Intent;

import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.messaging.BroadcastConstants;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.item.Item;
import fi.dalrenor.casio.model.settings.ClerkConsolidationSettings;
import fi.dalrenor.casio.model.system.TaxMaster;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Item tables synchronised with the web service, each method through a SYNC task.
 */
public class SyncJobTest extends LoggedInQueue {

    /**
     * Sets the fields an item row is built with at version V470. Created and updated times both
     * take the given value; tests give local rows a later one than the server's 20240101120000.
     */
    private static Item item(String code, String name, String updated) {
        Item item = new Item(Version.VERSION.V470);
        item.setFieldValue("ITEMCODE", code);
        item.setFieldValue("ITEMNAME", name);
        item.setFieldValue("UNITPRICE", 250L);
        item.setFieldValue("TAXCODE_1", "01");
        item.setFieldValue("AUTOUPFLG", "0");
        item.setFieldValue("UNUSABLEFLG", "0");
        item.setFieldValue("SETMAINFLG", "0");
        item.setFieldValue("PROPERTY", "0");
        item.setFieldValue("CREATEDATETIME", updated);
        item.setFieldValue("UPDATEDATETIME", updated);
        return item;
    }

    /** The register's own edit of its item table. */
    private void localItem(String code, String name, String updated) {
        Item item = item(code, name, updated);
        // Inserted at the item table's URI through the content resolver, as an edit made on the
        // register would be.
        run.application.getContentResolver().insert(Table.getUri(item), item.getContentValues());
    }

    /** Another terminal of the account sends an item to the web service. */
    private void serverItem(String code, String name) throws Exception {
        // Server items always carry the 20240101120000 stamp, whatever the local rows hold.
        run.server.putItem(serial, "CIA001", item(code, name, "20240101120000").getJson(true));
    }

    private List<String> localItems() throws Exception {
        List<String> codes = new ArrayList<>();
        // Code and name pairs are sorted, so the assertions compare a fixed string whatever order
        // the query returns.
        for (Object row : DataAccess.instance.typedQuery(Item.class)) {
            codes.add(((Item) row).getField("ITEMCODE").getValue() + " " + ((Item) row).getField("ITEMNAME").getValue());
        }
        Collections.sort(codes);
        return codes;
    }

    private void sync(SynchronizationService.SyncMethod method) throws Exception {
        // Status count before the task, so the wait needs a status added by this sync.
        final int done = run.server.syncStatuses(serial).size();
        run.add(TaskFactory.createSyncTask(method));
        run.runUntil("the sync done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // done, or failed and left for a later round
                Task task = run.task(Task.TaskType.SYNC);
                return run.server.syncStatuses(serial).size() > done && (task == null || task.getAttempts() > 0);
            }
        });
    }

    private boolean restartRequested() {
        // Any REQUEST_RESTART_ACTION broadcast sent so far counts, since the list holds every
        // broadcast sent.
        for (Intent intent : shadowOf(run.application).getBroadcastIntents()) {
            if (BroadcastConstants.REQUEST_RESTART_ACTION.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pullTakesTheServersItemsAndDropsOthers() throws Exception {
        serverItem("000001", "From server");
        localItem("000002", "Only here", "20240101120000");
        // Threads alive before the sync, so the final wait can tell when the service's worker
        // ends.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        sync(SynchronizationService.SyncMethod.PULL);

        // The local-only 000002 is dropped and the server's item takes its place.
        assertEquals("[000001 From server]", localItems().toString());
        assertTrue(run.server.syncStatuses(serial).get(0).getBoolean("status"));
        // A pull asks for a restart; the push test below shows that a push does not.
        assertTrue(restartRequested());
        run.runUntil("the sync service's worker ended", AppRun.poolThreadsEndedSince(before));
    }

    @Test
    public void pushSendsLocalChangesAndUpdatesHeldItems() throws Exception {
        serverItem("000001", "Old name");
        localItem("000001", "New name", "20240101130000");
        localItem("000002", "Only here", "20240101130000");
        sync(SynchronizationService.SyncMethod.PUSH);

        // The local row's later update overwrites the server's name, and the local-only item is
        // created on the server.
        assertEquals("New name", run.server.item(serial, "CIA001", "000001").getString("ITEMNAME"));
        assertEquals("Only here", run.server.item(serial, "CIA001", "000002").getString("ITEMNAME"));
        assertFalse(restartRequested());
    }

    @Test
    public void twoWayMeetsInTheMiddle() throws Exception {
        serverItem("000001", "From server");
        localItem("000002", "From here", "20240101130000");
        sync(SynchronizationService.SyncMethod.TWOWAY);
        // Each side gains the other's item.
        assertEquals("[000001 From server, 000002 From here]", localItems().toString());
        assertEquals("From here", run.server.item(serial, "CIA001", "000002").getString("ITEMNAME"));

        // removed from the server by another terminal: removed here too
        run.server.putItem(serial, "CIA001", new JSONObject().put("ITEMCODE", "000001"));
        // A DELETE task for CIA001 clears that table's items on the server.
        Task delete = new Task(Task.TaskType.DELETE, "CIA001");
        run.add(delete);
        run.runUntil("the server's items deleted", run.noTask(Task.TaskType.DELETE));
        assertTrue(run.server.itemIds(serial, "CIA001").isEmpty());
        // The next two-way sync takes the emptied server side and removes both local rows.
        sync(SynchronizationService.SyncMethod.TWOWAY);
        assertEquals("[]", localItems().toString());
    }

    @Test
    public void onlyATableWithoutErrorsAdvancesItsToken() throws Exception {
        serverItem("000001", "Fine");
        // A tax row with a field its table lacks makes TaxMaster fail, while the item table
        // succeeds.
        run.server.putItem(serial, "CSM001", new JSONObject().put("TAXCODE", "01").put("NOSUCHFIELD", "x"));
        sync(SynchronizationService.SyncMethod.PULL);

        // 19700101000000 is the token of a table never synced. Only the item table has moved past
        // it.
        assertNotEquals("19700101000000", new TableSync(Item.class).lastSync);
        assertEquals("19700101000000", new TableSync(TaxMaster.class).lastSync);
        // The sync reports a failed status, and the task keeps one failed attempt for a later
        // round.
        assertFalse(run.server.syncStatuses(serial).get(0).getBoolean("status"));
        assertTrue(run.log().toString().contains("Synchronization failed"));
        assertEquals(1, run.task(Task.TaskType.SYNC).getAttempts());
    }

    @Test
    public void aCleanSyncAfterAFailedOneOnTheSameServiceIsReportedClean() throws Exception {
        run.server.putItem(serial, "CSM001", new JSONObject().put("TAXCODE", "01").put("NOSUCHFIELD", "x"));
        // Started on the service directly rather than as a task. One host step lets it begin.
        SynchronizationService.start(run.application, SynchronizationService.SyncMethod.PULL);
        run.host.step();
        // the host is not stepped until the next sync is asked for, so the service keeps running
        long deadline = System.currentTimeMillis() + 60000;
        // Polls in real time for up to 60 seconds until the first status arrives.
        while (run.server.syncStatuses(serial).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // another terminal mends the row, and the next sync follows on the same service
        run.server.putItem(serial, "CSM001", new JSONObject().put("TAXCODE", "01").put("TAXNAME", "VAT"));
        SynchronizationService.start(run.application, SynchronizationService.SyncMethod.PULL);
        run.runUntil("the second sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.server.syncStatuses(serial).size() == 2;
            }
        });
        // The first status stays failed and the second, with the row mended, reports success: the
        // earlier failure does not carry over.
        assertFalse(run.server.syncStatuses(serial).get(0).getBoolean("status"));
        assertTrue(run.server.syncStatuses(serial).get(1).getBoolean("status"));
    }

    @Test
    public void deletingTheRunningSyncCancelsItAfterTheCurrentTable() throws Exception {
        // the web service's rate limit slows every request down, so there is time to cancel
        run.server.setRateLimit(600, 60000);
        // Two-way, so the sync walks through several tables in turn.
        run.add(TaskFactory.createSyncTask(SynchronizationService.SyncMethod.TWOWAY));
        // Waiting until TaxMaster starts means a table is in progress when the delete arrives.
        run.runUntil("the sync running", run.logged("Synchronizing TaxMaster (CSM001): last successful sync: 19700101000000"));
        Task sync = run.task(Task.TaskType.SYNC);
        Intent delete = sync.createDeleteIntent();
        // The delete intent also carries the task's position in the queue list.
        delete.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK_POSITION", run.tasks().indexOf(sync));
        run.application.sendBroadcast(delete);
        run.runUntil("the sync cancelled", run.logged("Cancelled sync task removed"));

        assertNull(run.task(Task.TaskType.SYNC));
        // Both the request to cancel and the sync's stop are logged.
        assertTrue(run.log().contains("Cancelling synchronization."));
        assertTrue(run.log().contains("Sync cancelled."));
        // the last table was never reached
        assertEquals("19700101000000", new TableSync(ClerkConsolidationSettings.class).lastSync);
    }

    @Test
    public void anItemThatTheServerHoldsIsFoundByItsId() throws Exception {
        serverItem("000001", "Held");
        // A one-element array lets the anonymous callback hand back either the JSON or the
        // exception.
        final Object[] answer = new Object[1];
        VektoriAPI.request.checkItem("CIA001", "000001", new VektoriRequester.VektoriAPICallback<JSONObject>() {
            @Override
            public void success(JSONObject value) {
                answer[0] = value;
            }

            @Override
            public void failure(Exception ex) {
                answer[0] = ex;
            }
        });
        run.runUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        // The failure message shows the answer, so an exception is visible if the lookup failed.
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof JSONObject);
    }
}
