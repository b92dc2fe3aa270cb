/*
 * Deletes every item from one or more remote tables through the Vektori API, one request at a
 * time. handle() builds the list of table names (all known tables when the first argument is
 * "ALL", otherwise the task arguments) and starts with the first; listTableItems fetches its item
 * ids, deleteItem removes them in order, and clearNextTable drops the finished table and moves on.
 * The fields tableNames, pendingItems and callback carry state between the asynchronous callbacks,
 * so a second handle() on the same instance before the chain ends would overwrite them. The
 * callback gets true after the last table, or false at the first failure, which ends the chain.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles table clear task.
 */
public class TableClearHandler extends BaseHandler {

    /**
     * Tables still to clear; the head is the one being worked on.
     */
    private List<String> tableNames = null;
    /**
     * Item ids left in the current table; the head is the one whose delete request is in flight.
     */
    private List<String> pendingItems = null;
    /**
     * Kept so the asynchronous callbacks can report the final result.
     */
    private ResultCallback callback;

    public TableClearHandler(Context context, SyncState listener) {
        super(context, listener);
    }

    @Override
    public void handle(String id, final ResultCallback callback) {
        // Log task execution
        Realm realm = Realm.getDefaultInstance();
        Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());
        this.callback = callback;
        // Start processing asynchronously
        if ("ALL".equals(task.getArgsArray()[0])) {
            // All tables are to be cleared
            tableNames = Table.listAllTableNames();
        } else {
            // One or multiple tables are to be cleared
            tableNames = new ArrayList<>();
            // Names keep argument order; a repeated name is processed twice.
            Collections.addAll(tableNames, task.getArgsArray());
        }
        realm.close();

        // An empty list reports false without any request.
        if (tableNames.size() > 0) {
            listTableItems(tableNames.get(0));
        } else {
            callback.onResult(false, new Exception("No tables to be cleared."));
        }
    }

    private void listTableItems(final String tableName) {
        VektoriAPI.request.listItems(tableName, new VektoriRequester.VektoriAPICallback() {
            @Override
            public void success(Object response) {
                handleItems((JSONArray) response);
            }

            @Override
            public void failure(Exception error) {
                callback.onResult(false, error);
            }

            public void handleItems(JSONArray response) {
                // Get IDs from the response JSONArray
                pendingItems = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        pendingItems.add(response.getString(i));
                    } catch (JSONException e) {
                        // The first unreadable element fails the task before anything in this
                        // table is deleted.
                        callback.onResult(false, e);
                        return;
                    }
                }
                if (pendingItems.size() > 0) {
                    deleteItem(tableName, pendingItems.get(0));
                } else {
                    // Already empty, go to next table
                    clearNextTable();
                }
            }
        });
    }

    private void deleteItem(final String tableName, String itemId) {
        VektoriAPI.request.deleteItem(tableName, itemId, new VektoriRequester.VektoriAPICallback() {
            @Override
            public void success(Object response) {
                handleDelete((String) response);
            }

            @Override
            public void failure(Exception error) {
                // A failure stops the whole chain; items and tables already cleared stay cleared.
                callback.onResult(false, error);
            }

            public void handleDelete(String response) {
                // The head is dropped only after the server confirms it; ids [a, b] are deleted as
                // a, then b, then the next table starts.
                pendingItems.remove(0);
                if (pendingItems.size() > 0) {
                    deleteItem(tableName, pendingItems.get(0));
                } else {
                    // Clear done, go to next table
                    clearNextTable();
                }
            }
        });
    }

    private void clearNextTable() {
        tableNames.remove(0);
        if (tableNames.size() > 0) {
            listTableItems(tableNames.get(0));
        } else {
            // All tables cleared
            callback.onResult(true);
        }
    }

}
