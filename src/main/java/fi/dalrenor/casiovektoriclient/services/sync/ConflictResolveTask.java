/*
 * Drops from the table's local change list every key that is also in the server item list, so the
 * server copy replaces the local edit, then logs how many were dropped and hands control to the
 * service's next task. Both lists must be filled before it runs; a null serverItems would throw in
 * the loop.
 */
package fi.dalrenor.casiovektoriclient.services.sync;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;

/**
 * Clear colliding items from local changes where server has newer objects.
 */
public class ConflictResolveTask
        extends SynchronizationService.SyncTask {

    /**
     * Creates task.
     * @param service reference to service
     */
    public ConflictResolveTask(SynchronizationService service) {
        super(service);
    }


    /**
     * Executes task.
     */
    @Override
    public void run() {
        resolveConflicts();
    }


    /**
     * Drop local changes of items that also changed on server.
     */
    private void resolveConflicts() {
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            return;
        }

        int deletes = 0;

        for (String nativePK : table.serverItems) {
            // indexOf finds only the first match, so a key listed twice in localChanges keeps its
            // later copy.
            int index = table.localChanges.indexOf(nativePK);
            if (index != -1) {
                table.localChanges.remove(index);
                deletes += 1;
            }
        }

        // Three matches, for example, give the plural message with 3; zero matches log nothing.
        if (deletes == 1) {
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.WARNING,
                    String.format("Item in %1$s changed both on server and locally. Overwriting local.",
                            table.tableClass.getSimpleName()));
        } else if (deletes > 1) {
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.WARNING,
                    String.format("%1$d items in %2$s changed both on server and locally. Overwriting locals.",
                            deletes,
                            table.tableClass.getSimpleName()));
        }

        // Reached whenever the service is still alive, whether or not there were conflicts.
        service.runNextTask();
    }

}
