/*
 * Handles tasks by id, reporting success and extra values through ResultCallback, plus a finish
 * hook.
 */
package fi.dalrenor.casiovektoriclient.internals;

public interface SyncListener {
    void handle(String taskId, ResultCallback callback);
    void onFinished();

    interface ResultCallback {
        void onResult(boolean success, Object... args);
    }
}
