/*
 * Follows the receipt task from sale to service. A finalized sale is sent and its JSON checked.
 * Training receipts, and receipts older than the register's creation time, are processed without
 * being sent. Receipt tasks given in each argument layout all find the same receipt, while a task
 * naming a receipt that was never sold stays queued and is retried.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import fi.dalrenor.casiovektoriclient.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Receipts go from the register to the web service through the queue.
 */
public class ReceiptJobTest extends LoggedInQueue {

    @Test
    public void aFinalizedSaleIsSent() throws Exception {
        // sellAndSend returns the receipt id, which is also the server's lookup key.
        JSONObject receipt = run.server.receipt(run.sellAndSend("000042", "Coffee", 250));
        assertEquals(1, receipt.getJSONArray("lineitems").length());
        assertEquals("000042", receipt.getJSONArray("lineitems").getJSONObject(0).getString("ITEMCODE"));
        assertEquals(250, receipt.getJSONObject("summary").getInt("SALESTTLAMT"));
    }

    @Test
    public void trainingAndOldReceiptsAreSkipped() throws Exception {
        String training = run.register.sell("000042", "Coffee", 250, true);
        // A training sale's task ends with this log line, and nothing reaches the service.
        run.runUntil("the training receipt done", run.logged("Processed training receipt #000001"));
        assertNull(run.server.receipt(training));

        // A creation time in 2999 makes every sale older than the register. commit writes it
        // before the next sale is made.
        run.preferences().edit().putString(run.application.getString(R.string.pref_pos_createdat), "29991231000000").commit();
        String old = run.register.sell("000042", "Coffee", 250, false);
        run.runUntil("the old receipt done", run.logged("Ancient receipt encountered, skipping #000002"));
        run.runUntil("the task done", run.noTask(Task.TaskType.RECEIPT));
        assertNull(run.server.receipt(old));
    }

    @Test
    public void everyArgumentLayoutFindsTheReceiptAndAMissingOneIsRetried() throws Exception {
        // Paused so the sale's own RECEIPT task stays queued next to the hand-made ones.
        run.taskManager.setRunning(false);
        String id = run.register.sell("000042", "Coffee", 250, false);
        run.runUntil("the finalized receipt's task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.task(Task.TaskType.RECEIPT) != null;
            }
        });
        String[] parts = id.split("-");
        String bizDate = run.register.getBizDate();
        // Four layouts of the same receipt, with and without the business date and with trailing
        // flags. Each one must find the receipt.
        run.add(new Task(Task.TaskType.RECEIPT, parts[0], parts[1], parts[2]));
        run.add(new Task(Task.TaskType.RECEIPT, parts[0], parts[1], parts[2], "false"));
        run.add(new Task(Task.TaskType.RECEIPT, parts[0], bizDate, parts[1], parts[2]));
        run.add(new Task(Task.TaskType.RECEIPT, parts[0], bizDate, parts[1], parts[2], bizDate, "true"));
        // Receipt 999999 was never sold, so this task cannot succeed.
        final Task missing = TaskFactory.createReceiptTask(parts[0], "999999", parts[2], true);
        run.add(missing);
        run.taskManager.setRunning(true);
        run.runUntil("the missing receipt's task tried twice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every other task has finished; the one left has been tried at least twice.
                return run.tasks().size() == 1 && run.tasks().get(0).getAttempts() >= 2;
            }
        });

        assertEquals(missing.getId(), run.tasks().get(0).getId());
        // The failing task is still marked sent.
        assertTrue(run.tasks().get(0).isSent());
        assertNotNull(run.server.receipt(id));
        // a receipt that the server holds is sent again as an update
        assertTrue(run.log().contains("Sending updated receipt #000001"));
        // The missing receipt's failures are logged as not found.
        assertTrue(run.log().contains("Task error: Receipt not found"));
    }
}
