/*
 * Builds Task instances with the argument layout each task type uses, through Task's
 * package-private varargs constructor. The order chosen here is what Task.toString indexes into,
 * so changing a layout means changing that reader too. Only createSyncTaskFromPreferences reads
 * state: the sync method name kept in the default shared preferences.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;

public class TaskFactory {

    public static Task createSyncTaskFromPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException if the stored value, or the default string,
        // names no SyncMethod constant.
        SynchronizationService.SyncMethod syncMethod = SynchronizationService.SyncMethod.valueOf(
                sharedPreferences.getString(
                        context.getString(R.string.pref_syncmethod),
                        context.getString(R.string.pref_syncmethod_default)
        ));
        return createSyncTask(syncMethod);
    }

    public static Task createSyncTask(SynchronizationService.SyncMethod syncMethod) {
        return new Task(Task.TaskType.SYNC, syncMethod.name());
    }

    public static Task createDateRangeTask(String firstTs, String lastTs) {
        return new Task(Task.TaskType.FIND_UNSENT, "DATERANGE", firstTs, lastTs);
    }

    public static Task createZReportBdTask(String zCounter, String bizDate) {
        return new Task(Task.TaskType.FIND_UNSENT, "ZREPORT_BD", zCounter, bizDate);
    }

    /**
     * Four arguments, with the Boolean stored as "true" or "false". toString reads the consecutive
     * number at index 1.
     */
    public static Task createReceiptTask(String terminalNumber, String consecNumber, String createDateTime, Boolean isNewReceipt) {
        return new Task(Task.TaskType.RECEIPT, terminalNumber, consecNumber, createDateTime, isNewReceipt.toString());
    }

    /**
     * Five arguments with bizDate second, which moves the consecutive number to index 2.
     */
    public static Task createReceiptTaskExtended(String terminalNumber, String bizDate, String consecNumber, String createDateTime, Boolean isNewReceipt) {
        return new Task(Task.TaskType.RECEIPT, terminalNumber, bizDate, consecNumber, createDateTime, isNewReceipt.toString());
    }

    public static Task createDownloadBackupTask(String filename) {
        return new Task(Task.TaskType.DOWNLOAD_BACKUP, filename);
    }

    public static Task createUploadBackupTask() {
        return new Task(Task.TaskType.UPLOAD_BACKUP);
    }

    public static Task createAccountStatusTask() {
        return new Task(Task.TaskType.ACCOUNT_STATUS);
    }

    public static Task createJournalTask(String bizDate) {
        return new Task(Task.TaskType.JOURNAL, bizDate);
    }

    public static Task createJournalCheckTask(String bizDate) {
        return new Task(Task.TaskType.JOURNAL_CHECK, bizDate);
    }

    public static Task createJournalCheckRangeTask(String firstTs, String lastTs) {
        return new Task(Task.TaskType.JOURNAL_CHECK, firstTs, lastTs);
    }

    public static Task createZReportTask(String zCounter) {
        // The two nulls join as empty pieces. A zCounter of 12 gives "12;;", which getArgsArray
        // reads back as the single element ["12"].
        return new Task(Task.TaskType.ZREPORT, zCounter, null, null);
    }

    public static Task createZReportRangeTask(String firstTs, String lastTs) {
        // Same type as the single-counter form; only the argument count and contents tell the
        // layouts apart.
        return new Task(Task.TaskType.ZREPORT, firstTs, lastTs);
    }

    public static Task createZReportFullTask(String zCounter, String bizDate, String clkCode) {
        return new Task(Task.TaskType.ZREPORT, zCounter, bizDate, clkCode);
    }

    public static Task createDeleteAllTask() {
        // toString renders this single argument as [ALL].
        return new Task(Task.TaskType.DELETE, "ALL");
    }

    public static Task createCleanLogTask(boolean deleteAll) {
        return new Task(Task.TaskType.CLEAN_LOG, (deleteAll ? "CLEAN_ALL" : "CLEAN_OLD"));
    }

    public static Task createErrorCheckTask() {
        return new Task(Task.TaskType.ERROR_CHECK);
    }
}
