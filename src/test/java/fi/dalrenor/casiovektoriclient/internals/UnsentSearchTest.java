package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import android.content.ContentValues;

import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.sales.transactions.ArchievedSale;
import fi.dalrenor.casiovektoriclient.services.UnsentReceiptCheckService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The search for receipts that the web service lacks or holds in an older form.
 */
public class UnsentSearchTest extends LoggedInQueue {

    /**
     * The tally text doubles as the wait label and as the required end of a log message. Requiring
     * both search and receipt tasks to be gone makes the wait cover the resends the search queues,
     * not just the search itself.
     */
    private void searchUntil(final String tally, Task search) throws Exception {
        run.add(search);
        run.runUntil(tally, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (run.task(Task.TaskType.FIND_UNSENT) != null || run.task(Task.TaskType.RECEIPT) != null) {
                    return false;
                }
                for (String message : run.log()) {
                    if (message.endsWith(tally)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void byDateRangeAndByZCounter() throws Exception {
        // sellAndSend returns the sent sale's key, which is later split on dashes into the
        // selection arguments of the archived-sale row.
        String sent = run.sellAndSend("000042", "Coffee", 250);
        // With the queue stopped, the second sale is recorded but never sent, so its receipt task
        // can be dropped before anything delivers it.
        run.taskManager.setRunning(false);
        final String lost = run.register.sell("000043", "Tea", 200, false);
        String day = run.register.getBizDate();
        String zCounter = run.register.getZCounter();
        run.register.closeDay();
        run.runUntil("the Z report's task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.task(Task.TaskType.ZREPORT) != null;
            }
        });
        // the second sale's task is lost, and this test does without the Z report
        run.drop(Task.TaskType.RECEIPT, Task.TaskType.ZREPORT);
        // the register corrects the first sale after it was sent
        ContentValues corrected = new ContentValues();
        // An update time far in the future makes the local copy newer than the one the server
        // holds, so the search counts it as needing a resend.
        corrected.put("UPDATEDATETIME", "29991231235959");
        // Each dash-separated part of the key fills one placeholder of the archived-sale
        // selection, in order.
        String[] key = sent.split("-");
        run.application.getContentResolver().update(Table.getUri(ArchievedSale.class), corrected,
                Table.getSelection(ArchievedSale.class), key);
        run.taskManager.setRunning(true);

        // Searching only the closing day's date finds both sales: the corrected one needs a resend
        // and the lost one is unknown to the server.
        searchUntil("need to resend 1,\nunknown till now: 1", TaskFactory.createDateRangeTask(day, day));
        run.runUntil("both receipts sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.server.receipt(lost) != null && run.log().contains("Sending updated receipt #000001")
                        && run.task(Task.TaskType.RECEIPT) == null;
            }
        });
        // The server keeps the corrected update time converted to UTC, which proves the updated
        // receipt replaced the first copy.
        assertEquals(fi.dalrenor.casio.System.convertToUTC("29991231235959"),
                run.server.receipt(sent).getJSONObject("summary").getString("UPDATEDATETIME"));

        // After the resends, a search by the day's Z counter finds both receipts already on the
        // server and nothing left to send.
        searchUntil("cloud received already: 2,\nneed to resend 0,\nunknown till now: 0",
                new Task(Task.TaskType.FIND_UNSENT, "ZREPORT", zCounter));
    }

    /**
     * Collects, in log order, every log message that begins with the unsent-check tally prefix;
     * each finished search writes one.
     */
    private List<String> tallies() {
        List<String> tallies = new ArrayList<>();
        for (String message : run.log()) {
            if (message.startsWith("Unsent check tally")) {
                tallies.add(message);
            }
        }
        return tallies;
    }

    @Test
    public void aDateRangeAfterAZCounterOnTheSameServiceChecksEveryDate() throws Exception {
        // The queue is stopped so neither sale is sent and only the two searches act on them.
        run.taskManager.setRunning(false);
        String earlier = run.register.sell("000042", "Coffee", 250, false);
        run.register.sell("000043", "Tea", 200, false);
        String today = run.register.getBizDate();
        String zCounter = run.register.getZCounter();
        run.register.closeDay();
        // the first sale was made the day before
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // Formats the calendar day before today as yyyyMMdd; Locale.US keeps the digits ASCII
        // whatever the default locale is.
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
        ContentValues moved = new ContentValues();
        // Appending 120000 gives noon in the yyyyMMddHHmmss form of the creation time, which moves
        // the first sale into the previous day.
        moved.put("CREATEDATETIME", yesterday + "120000");
        run.application.getContentResolver().update(Table.getUri(ArchievedSale.class), moved,
                Table.getSelection(ArchievedSale.class), earlier.split("-"));

        // Snapshot of the live threads before the service starts, so the final wait can tell which
        // pool threads the searches created.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // The Z-counter search runs first on the same service, and the date range that follows
        // must still check both dates: the moved sale lies on the earlier date, so both tallies
        // must report two local receipts.
        UnsentReceiptCheckService.startForZCounter(run.application, zCounter);
        UnsentReceiptCheckService.startForDateRange(run.application, yesterday, today);
        run.runUntil("both tallies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tallies().size() == 2;
            }
        });
        for (String tally : tallies()) {
            assertTrue(tally, tally.contains("receipts found locally: 2,"));
        }
        run.runUntil("the service's worker ended", AppRun.poolThreadsEndedSince(before));
    }
}
