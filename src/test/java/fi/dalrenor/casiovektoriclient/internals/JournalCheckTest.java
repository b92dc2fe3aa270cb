/*
 * Exercises the journal check task two ways. One run covers a range of business days. Another,
 * without arguments, sends the latest journal again once it has grown since its last upload.
 * sentAsItIs waits until the server's copy equals the file on disk and both journal task types
 * have left the queue. A day written in another form makes the check fail and stay queued.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.LoggedInQueue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import standin.Register;

import static org.junit.Assert.*;

/**
 * Journals checked over a range of days, and those changed since the last upload.
 */
public class JournalCheckTest extends LoggedInQueue {

    private void sentAsItIs(final File journal, final String id) throws Exception {
        run.runUntil("the journal sent as it is", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The file is read again on each poll, so the comparison is made against its
                // current contents.
                return Arrays.equals(FileUtils.readFileToByteArray(journal), run.server.journal(id))
                        && run.task(Task.TaskType.JOURNAL) == null && run.task(Task.TaskType.JOURNAL_CHECK) == null;
            }
        });
    }

    @Test
    public void byRangeAndSinceTheLastUpload() throws Exception {
        run.register.sell("000042", "Coffee", 250, false);
        String day = run.register.getBizDate();
        File journal = new File(Register.journalDirectory(), "log_" + day + ".txt");
        // Threads alive before the task. The later wait on poolThreadsEndedSince uses this set to
        // tell which threads were started afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        run.add(TaskFactory.createJournalCheckRangeTask(day, day));
        sentAsItIs(journal, "01-" + day);
        run.runUntil("the check service's worker ended", AppRun.poolThreadsEndedSince(before));
        // The sent file's absolute path is stored under the latest-uploaded-journal preference.
        assertEquals(journal.getAbsolutePath(), run.preferences().getString(
                run.application.getString(fi.dalrenor.casiovektoriclient.R.string.pref_latestuploadedjournal), null));

        // the day goes on: the latest journal has grown since it was sent
        run.register.sell("000043", "Tea", 200, false);
        // The argument-less check looks at the latest journal, which has grown, so it is sent
        // again under the same id.
        run.add(new Task(Task.TaskType.JOURNAL_CHECK));
        sentAsItIs(journal, "01-" + day);
        assertTrue(run.log().toString(), run.log().contains("Sent journal for #" + day));
    }

    @Test
    public void aDayGivenInAnotherFormFailsTheCheck() throws Exception {
        run.register.sell("000042", "Coffee", 250, false);
        // The day is written with dots, unlike the register's business dates used elsewhere.
        run.add(new Task(Task.TaskType.JOURNAL_CHECK, "01.01.2024"));
        run.runUntil("the check failed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Task check = run.task(Task.TaskType.JOURNAL_CHECK);
                // A counted attempt with the task still queued shows that the check failed and
                // awaits a retry.
                return check != null && check.getAttempts() > 0;
            }
        });
        assertTrue(run.log().toString(), run.log().toString().contains("Task error"));
    }
}
