package fi.dalrenor.casiovektoriclient.internals;

public interface SyncListener {
    void log(String message, ResultCallback callback);
    void onFinished();

    interface ResultCallback {
        void onResult(boolean success, Object... args);
    }
}
