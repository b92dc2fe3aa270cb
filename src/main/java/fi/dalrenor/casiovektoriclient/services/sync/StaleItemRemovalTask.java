/*
 * Deletes every local row whose dash-joined primary key is missing from table.serverItems, counts
 * the deletions in table.deleteCount, and then starts the next task. It needs serverItems filled
 * by a listing and not yet cleared by the download task.
 */
package fi.dalrenor.casiovektoriclient.services.sync;

import android.database.Cursor;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;

/**
 * Remove Stale Items from Local Database
 */
public class StaleItemRemovalTask
        extends SynchronizationService.SyncTask {

    /**
     * Creates task.
     * @param service reference to service
     */
    public StaleItemRemovalTask(SynchronizationService service) {
        super(service);
    }


    /**
     * Executes task.
     */
    @Override
    public void run() {
        removeStaleItems();
    }

    /**
     * Query local items and remove not existing on server.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void removeStaleItems() {
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            return;
        }

        // Expected to have server items even if empty
        if (table.serverItems == null) {
            // Null means no listing was stored or the download task already cleared it; the chain
            // stops with a failure report.
            service.reportStatus(false, new Exception("Serverside items not looked up!"));
            return;
        }


        // Iterate all local items and check whether they also exist on server
        Cursor cursor = null;
        try {
            // All rows are read, with only their primary key columns and no filter.
            cursor = DataAccess.instance.query(table.tableClass,
                    table.tableModel.primaryKey(),
                    null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StringBuilder pkValue = new StringBuilder();
                    // One argument per key column, in primaryKey() order, matching the key list
                    // that is also passed to Table.buildSelection for the delete.
                    String[] selectionArgs = new String[table.tableModel.primaryKey().length];

                    // Build primary key value and selection arguments
                    int i = 0;
                    for (String key : table.tableModel.primaryKey()) {
                        if (pkValue.length() > 0) {
                            pkValue.append("-");
                        }
                        int col = cursor.getColumnIndex(key);
                        String value = cursor.getString(col);
                        pkValue.append(value);
                        selectionArgs[i] = value;
                        i++;
                    }

                    // Check if server-side exists
                    if (table.serverItems.indexOf(pkValue.toString()) == -1) {
                        // Absence from the list means deletion, so the list must be a full
                        // listing. After a listing since lastSync, every local row not changed on
                        // the server is deleted. Each row also costs a linear scan of the list.
                        DataAccess.instance.delete(table.tableClass,
                                Table.buildSelection(table.tableModel.primaryKey()),
                                selectionArgs);
                        table.deleteCount += 1;
                    }
                }
            }

            // runNextTask is called with the cursor still open; finally closes it once that call
            // returns or a database error has been reported.
            service.runNextTask();

        } catch (CasioException e) {
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.ERROR,
                    "Listing items from server, %1$s",
                    table.tableClass.getSimpleName());
            service.reportStatus(false, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
