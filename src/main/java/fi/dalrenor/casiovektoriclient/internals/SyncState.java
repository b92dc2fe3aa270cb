/*
 * Interface for shared synchronization state: paused and running flags, countdown status with two
 * millisecond readings, a Handler, listeners told when running changes, and per-task error
 * reporting and removal.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.os.Handler;

public interface SyncState {
    interface StateListener {
        void onStateChanged(boolean running);
    }

    void setPaused(boolean state);
    void setRunning(boolean state);
    boolean isPaused();
    boolean isRunning();
    boolean isCountdownRunning();
    long getRemainingMillis();
    long getCountdownMillis();
    Handler getHandler();
    void addListener(StateListener listener);
    void removeListener(StateListener listener);
    void addErrorCount(final int errorCount);
    void removeTask(final String taskId);
    void reportError(final String taskId, final Throwable error);
}
