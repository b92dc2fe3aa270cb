/*
 * Uploads the items listed in table.localChanges one at a time, always working on the head of the
 * list. uploadNext loads the row for that key and sends it as a new item, and the callback removes
 * the head and calls uploadNext again. A 422 reply switches that item to an update request with
 * its own callback, and 404 replies skip the item. Other failures report status false and stop the
 * chain with the item still at the head. When the list is empty, or the table model prevents
 * upload, control passes to the next task.
 */
package fi.dalrenor.casiovektoriclient.services.sync;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.database.DataAccess;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.services.SynchronizationService;
import fi.dalrenor.vektoriapi.RequestException;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While there are local items, upload to server.
 */
public class UploadItemsTask
        extends SynchronizationService.SyncTask {

    /**
     * Creates task.
     * @param service reference to service
     */
    public UploadItemsTask(SynchronizationService service) {
        super(service);
    }


    /**
     * Executes task.
     */
    @Override
    public void run() {
        uploadNext();
    }

    /**
     * Upload next changed item, or continue to next task when done.
     */
    private void uploadNext() {
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            return;
        }

        // With preventUpload set, the list is left untouched and the task passes straight on.
        if (!table.tableModel.preventUpload() && table.localChanges.size() > 0) {
            // Only intermittently show progress
            if (table.localChanges.size() > 20 && table.localChanges.size() % 50 == 0) {
                // With 120 pending keys the message appears at 100 and 50 remaining.
                LogEntry.sendFormatted(service, LogEntry.LogLevel.INFO, "%1$s: %2$d items remaining to upload.",
                        table.tableClass.getSimpleName(),
                        table.localChanges.size());
            }
            // get(0), not remove(0): the key stays at the head until a callback removes it, so
            // every callback's remove(0) relies on the head still being this item.
            uploadItem(table.tableModel.tablename(), table.localChanges.get(0));
        } else {
            service.runNextTask();
        }
    }

    /**
     * Upload local item to server as a new item.
     * @param tablename server-side table name
     * @param nativePK native primary key
     * @return number of local items pending...
     */
    private int uploadItem(String tablename, final String nativePK) {
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            // A -1 return marks a collected service; no caller uses the value.
            return -1;
        }
        try {
            // splitDashed turns the key string built by LocalChangesTask back into query
            // arguments.
            List<? extends Table> items = DataAccess.instance.typedQuery(table.tableClass, splitDashed(nativePK));
            // Zero or several matches throw CasioException, which the catch below logs and
            // reports, stopping the chain.
            if (items.size() == 1) {
                // Get JSON representation of item
                Table object = items.get(0);
                JSONObject itemObject = object.getJson(true);

                // The outcome arrives in uploadCallback, which carries tablename and nativePK so
                // that a 422 reply can retry as an update.
                VektoriAPI.request.sendNewItem(tablename,
                        itemObject,
                        uploadCallback(tablename, nativePK));
            } else {
                // The thrown exception is caught a few lines down, so a missing row is handled
                // like a database error.
                throw new CasioException(String.format("Item not found, id: %1$s", nativePK));
            }

        } catch (JSONException e) {
            Log.e(this, e.getMessage());
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.ERROR,
                    "Upload item %1$s %2$s: %3$s",
                    table.tableClass.getSimpleName(),
                    nativePK,
                    e.getMessage());
            // No uploadNext follows, so the key stays at the head and later keys are not sent in
            // this run.
            service.reportStatus(false, e);

        } catch (CasioException e) {
            Log.e(this, e.getMessage());
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.ERROR,
                    "Upload item %1$s %2$s: %3$s",
                    table.tableClass.getSimpleName(),
                    nativePK,
                    e.getMessage());
            service.reportStatus(false, e);
        }

        // The returned count still includes this item and is ignored by uploadNext.
        return table.localChanges.size();
    }

    /**
     * Update existing item.
     * @param tablename server-side table name
     * @param nativePK local identifier, if two or more components separated with dash
     * @return local items left count
     */
    private int updateItem(String tablename, String nativePK) {
        // Reached only from uploadCallback after a 422 reply; it repeats the lookup and sends an
        // update keyed by the dash-joined nativePK.
        SynchronizationService service = serviceRef.get();
        if (service == null) {
            Log.e(this, "SynchronizationService GC'd before call here!");
            return -1;
        }
        
        try {
            List<? extends Table> items = DataAccess.instance.typedQuery(table.tableClass, splitDashed(nativePK));
            if (items.size() == 1) {
                // Get JSON representation of item
                Table object = items.get(0);
                JSONObject itemObject = object.getJson(true);

                // The server id passed is nativePK itself, so a composite key is sent as its parts
                // joined by dashes.
                VektoriAPI.request.updateItem(tablename,
                        nativePK,
                        itemObject,
                        updateCallback(tablename, nativePK));
            } else {
                throw new CasioException(String.format("Item not found, id: %1$s", nativePK));
            }

        } catch (JSONException e) {
            Log.e(this, e.getMessage());
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.ERROR,
                    "Upload item %1$s %2$s: %3$s",
                    table.tableClass.getSimpleName(),
                    nativePK,
                    e.getMessage());
            // As in uploadItem, failing here stops the chain with the key left at the head.
            service.reportStatus(false, e);

        } catch (CasioException e) {
            Log.e(this, e.getMessage());
            LogEntry.sendFormatted(service,
                    LogEntry.LogLevel.ERROR,
                    "Upload item %1$s %2$s: %3$s",
                    table.tableClass.getSimpleName(),
                    nativePK,
                    e.getMessage());
            service.reportStatus(false, e);
        }

        return table.localChanges.size();
    }

    /**
     * Create an upload result callback.
     * @param tablename server-side table name
     * @param nativePK local identifier, if two or more components separated with dash
     * @return callback for upload
     */
    private VektoriRequester.VektoriAPICallback<JSONObject> uploadCallback(final String tablename,
                                                                           final String nativePK) {

        // Raw callback type; success casts the reply to JSONObject, so a reply of another type
        // throws ClassCastException.
        return new VektoriRequester.VektoriAPICallback() {
            /**
             * For getting compatible return
             * @param object object as per <T>
             */
            @Override
            public void success(Object object) {
                onSuccess((JSONObject) object);
            }

            /**
             * Uploaded item successfully.
             * @param dataObject response object
             */
            public void onSuccess(JSONObject dataObject) {
                // Ok item sent to server
                table.localChanges.remove(0);
                // The head removed just above is the key this request was for, since uploadNext
                // never removes it itself.
                table.uploadCount += 1;
                // Each success starts the next upload from inside the callback, keeping one
                // request in flight at a time.
                uploadNext();
            }

            /**
             * Handle upload errors
             *
             * @param exception exception causing error
             */
            @Override
            public void failure(Exception exception) {
                SynchronizationService service = serviceRef.get();
                if (service == null) {
                    Log.e(this, "SynchronizationService GC'd before call here!");
                    return;
                }
                // Errors are counted up front; the 422 path takes them back below so that a switch
                // to update is not counted as an error.
                service.incrementErrorCount();
                service.incrementTableErrors();
                String message;
                boolean report = true; // Report this error
                boolean update = false; // Perform update instead

                // Trace: 404 logs and skips the item; 422 logs nothing and retries as an update;
                // 429 logs and stops; 500 logs "Got HTTP 500 response" and stops.
                if (exception instanceof RequestException) {
                    int statusCode = ((RequestException) exception).getResponseCode();
                    switch (statusCode) {
                        case 404:
                            message = "Not found, missing relation?";
                            report = false;
                            break;
                        case 422:
                            message = "Item already exists";
                            report = false;
                            update = true;
                            break;
                        case 429:
                            message = "Too Many Attempts";
                            break;
                        default:
                            // Locale.US keeps the number in ASCII digits whatever the device
                            // locale.
                            message = String.format(Locale.US, "Got HTTP %d response", statusCode);
                    }
                    // Only the 422 case is kept out of the log, since its outcome is decided by
                    // the update that follows.
                    if (!update) {
                        LogEntry.sendFormatted(service,
                                LogEntry.LogLevel.ERROR,
                                "Upload item %1$s %2$s: %3$s",
                                table.tableClass.getSimpleName(),
                                nativePK,
                                message);
                    }
                } else {
                    // Failures without an HTTP status keep report true, so they always stop the
                    // chain.
                    LogEntry.sendFormatted(service,
                            LogEntry.LogLevel.ERROR,
                            "Upload item %1$s %2$s: %3$s",
                            table.tableClass.getSimpleName(),
                            nativePK,
                            exception.toString());
                }

                if (report) {
                    // This is the only branch that stops the task chain; the other two keep it
                    // going.
                    service.reportStatus(false, exception);
                } else if (update) {
                    // Try to perform full update instead
                    service.decrementErrorCount();
                    service.decrementTableErrors();
                    // The key stays at the head; updateCallback removes it when the update
                    // finishes or is skipped.
                    updateItem(tablename, nativePK);
                } else {
                    // Ok to skip
                    table.localChanges.remove(0);
                    // A 404 drops the key and moves on, with the error counts left raised.
                    uploadNext();
                }
            }
        };
    }

    /**
     * Create an update result callback.
     * @param tablename server-side table name
     * @param nativePK local identifier, if two or more components separated with dash
     * @return callback for upload
     */
    private VektoriRequester.VektoriAPICallback<JSONObject> updateCallback(final String tablename,
                                                                           final String nativePK) {

        // Differs from uploadCallback only in failure handling: both 404 and 422 skip the item,
        // and nothing switches to another request.
        return new VektoriRequester.VektoriAPICallback() {
            /**
             * For getting compatible return
             * @param object object as per <T>
             */
            @Override
            public void success(Object object) {
                onSuccess((JSONObject) object);
            }

            /**
             * Uploaded item successfully.
             * @param dataObject response object
             */
            public void onSuccess(JSONObject dataObject) {
                // Ok item sent to server
                table.localChanges.remove(0);
                // A completed update counts as an upload.
                table.uploadCount += 1;
                uploadNext();
            }

            /**
             * Handle upload errors
             * @param exception exception causing error
             */
            @Override
            public void failure(Exception exception) {
                SynchronizationService service = serviceRef.get();
                if (service == null) {
                    Log.e(this, "SynchronizationService GC'd before call here!");
                    return;
                }
                // Unlike the upload path, skipped 404 and 422 replies keep these counts raised.
                service.incrementErrorCount();
                service.incrementTableErrors();
                String message = null;
                boolean report = true; // Report this error

                if (exception instanceof RequestException) {
                    int statusCode = ((RequestException) exception).getResponseCode();
                    switch (statusCode) {
                        case 404:
                            message = "Not found!";
                            report = false;
                            break;
                        case 422:
                            message = "Item already exists";
                            report = false;
                            break;
                        case 429:
                            message = "Too Many Attempts";
                            break;
                        default:
                            message = String.format(Locale.US, "Got HTTP %d response", statusCode);
                            break;
                    }
                    // Every HTTP failure is logged here, including the skipped ones.
                    LogEntry.sendFormatted(service,
                            LogEntry.LogLevel.ERROR,
                            "Upload item %1$s %2$s: %3$s",
                            table.tableClass.getSimpleName(),
                            nativePK,
                            message);
                } else {
                    LogEntry.sendFormatted(service,
                            LogEntry.LogLevel.ERROR,
                            "Upload item %1$s %2$s: %3$s",
                            table.tableClass.getSimpleName(),
                            nativePK,
                            exception.toString());

                }

                // A 429, any other status and any non-HTTP failure report and stop; 404 and 422
                // fall through to the skip branch.
                if (report) {
                    service.reportStatus(false, exception);
                } else {
                    // Ok to skip
                    table.localChanges.remove(0);
                    // Moving on to the next key after a skip keeps one bad item from blocking the
                    // rest.
                    uploadNext();
                }
            }
        };
    }

}
