/*
 * Tests the error check queued after each Z run. With no failing task, nothing is shown. A task
 * with too many attempts, or queued too long ago, starts the popup activity and a mailed report.
 * Failed tasks are planted straight into the default Realm. The day is then closed, and the test
 * waits until one more ERROR_CHECK has been added and none is left. Started activities are drained
 * from Robolectric into a list kept for the whole test, so later lookups also see intents started
 * during earlier waits.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import android.content.Intent;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.ui.activities.PopupActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * After each Z run the queue is checked for tasks that keep failing.
 */
public class ErrorCheckJobTest extends LoggedInQueue {

    /**
     * Kept across calls because getNextStartedActivity removes each intent it returns.
     */
    private final List<Intent> started = new ArrayList<>();

    /** What the app has started so far, the popup and the mail client among them. */
    private Intent started(String action, String extra, String text) {
        for (Intent intent; (intent = shadowOf(run.application).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            // Matches on the action and one string extra. Returns null when no intent matches.
            if (action.equals(intent.getAction()) && text.equals(intent.getStringExtra(extra))) {
                return intent;
            }
        }
        return null;
    }

    /** Closes the day and waits for the error check that the Z run adds. */
    private void checkAfterZ() throws Exception {
        // Counted before the close, so the wait needs a newly added ERROR_CHECK even if earlier
        // ones were logged.
        final int checks = Collections.frequency(run.log(), "Task added, type: ERROR_CHECK - []");
        run.register.closeDay();
        run.runUntil("the error check done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(run.log(), "Task added, type: ERROR_CHECK - []") > checks
                        && run.task(Task.TaskType.ERROR_CHECK) == null;
            }
        });
    }

    private void reportMailed(final String message) throws Exception {
        run.runUntil("the crash report mailed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Called with empty arguments only to drain new intents into the list; its result
                // is ignored.
                started("", "", "");
                for (Intent intent : started) {
                    // ACTION_SENDTO is the mail intent, and its text must contain the error-check
                    // line.
                    if (Intent.ACTION_SENDTO.equals(intent.getAction())
                            && intent.getStringExtra(Intent.EXTRA_TEXT).contains(message)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Plants a JOURNAL task already marked sent, with the given attempt count and a queue time the
     * given milliseconds in the past.
     */
    private void failedTask(final int attempts, final long age) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // copyToRealm inside the transaction stores the new task, and the setters below
                // then change the stored copy.
                Task task = realm.copyToRealm(TaskFactory.createJournalTask("19990101"));
                task.setAttempts(attempts);
                task.setSent(true);
                task.setTime(System.currentTimeMillis() - age);
            }
        });
        realm.close();
    }

    @Test
    public void failingTasksRaiseThePopupAndAReport() throws Exception {
        String show = "fi.dalrenor.casiovektoriclient.services.PopupActivity.SHOW";
        String message = "fi.dalrenor.casiovektoriclient.services.PopupActivity.MESSAGE";
        checkAfterZ();
        // With no failing task, the first check starts no age popup.
        assertNull(started(show, message, run.application.getString(R.string.popup_error_age)));

        // Three attempts, queued nine hours (32,400,000 ms) ago: too old, but not too many
        // attempts. The report's format arguments false and true below match this.
        failedTask(3, 9 * 3600 * 1000L);
        checkAfterZ();
        Intent popup = started(show, message, run.application.getString(R.string.popup_error_age));
        // The popup intent must resolve to PopupActivity and carry the error title.
        assertEquals(PopupActivity.class.getName(), popup.resolveActivity(run.application.getPackageManager()).getClassName());
        assertEquals(run.application.getString(R.string.title_popup_error),
                popup.getStringExtra("fi.dalrenor.casiovektoriclient.services.PopupActivity.TITLE"));
        reportMailed(run.application.getString(R.string.acra_from_errorcheck, false, true));

        // 641 attempts on a task just queued, while the nine-hour task remains, so both conditions
        // are reported and both format arguments are true.
        failedTask(641, 0);
        checkAfterZ();
        assertNotNull(started(show, message, run.application.getString(R.string.popup_error_max_and_age)));
        reportMailed(run.application.getString(R.string.acra_from_errorcheck, true, true));
    }
}
