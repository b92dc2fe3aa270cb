/*
 * Shared base for task handlers: keeps the Context and SyncState queue that subclasses use, and
 * drops both when onFinished() is called.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;

import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;

/**
 * Base class for task handlers.
 */
public abstract class BaseHandler implements SyncListener {

    protected Context context;

    protected SyncState listener;

    public BaseHandler(Context context, SyncState listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onFinished() {
        // Clearing both references lets the Context be released once syncing has finished.
        context = null;
        listener = null;
    }

}
