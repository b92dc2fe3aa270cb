/*
 * Sends the Z report described by a queued task. The handler loads the task by id from Realm and
 * splits its argument array into a Z counter, a business date and a clock code. It refuses to send
 * until more than a minute has passed since the task's time. It then posts the report to the
 * Vektori API; an HTTP 422 on that first send triggers one update attempt through the update
 * endpoint. On either successful path, a runnable posted to the listener's handler queues a
 * journal check task and a follow-up Z report task for the business date, then reports success to
 * the callback.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.meta.ZReport;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;
import fi.dalrenor.vektoriapi.RequestException;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class ZReportSender extends BaseHandler {

    /**
     * Passed to the callback when the task is one minute old or less, so a caller can tell a
     * premature attempt apart from a real send failure.
     */
    public static class TooSoonException extends Exception {

        public TooSoonException() {
            super();
        }

        public TooSoonException(String detailMessage) {
            super(detailMessage);
        }
    }

    public ZReportSender(Context context, SyncState state) {
        super(context, state);
    }

    @Override
    public void handle(String taskId, final SyncListener.ResultCallback callback) {
        // The Realm is closed once the arguments and time have been copied into locals; the Task
        // object is not touched after that point.
        Realm realm = Realm.getDefaultInstance();
        Task task = realm.where(Task.class).equalTo("id", taskId).findFirst();
        Log.d(this, "handle() %s", task.toString());

        final String[] args = task.getArgsArray();
        final long time = task.getTime();
        String zCounter = null;
        String bizDate = null;
        String clkCode = null;

        // Arguments are positional: one element gives only the Z counter, two add the business
        // date, three add the clock code. Any other length, including zero, leaves all three null,
        // so the task fails with the null-zcounter error once it passes the age check.
        switch (args.length) {
            case 1:
                zCounter = args[0];
                break;
            case 2:
                zCounter = args[0];
                bizDate = args[1];
                break;
            case 3:
                zCounter = args[0];
                bizDate = args[1];
                clkCode = args[2];
                break;
            default:
                break;
        }

        realm.close();

        //check that it is late enough to even be a zreport
        final long now = System.currentTimeMillis();
        // Example: a task timed 30 000 ms before now gives a difference of 30 000, which is at
        // most 60 000, so it is rejected as too soon; at 60 001 ms it proceeds. Exactly one minute
        // still counts as too soon.
        long difference = now - time;
        if (difference <= 60 * 1000) {
            callback.onResult(false, new TooSoonException(String.format("Too soon to send zreport #%1$s", zCounter)));
            return;
        }
        if (zCounter != null) {
            sendZReport(callback, zCounter, bizDate, clkCode);
        } else {
            callback.onResult(false, new Exception("Null zcounter encountered"));
        }
    }

    /**
     * The terminal number comes from the default shared preferences and falls back to "01" when
     * unset. bizDate may be null here; in that case the journal step later reads the business date
     * from the server response instead.
     */
    private void sendZReport(final SyncListener.ResultCallback callback, String zCounter, String bizDate, String clkCode) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String terminalNumber = preferences.getString(context.getString(R.string.pref_terminalnumber), "01");

        final ZReport zReport = new ZReport(terminalNumber, bizDate, zCounter);
        VektoriAPI.request.sendZreport(zReport, new VektoriRequester.VektoriAPICallback<JSONObject>() {
            @Override
            public void success(JSONObject value) {
                handleSuccess(value);
            }

            public void handleSuccess(JSONObject value) {
                LogEntry.send(context,
                        LogEntry.LogLevel.DEBUG,
                        String.format("Sent zreport #%1$s", zReport.getZCounter()));
                // The follow-up broadcasts and the success result are posted to the listener's
                // handler rather than run inside this API callback.
                listener.getHandler().post(buildJournalBroadcast(callback, value, zReport));
            }

            @Override
            public void failure(Exception e) {
                // Only a RequestException with code 422 leads to the update call. Every other
                // error, including exceptions that are not RequestException, is reported straight
                // to the callback as a failure.
                boolean needsreupload = e instanceof RequestException && ((RequestException) e).getResponseCode() == 422;
                if (needsreupload) {
                    reuploadZReport(zReport, callback);
                } else {
                    callback.onResult(false, e);
                }
            }
        });
    }

    /**
     * Reached only after the first send returned 422. A second 422 here becomes a failure that
     * asks whether the Z run has been completed, so the report is retried at most once per handled
     * task. Unlike the first send, a success on this path logs nothing before posting the
     * follow-up runnable.
     */
    private void reuploadZReport(final ZReport zReport, final SyncListener.ResultCallback callback) {

        LogEntry.send(context,
                LogEntry.LogLevel.DEBUG,
                String.format("Reuploading Z report #%1$s", zReport.getZCounter()));

        VektoriAPI.request.updateZreport(zReport, new VektoriRequester.VektoriAPICallback<JSONObject>() {
            @Override
            public void success(JSONObject value) {
                handleSuccess(value);
            }

            public void handleSuccess(final JSONObject value) {
                listener.getHandler().post(buildJournalBroadcast(callback, value, zReport));
            }

            @Override
            public void failure(Exception e) {
                boolean needsreupload = e instanceof RequestException && ((RequestException) e).getResponseCode() == 422;
                if (needsreupload) {
                    callback.onResult(false, new Exception(String.format("Z report #%1$s, not yet accepted (HTTP 422). Has Z run been completed?", zReport.getZCounter())));
                } else {
                    callback.onResult(false, e);
                }
            }
        });
    }

    /**
     * The business date in the report wins; only when it is null is it read from the JSON response
     * under VektoriRequester.JSON_BIZDATE. If that key is missing, the JSONException skips both
     * follow-up tasks and logs an error. The callback still receives success, because the report
     * itself was accepted by the server.
     */
    private Runnable buildJournalBroadcast(final SyncListener.ResultCallback callback, final JSONObject value, final ZReport zReport) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String bizDate = zReport.getBizDate() != null ? zReport.getBizDate() : value.getString(VektoriRequester.JSON_BIZDATE);
                    // Each follow-up task is queued by broadcasting the intent returned by
                    // createAddIntent, not by writing it here.
                    Task task = TaskFactory.createJournalCheckTask(bizDate);
                    context.sendBroadcast(task.createAddIntent());

                    Task unsentCheckTask = TaskFactory.createZReportBdTask(zReport.getZCounter(), bizDate);
                    context.sendBroadcast(unsentCheckTask.createAddIntent());
                } catch (JSONException e) {
                    LogEntry.sendFormatted(context, LogEntry.LogLevel.ERROR, "Cannot search for journal without bizdate, Z report #%1$s", zReport.getZCounter());
                }
                callback.onResult(true);
            }
        };
    }
}
