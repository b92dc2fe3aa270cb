/*
 * Downloads the items named in table.serverItems one at a time. downloadNext takes the first id
 * off the list and starts an asynchronous request. The success callback parses the reply into a
 * new table object, writes it to the local database and calls downloadNext again. When the list is
 * empty it sets serverItems to null and moves to the next task. A failed request reports failure
 * and stops the chain with the remaining ids left in the list. Service and table state are shared
 * with the other sync tasks through serviceRef and table.
 */
package fi.dalrenor.casiovektoriclient.services.sync;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Download server items one by one into the local database.
 */
public class DownloadItemsTask
        extends SynchronizationService.SyncTask {

    /**
     * Creates task.
     * @param service reference to service
     */
    public DownloadItemsTask(SynchronizationService service) {
        super(service);
    }


    /**
     * Executes task.
     */
    @Override
    public void run() {
        downloadNext();
    }

    /**
     * Run download until items have been exhausted.
     */
    private void downloadNext() {
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            return;
        }

        // Each pass removes one id, so the list shrinks by one per downloaded item until this
        // check fails.
        if (table.serverItems.size() > 0) {
            // Only intermittently show progress
            if (table.serverItems.size() > 20 && table.serverItems.size() % 50 == 0) {
                // With 120 ids the message appears when 100 and 50 remain; lists of 20 or fewer
                // never log progress.
                LogEntry.sendFormatted(service, LogEntry.LogLevel.INFO, "%1$s: %2$d items remaining to download.",
                        table.tableClass.getSimpleName(),
                        table.serverItems.size());
            }
            // The id is removed before the request starts, so an item whose request fails is not
            // retried by this task.
            downloadItem(table.serverItems.remove(0));
        } else {
            // Null marks the list as consumed. StaleItemRemovalTask reports failure on a null
            // list, so stale removal needs to run before this task or after a fresh listing.
            table.serverItems = null;
            service.runNextTask();
        }
    }

    /**
     * Initiate asynchronous download request for item.
     * @param id server-side identifier, primary key
     * @return number of server items pending...
     */
    private int downloadItem(final String id) {
        // The call returns at once; everything after it happens in the callback, which continues
        // or ends the chain.
        VektoriAPI.request.getItem(table.tableModel.tablename(),
                id,
                new VektoriRequester.VektoriAPICallback() {
                    /**
                     * For getting compatible return
                     * @param object object as per <T>
                     */
                    @Override
                    public void success(Object object) {
                        // The response is cast to JSONObject, so a reply of another type throws
                        // ClassCastException here.
                        onSuccess((JSONObject) object);
                    }

                    /**
                     * Receive single item JSON object.
                     * @param itemObject JSON response
                     */
                    public void onSuccess(JSONObject itemObject) {
                        SynchronizationService service = serviceRef.get();
                        if (service == null) {
                            Log.e(this, "SynchronizationService GC'd before call here!");
                            return;
                        }

                        // Counted for every reply received, including ones that later fail to
                        // parse or store.
                        table.downloadCount += 1;

                        try {
                            // parserConstructor is called reflectively with the database version,
                            // which is why the three reflection exceptions are caught below.
                            Table object = (Table) table.parserConstructor.newInstance(DataAccess.instance.version);
                            object.parse(true, itemObject);
                            // Zero affected rows means neither insert nor update took effect; this
                            // is counted as an error without stopping the download.
                            int affected = DataAccess.instance.update(object);
                            if (affected == 0) {
                                service.incrementErrorCount();
                                service.incrementTableErrors();
                                LogEntry.sendFormatted(service,
                                        LogEntry.LogLevel.ERROR,
                                        "Failed to insert or update %1$s item %2$s",
                                        table.tableClass.getSimpleName(),
                                        id);
                            }

                        } catch (CasioException e) {
                            service.incrementErrorCount();
                            service.incrementTableErrors();
                            LogEntry.sendFormatted(service, LogEntry.LogLevel.ERROR,
                                    "Failed to parse %1$s item %2$s.\n%3$s",
                                    table.tableClass.getSimpleName(),
                                    id,
                                    e.getMessage());
                        } catch (InstantiationException e) {
                            service.incrementErrorCount();
                            service.incrementTableErrors();
                            LogEntry.sendFormatted(service, LogEntry.LogLevel.ERROR,
                                    "Failed to instantiate class for %1$s item %2$s.\n%3$s",
                                    table.tableClass.getSimpleName(),
                                    id,
                                    e.getMessage());
                        } catch (IllegalAccessException e) {
                            service.incrementErrorCount();
                            service.incrementTableErrors();
                            LogEntry.sendFormatted(service, LogEntry.LogLevel.ERROR,
                                    "Illegal access for %1$s item %2$s.\n%3$s",
                                    table.tableClass.getSimpleName(),
                                    id,
                                    e.getMessage());
                        } catch (InvocationTargetException e) {
                            service.incrementErrorCount();
                            service.incrementTableErrors();
                            LogEntry.sendFormatted(service, LogEntry.LogLevel.ERROR,
                                    "Invocation target exception for %1$s item %2$s.\n%3$s",
                                    table.tableClass.getSimpleName(),
                                    id,
                                    e.getMessage());
                        } finally {
                            // Runs after success and after every caught failure, so one bad item
                            // only adds to the error counts and the next id is still fetched.
                            downloadNext();
                        }
                    }

                    /**
                     * Request failed.
                     * @param e exception causing error
                     */
                    @Override
                    public void failure(Exception e) {
                        SynchronizationService service = serviceRef.get();
                        if (service == null) {
                            Log.e(this, "SynchronizationService GC'd before call here!");
                            return;
                        }

                        // Unlike a parse failure, a failed request does not call downloadNext: it
                        // reports failure and the remaining ids stay in serverItems.
                        service.incrementErrorCount();
                        service.incrementTableErrors();
                        LogEntry.sendFormatted(service,
                                LogEntry.LogLevel.ERROR,
                                "Downloading %1$s item %2$s: %3$s",
                                table.tableClass.getSimpleName(),
                                id,
                                e.toString());
                        service.reportStatus(false, e);
                    }
                });
        // Returns the count left after this id was removed; downloadNext ignores the value.
        return table.serverItems.size();
    }

}
