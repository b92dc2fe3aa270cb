package fi.dalrenor.casiovektoriclient.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.sales.transactions.ArchievedSale;
import fi.dalrenor.casio.model.sales.transactions.DailySale;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests.
 */
public class UnsentReceiptCheckService extends IntentService{

    /**
     * Intent extra keys; the date range is passed as two strings parsed in yyyyMMdd form.
     */
    private static final String EXTRA_STARTDATE = "fi.dalrenor.casiovektoriclient.services.extra.STARTDATE";
    private static final String EXTRA_ENDDATE = "fi.dalrenor.casiovektoriclient.services.extra.ENDDATE";
    private static final String EXTRA_ZCOUNTER = "fi.dalrenor.casiovektoriclient.services.extra.ZCOUNTER";
    private static final String EXTRA_BIZDATE = "fi.dalrenor.casiovektoriclient.services.extra.BIZDATE";


    /**
     * Selections are built once and reused for every query with the matching argument count.
     */
    private static final String zcounterSelection = DataAccess.buildSelection("ZCOUNTER");
    private static final String zcounterBizdateSelection = DataAccess.buildSelection("ZCOUNTER", "BIZDATE");

    // Set when date range check is requested
    private List<Date> pendingDates;

    // Shared list of tasks that need to be queued
    private ArrayList<Task> pendingTasks;

    // Service runs in it's own thread of execution, but MUST handle single requests ONLY.
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private boolean searching = false;      // Either runnning EOD/EOM search that terminates immediately, or a larger search with multi-step process
    private final Object lock = new Object();
    private boolean finished = false;
    private int totalReceipts = 0;
    private int receivedCount = 0;
    private int resendCount = 0;
    private int unknownCount = 0;

    public UnsentReceiptCheckService() {
        super("UnsentReceiptCheckService");
    }


    /**
     * Starts this service to perform action CheckReceiptStatus with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startForDateRange(Context context, String startDate, String endDate) {
        Intent intent = new Intent(context, UnsentReceiptCheckService.class);
        intent.putExtra(EXTRA_STARTDATE, startDate);
        intent.putExtra(EXTRA_ENDDATE, endDate);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action CheckReceiptStatus with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startForZCounter(Context context, String zCounter) {
        Intent intent = new Intent(context, UnsentReceiptCheckService.class);
        intent.putExtra(EXTRA_ZCOUNTER, zCounter);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action CheckReceiptStatus with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startForZCounterAndBizDate(Context context, String zCounter, String bizDate) {
        Intent intent = new Intent(context, UnsentReceiptCheckService.class);
        intent.putExtra(EXTRA_ZCOUNTER, zCounter);
        intent.putExtra(EXTRA_BIZDATE, bizDate);

        context.startService(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            broadcastResult(false, new Exception("No parameters passed to UnsentReceiptCheckService"));
            return;
        }

        // Counters, flags and the task list are reset for each intent so the tally broadcast only
        // covers this request.
        searching = false;
        finished = false;
        totalReceipts = 0;
        receivedCount = 0;
        resendCount = 0;
        unknownCount = 0;
        pendingTasks = new ArrayList<>();

        // Both extras are tested first because an intent carrying both would also satisfy the
        // zcounter-only branch.
        if(intent.hasExtra(EXTRA_ZCOUNTER) && intent.hasExtra(EXTRA_BIZDATE)){
            String zcounter = intent.getStringExtra(EXTRA_ZCOUNTER);
            String bizdate = intent.getStringExtra(EXTRA_BIZDATE);

            processZCounterBizDate(zcounter, bizdate);
        }
        else if(intent.hasExtra(EXTRA_ZCOUNTER)){
            String zcounter = intent.getStringExtra(EXTRA_ZCOUNTER);

            processZCounter(zcounter);
        }
        else {
            // Check for reports from the selected time period
            String startDateStr = intent.getStringExtra(EXTRA_STARTDATE);
            String endDateStr = intent.getStringExtra(EXTRA_ENDDATE);

            processDateRange(startDateStr, endDateStr);
        }
        // Requests are handled one at a time: the handler returns only once the result is
        // broadcast, so the next request cannot reset this one's state while it runs.
        while(!isFinished()) {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (lock) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private synchronized void setFinished(boolean done) {
        finished = done;
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    // handle EOD and EOM from casio register
    private void processZCounter(String zcounter) {
        try{
            // Marks a single-lookup run, so the first status response ends it instead of moving to
            // a next date.
            searching = true;
            List<ArchievedSale> reports = DataAccess.instance.typedQuery(ArchievedSale.class, zcounterSelection, new String[]{zcounter});
            // An empty query result reports success with all tallies at zero, without calling the
            // API.
            if(reports.size() > 0){
                sendReceiptStatus(reports);
            }
            else{
                // No need to search if the selected range contained no reports.
                finish(true);
            }
        }
        catch(CasioException e) {
            broadcastResult(false, e);
        }
    }

    // handle single eod or eom query
    private void processZCounterBizDate(String zcounter, String bizDate) {
        try{
            searching = true;
            List<ArchievedSale> reports = DataAccess.instance.typedQuery(ArchievedSale.class, zcounterBizdateSelection, new String[]{zcounter, bizDate});
            if(reports.size() > 0){
                sendReceiptStatus(reports);
            }
            else{
                // No need to search if the selected range contained no reports.
                finish(true);
            }
        }
        catch(CasioException e) {
            broadcastResult(false, e);
        }
    }

    private void processDateRange(String startDateStr, String endDateStr) {
        try {
            // The start and end strings must be in yyyyMMdd form; any other form ends in a
            // ParseException and a failure broadcast.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(formatter.parse(startDateStr));
            Date endDate = formatter.parse(endDateStr);

            pendingDates = new ArrayList<>();
            // The start date is always added, even when it is after the end date. The end date is
            // inclusive, so a start equal to the end gives one date.
            do {
                pendingDates.add(calendar.getTime());
                calendar.add(Calendar.DATE, 1);
            } while (!calendar.getTime().after(endDate));

            // Dates are checked one at a time on the single-thread executor; the next date is only
            // scheduled after the current one finishes.
            executor.execute(nextDateTask);
        }
        catch (ParseException e) {
            broadcastResult(false, e);
        }
    }

    /**
     * Takes the first pending date each time; an empty list means the range is done and success is
     * reported.
     */
    private final Runnable nextDateTask = new Runnable() {
        @Override
        public void run() {
            if(pendingDates.size() > 0){
                checkDate(pendingDates.remove(0));
            }
            else{
                finish(true);
            }
        }
    };

    private void checkDate(Date date){
        try {
            // The quoted '%' is a literal, so the result is the date followed by a wildcard, and
            // LIKE matches any CREATEDATETIME starting with that day.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'%'", Locale.getDefault());
            String dateStr = formatter.format(date);
            List<? extends DailySale> reports = DataAccess.instance.typedQuery(DailySale.class, "CREATEDATETIME LIKE ?", new String[]{dateStr});
            // Archived sales are only searched when the daily sales table has nothing for the
            // date.
            if(reports.size() == 0){
                //Ok, search for archieved reports since none found still.
                reports = DataAccess.instance.typedQuery(ArchievedSale.class, "CREATEDATETIME LIKE ?", new String[]{dateStr});
            }
            if(reports.size() > 0){
                sendReceiptStatus(reports);
            }
            else{
                // If there was no reports for the date, proceed to check if there was reports for the next date.
                executor.execute(nextDateTask);
            }
        } catch (CasioException e) {
            LogEntry.sendFormatted(getApplicationContext(), LogEntry.LogLevel.ERROR, "Exception while searching for receipts:\n%s", e.getMessage());
            broadcastResult(false, e);
        }
    }

    private void sendReceiptStatus(List<? extends DailySale> reports) {
        // JSON-array needed to contain all report ids for which to ask for the status
        try {
            // Accumulates across dates, so it ends up as the total of all reports found in the
            // range.
            totalReceipts += reports.size();

            JSONArray receipts = new JSONArray();
            for (DailySale sale : reports) {
                JSONObject json = new JSONObject();
                json.put("id", sale.getId());
                json.put("zcounter", sale.getZCounter());
                json.put("bizdate", sale.getBusinessDate());
                json.put("updatedatetime", sale.getUpdateDateTime());
                receipts.put(json);
            }

            // Ask if the cloud server has received the reports already or not
            VektoriAPI.request.getReceiptStatus(receipts, new VektoriRequester.VektoriAPICallback<JSONObject>() {
                @Override
                public void success(JSONObject result) {
                    handleReceiptStatus(result);
                }

                @Override
                public void failure(Exception reason) {
                    broadcastResult(false, reason);
                }

                public void handleReceiptStatus(JSONObject response) {
                    try {
                        // See if the Vektori API had missing receipts that need to be (re)sent
                        if (response.has("missing_receipts")) {
                            JSONArray missingReceiptIds = response.getJSONArray("missing_receipts");
                            // Each missing id becomes a task created with the same flag as an
                            // unknown status, and is counted as unknown.
                            addMissingReceipts(missingReceiptIds);
                        } else {
                            JSONArray receipts = response.getJSONArray("receipts");
                            addReceiptStatuses(receipts);
                        }

                        // Single zcounter lookups finish after one response; date range runs
                        // continue with the next pending date.
                        if (searching) {
                            finish(true);
                        } else {
                            executor.execute(nextDateTask);
                        }
                    }
                    catch(JSONException e){
                        broadcastResult(false, e);
                    }
                }

            });
        }
        catch(JSONException e){
            broadcastResult(false, e);
        }
    }

    private void addMissingReceipts(JSONArray ids) {
        try {
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                // Ids must have the form terminal-consecnumber-createdatetime. Any part holding a
                // dash, or an empty trailing part (split drops it), gives a count other than three
                // and is rejected.
                String[] idParts = id.split("-");
                if (idParts.length != 3) throw new IllegalStateException(String.format("Incorrectly formed receipt id, %s", id));

                String terminalNumber = idParts[0];
                String consecNumber = idParts[1];
                String createDateTime = idParts[2];

                pendingTasks.add(TaskFactory.createReceiptTask(terminalNumber, consecNumber, createDateTime, true));
                unknownCount++;

                // Sends a batch as soon as 40 tasks are pending, keeping each broadcast bounded.
                flushTasks(false);
            }

            // Sends whatever is left below the batch size.
            flushTasks(true);
        }
        catch(JSONException e){
            // Rethrown unchecked, so a bad entry stops processing of the whole response.
            throw new IllegalStateException(e);
        }
    }

    private void addReceiptStatuses(JSONArray receipts) {
        try {
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.getJSONObject(i);
                String id = receipt.getString("id");
                String[] idParts = id.split("-");
                if (idParts.length != 3) throw new IllegalStateException(String.format("Incorrectly formed receipt id, %s", id));

                String terminalNumber = idParts[0];
                String consecNumber = idParts[1];
                String createDateTime = idParts[2];

                String status = receipt.getString("status");

                // Check the status for report
                switch (status) {
                    case "received":
                        // Cloud server has received this report, no need to send it
                        receivedCount++;
                        break;
                    case "resend":
                        // Cloud server doesnt have this report, needs to be sent
                        pendingTasks.add(TaskFactory.createReceiptTask(terminalNumber, consecNumber, createDateTime, false));
                        resendCount++;
                        break;
                    case "unknown":
                        // Report not found from Cloud API either, user must check
                        pendingTasks.add(TaskFactory.createReceiptTask(terminalNumber, consecNumber, createDateTime, true));
                        unknownCount++;
                        break;
                }

                flushTasks(false);
            }

            flushTasks(true);
        }
        catch(JSONException e){
            throw new IllegalStateException(e);
        }
    }

    private void flushTasks(boolean force){
        // Execute queued tasks if there's enough of them, or if forced to flush anyway
        if(pendingTasks.size() > 0 && (pendingTasks.size() >= 40 || force)) {
            Intent batchAddTask = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.BATCH_ADD_TASK");
            batchAddTask.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK_LIST", pendingTasks);
            sendBroadcast(batchAddTask);
            // Cleared after sending so the same list collects the next batch.
            pendingTasks.clear();
        }
    }

    private void finish(boolean success) {
        broadcastResult(success, null);
    }

    /**
     * The tally message is sent with both success and failure results.
     */
    private void broadcastResult(boolean success, Throwable e) {
        Intent finished = new Intent("fi.dalrenor.casiovektoriclient.services.broadcasts.ACTION_UNSENT_CHECK_COMPLETE");

        Bundle extras = new Bundle();
        extras.putBoolean("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_SUCCESS", success);
        extras.putString("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_MESSAGE", String.format(Locale.getDefault(), "Unsent check tally,\nreceipts found locally: %1$d,\ncloud received already: %2$d,\nneed to resend %3$d,\nunknown till now: %4$d", totalReceipts, receivedCount, resendCount, unknownCount));

        // The exception is attached only when one is given; Throwable is Serializable, so it fits
        // a Bundle.
        if (e != null) extras.putSerializable("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_EXCEPTION", e);

        finished.putExtras(extras);
        sendBroadcast(finished);
        // Set only after sending, so the handler thread cannot return before the broadcast goes
        // out.
        setFinished(true);
    }
}
