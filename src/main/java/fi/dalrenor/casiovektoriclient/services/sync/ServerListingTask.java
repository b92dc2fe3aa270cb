package fi.dalrenor.casiovektoriclient.services.sync;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lookup all available items within a table on the server.
 */
public class ServerListingTask
        extends SynchronizationService.SyncTask {

    // Are we doing full sync?
    private boolean fullSync = true;


    /**
     * Creates task.
     * @param service reference to service
     */
    public ServerListingTask(SynchronizationService service, boolean fullSync) {
        super(service);
        // When false, only items changed on the server since table.lastSync are listed.
        this.fullSync = fullSync;
    }


    /**
     * Executes task.
     */
    @Override
    public void run() {
        // Full sync lists everything since the epoch
        listItems(fullSync ? "19700101000000" : table.lastSync);
    }

    /**
     * Lookup server items since last sync.
     * @param since last sync datetime string
     */
    private void listItems(String since) {
        // Asynchronous. The chain continues only from the callbacks below.
        VektoriAPI.request.listItems(
                table.tableModel.tablename(),
                since,
                new VektoriRequester.VektoriAPICallback() {
                    /**
                     * For getting compatible return
                     * @param object object as per <T>
                     */
                    @Override
                    public void success(Object object) {
                        onSuccess((JSONArray) object);
                    }

                    /**
                     * Response with server item identifiers.
                     * @param array JSON array with items.
                     */
                    public void onSuccess(JSONArray array) {
                        // If the service has been collected, serverItems stays unchanged and the
                        // chain stops.
                        SynchronizationService service = serviceRef.get();
                        if (service == null) {
                            Log.e(this, "SynchronizationService GC'd before call here!");
                            return;
                        }

                        // Servers items list
                        table.serverItems = new ArrayList<>();

                        // If parsing fails midway, serverItems keeps the entries read so far, but
                        // reportStatus stops the chain.
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                // Entries must be in the dash-joined key format used locally.
                                // ConflictResolveTask and StaleItemRemovalTask compare against
                                // them as plain strings.
                                table.serverItems.add(array.getString(i));
                            }
                            Log.d(this, "Items on server %1$d since %2$s", table.serverItems.size(), since);
                            service.runNextTask();

                        } catch (JSONException e) {
                            // Unlike a request failure, a parse failure does not raise the error
                            // counters.
                            LogEntry.sendFormatted(service,
                                    LogEntry.LogLevel.ERROR,
                                    "Listing items from server, %1$s",
                                    table.tableClass.getSimpleName());
                            service.reportStatus(false, e);
                        }
                    }

                    /**
                     * Handle response failure.
                     * @param e exception causing error
                     */
                    @Override
                    public void failure(Exception e) {
                        SynchronizationService service = serviceRef.get();
                        if (service == null) {
                            Log.e(this, "SynchronizationService GC'd before call here!");
                            return;
                        }

                        // A failed listing ends the chain through reportStatus, so no later task
                        // for this table runs.
                        service.incrementErrorCount();
                        service.incrementTableErrors();
                        LogEntry.sendFormatted(service,
                                LogEntry.LogLevel.ERROR,
                                "Listing items from server, %1$s",
                                table.tableClass.getSimpleName());
                        service.reportStatus(false, e);
                    }
                });

    }

}
