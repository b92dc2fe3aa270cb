/*
 * Collects the primary keys of local rows whose UPDATEDATETIME is later than table.lastSync into
 * table.localChanges, then starts the next task. A database error reports failure instead and ends
 * the chain.
 */
package fi.dalrenor.casiovektoriclient.services.sync;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;

/**
 * Lookup local items that have been changed since last sync.
 */
public class LocalChangesTask
        extends SynchronizationService.SyncTask {

    /**
     * Creates task.
     * @param service reference to service
     */
    public LocalChangesTask(SynchronizationService service) {
        super(service);
    }


    /**
     * Executes task.
     */
    @Override
    public void run() {
        collectLocalChanges();
    }

    /**
     * Lookup local changes since last update.
     */
    private void collectLocalChanges() {
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            return;
        }

        try {
            // Only primary key columns are selected, so each row yields just the parts needed to
            // build its key string.
            Cursor cursor = DataAccess.instance.query(
                    table.tableClass,
                    table.tableModel.primaryKey(),
                    "UPDATEDATETIME > ?",
                    new String[]{table.lastSync});

            // A null cursor is treated as no local changes and still leads on to the next task.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StringBuilder pkValue = new StringBuilder();
                    // Build primary key value
                    for (String key : table.tableModel.primaryKey()) {
                        // Parts are joined with a dash, so a key of 12 and 7 becomes "12-7", the
                        // string ConflictResolveTask compares with server ids and UploadItemsTask
                        // later splits.
                        if (pkValue.length() > 0) {
                            pkValue.append("-");
                        }
                        int col = cursor.getColumnIndex(key);
                        pkValue.append(cursor.getString(col));
                    }
                    // Keys are added to whatever the list already holds; nothing here clears it
                    // first.
                    table.localChanges.add(pkValue.toString());
                }
                cursor.close();
            }

            Log.d(this, "Changed local items %1$d since %2$s", table.localChanges.size(), table.lastSync);
            service.runNextTask();

        } catch (CasioException e) {
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.ERROR,
                    "Listing items from server, %1$s",
                    table.tableClass.getSimpleName());
            service.reportStatus(false, e);
        }
    }

}
