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
    boolean isCancelled();
    long getStartTime();
    long getEndTime();
    Handler getHandler();
    void addListener(StateListener listener);
    void removeListener(StateListener listener);
    void setProgress(final int progress);
    void setMessage(final String msg);
    void reportError(final String error, final Throwable ex);
}
