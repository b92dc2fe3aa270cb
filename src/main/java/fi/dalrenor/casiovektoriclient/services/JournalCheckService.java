/*
 * Checks recently created journals against the Vektori server one at a time and broadcasts the
 * business dates that did not match. onHandleIntent first builds the journals list in one of three
 * ways: a date range, everything since the latest upload or creation time, or one bizDate plus the
 * day before it. It then starts checkNext on a single-thread executor. Each API callback records a
 * mismatch and queues checkNext again, so checks run strictly in sequence. When the list runs out
 * or a request fails, broadcastResult sends ACTION_JOURNAL_CHECK_COMPLETE and sets finished.
 * Meanwhile the handler thread polls that flag, so onHandleIntent does not return before the
 * result is out.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.meta.Journal;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ensure that recently created journals match on the Vektori server.
 * The business dates of journals that do not match on the server are
 * returned for re-upload.
 */

public class JournalCheckService extends IntentService {
    /**
     * Queue of journals still to check. It is refilled for each intent and drained from the front
     * by checkNext.
     */
    private List<Journal> journals;
    /**
     * Business dates whose journal did not match. A new list is made for each intent and sent as
     * the EXTRA_BIZDATES broadcast extra.
     */
    private ArrayList<String> mismatchedBizDates;
    /**
     * One thread, so checkNext runs never overlap, even when they are queued from API callbacks.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * The handler thread waits on this monitor with a 200 ms timeout, so the finished flag is
     * rechecked at least that often.
     */
    private final Object lock = new Object();
    /**
     * Written by broadcastResult and read by the polling loop, always through the synchronized
     * accessors.
     */
    private boolean finished = false;

    public JournalCheckService() {
        super(JournalCheckService.class.getSimpleName());
    }

    /**
     * Finds the given bizDate and the previous day's journals and checks each.
     */
    public static void startForBizDate(Context context, String terminalNumber,
                                       String latestUploaded, String createdAt,
                                       String bizDate) {
        // onHandleIntent reads these extras back. With no STARTDATE/ENDDATE given, the non-null
        // BIZDATE selects the bizDate-and-previous-day branch.
        Intent intent = new Intent(context, JournalCheckService.class);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.TERMINALNUMBER", terminalNumber);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.CREATEDAT", createdAt);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.LATEST_UPLOADED_JOURNAL", latestUploaded);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.BIZDATE", bizDate);
        context.startService(intent);
    }

    /**
     * Both dates use the eight-digit yyyyMMdd form parsed by listJournalsBetween. When both are
     * set, they take precedence over bizDate and createdAt.
     */
    public static void startForDateRange(Context context, String terminalNumber,
                                         String latestUploaded, String createdAt,
                                         String startDate, String endDate) {
        Intent intent = new Intent(context, JournalCheckService.class);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.TERMINALNUMBER", terminalNumber);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.CREATEDAT", createdAt);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.LATEST_UPLOADED_JOURNAL", latestUploaded);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.STARTDATE", startDate);
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.extra.ENDDATE", endDate);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there are no parameters, so failure is broadcast at once.
        if(intent == null) {
            broadcastResult(false, new Exception("No parameters passed to JournalCheckService"));
            return;
        }
        // Reset because the same instance may handle several queued intents, and an earlier one
        // leaves this flag set to true.
        finished = false;
        String terminalNumber = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.TERMINALNUMBER");
        String createdAt = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.CREATEDAT");
        String latestUploaded = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.LATEST_UPLOADED_JOURNAL");
        String bizDate = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.BIZDATE");
        String startDate = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.STARTDATE");
        String endDate = intent.getStringExtra("fi.dalrenor.casiovektoriclient.services.extra.ENDDATE");
        mismatchedBizDates = new ArrayList<>();
        // Get the journals that we will check.
        try {
            // Precedence is: a full date range, then an explicit bizDate, then the
            // since-latest-upload listing.
            if(startDate != null && endDate != null) {
                // Recheck for specific range of dates only.
                journals = listJournalsBetween(terminalNumber, startDate, endDate);
            } else {
                if(bizDate == null) {
                    // Check all journals uploaded since latest upload, if any.
                    journals = listJournalsSince(terminalNumber, createdAt, latestUploaded);
                } else {
                    // When a bizdate has been specified, check that and the previous day.
                    journals = findJournals(terminalNumber, bizDate);
                }
            }
        } catch (ParseException | IllegalStateException e) {
            // A ParseException comes from the date strings and an IllegalStateException from
            // previousDay. Either one ends the run before any server call is made.
            broadcastResult(false, e);
            return;
        }
        // Start the calls to Vektori, running them one after another.
        executor.execute(checkNext);
        // The first check was only queued. The loop holds the handler thread until broadcastResult
        // sets finished, on success or on failure.
        while(!isFinished()) {
            // keep running until the result has been broadcast
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (lock) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued check run but refuses new ones.
        executor.shutdown();
    }

    private List<Journal> listJournalsBetween(String terminalNumber, String startDate, String endDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return fi.dalrenor.casio.System.listJournals(terminalNumber, sdf.parse(startDate), sdf.parse(endDate));
    }

    private List<Journal> listJournalsSince(String terminalNumber, String createdAt, String latestUploaded) throws ParseException {
        if (latestUploaded != null) {
            Log.d(this, "Finding journals changed since upload of " + latestUploaded);
        } else {
            Log.d(this, "Finding journals since " + createdAt);
        }
        // createdAt must be a fourteen-digit timestamp down to seconds. latestUploaded is passed
        // through unparsed and may be null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return fi.dalrenor.casio.System.listJournals(terminalNumber, latestUploaded, sdf.parse(createdAt));
    }

    private List<Journal> findJournals(String terminalNumber, String bizDate) {
        // Get the journal for the given bizDate, if it exists.
        // Combine it to the date before it, if that exists.
        List<Journal> js = new ArrayList<>();
        // Each journal is added only if exists() is true, so the result holds zero, one or two
        // journals, with bizDate first.
        Journal j1 = new Journal(terminalNumber, bizDate);
        if(j1.exists()) {
            js.add(j1);
        } else {
            Log.e(this, "Did not find journal for %1$s", bizDate);
        }
        // An unparsable bizDate raises IllegalStateException, which onHandleIntent reports as a
        // failure.
        String date2 = previousDay(bizDate);
        Journal j2 = new Journal(terminalNumber, date2);
        if(j2.exists()) {
            js.add(j2);
        } else {
            Log.d(this, "Did not find journal for previous date, %1$s", date2);
        }
        return js;
    }

    /**
     * Subtracting a day through Calendar rolls month and year boundaries correctly: the first day
     * of a month yields the last day of the previous month. Parsing and formatting use the same
     * pattern and zone, so the result keeps the yyyyMMdd form.
     */
    private String previousDay(String bizDate) {
        try {
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse(bizDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized because the flag is set on executor or callback threads and read on the handler
     * thread.
     */
    private synchronized void setFinished(boolean done) {
        finished = done;
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Check each journal and, when done, broadcast the business dates of the journals that did not match on the server.
     */

    private final Runnable checkNext = new Runnable() {
        @Override
        public void run() {
            Log.e(this, "Journals left to be checked: %1$d", journals.size());
            // Removing the head means each journal is checked once. An empty list, including one
            // where no journals were found, ends with success and the dates gathered so far.
            if(journals.size() > 0) {
                checkJournal(journals.remove(0));
            } else {
                // All journals have been checked.
                finishCheck(true);
            }
        }
    };

    private void checkJournal(final Journal journal) {
        // A false result records the journal's bizDate, and then the next check is queued. On
        // failure the remaining journals are skipped and a failure is broadcast carrying the
        // mismatches found before the abort.
        VektoriAPI.request.checkJournal(journal, new VektoriRequester.VektoriAPICallback<Boolean>() {
            @Override
            public void success(Boolean matches) {
                onResult(matches);
            }

            public void onResult(Boolean matches) {
                if(!matches) {
                    mismatchedBizDates.add(journal.getBizDate());
                }
                executor.execute(checkNext); // Continue with the next in the queue
            }

            @Override
            public void failure(Exception error) {
                broadcastResult(false, error); // Abort
            }
        });
    }

    /**
     * A normal finish carries no exception.
     */
    private void finishCheck(boolean success) {
        broadcastResult(success, null);
    }

    private void broadcastResult(boolean success, Throwable e) {
        Intent intent = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_JOURNAL_CHECK_COMPLETE");
        Bundle extras = new Bundle();
        extras.putBoolean("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", success);
        // The message counts the mismatched dates. After an abort, it counts only those found
        // before the failure.
        extras.putString("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE", String.format(Locale.getDefault(),"Found %1$d journals to be sent", mismatchedBizDates.size()));
        extras.putStringArrayList("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_BIZDATES", mismatchedBizDates);
        if(e != null) {
            extras.putSerializable("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION", e);
        }
        intent.putExtras(extras);
        sendBroadcast(intent);
        // Set last, so the handler thread exits only after sendBroadcast has been called.
        setFinished(true);
    }
}
