/*
 * Warns the user when failed tasks pile up: if any task with errors has more than 640 attempts, or
 * any such task's time is more than eight hours ago, it shows a popup and sends a crash report.
 * handle() scans every Task with errorCount above 0 for the highest attempt count and the earliest
 * time, closes Realm, then picks the popup text from the two flags. The callback gets true in
 * every case.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import fi.dalrenor.casiovektoriclient.CrashReporter;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.ui.activities.PopupActivity;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Handles pos error log checking task.
 */
public class ErrorCheckHandler extends BaseHandler {

    public ErrorCheckHandler(Context context, SyncState listener) {
        super(context, listener);
    }

    @Override
    public void handle(String id, ResultCallback callback) {
        // Check unresolved error tasks
        Realm realm = Realm.getDefaultInstance();
        // The ascending sort doesn't change the outcome, because the loop checks every row for a
        // maximum and a minimum.
        RealmResults<Task> errors = realm.where(Task.class)
                .greaterThan("errorCount", 0).findAllSorted(new String[]{"errorCount"}, new Sort[]{Sort.ASCENDING});
        long now = System.currentTimeMillis();
        boolean max = false;
        boolean old = false;
        if (errors.size() > 0) {
            int maxAttempts = 0;
            long oldestTime = Long.MAX_VALUE;
            for (Task t : errors) {
                if (t.getAttempts() > maxAttempts) {
                    maxAttempts = t.getAttempts();
                    // Any task above 640 sets the flag: either it becomes the new maximum here, or
                    // an earlier, larger count has already set it.
                    if (maxAttempts > 640) {
                        max = true;
                    }
                }
                if (t.getTime() < oldestTime) {
                    oldestTime = t.getTime();
                    // 28800000 ms is 8 × 60 × 60 × 1000; a task whose time is nine hours before
                    // now differs by 32400000 and sets the flag.
                    if (now - oldestTime > 28800000) {
                        // More than 8 hours old
                        old = true;
                    }
                }
            }
        }
        realm.close();
        if (max || old) {
            // Show a popup about the errors
            Resources res = context.getResources();
            String title = res.getString(R.string.title_popup_error);
            String text = null;
            if (max && old) {
                text = res.getString(R.string.popup_error_max_and_age);
            } else if (max) {
                text = res.getString(R.string.popup_error_max);
            } else {
                text = res.getString(R.string.popup_error_age);
            }
            Intent popupIntent = PopupActivity.createPopupIntent(title, text);
            // Needed because startActivity is called on a Context that need not be an Activity.
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(popupIntent);
            // Send ACRA report
            new CrashReporter().report(context,
                    context.getString(R.string.acra_from_errorcheck, max, old));
        }
        // Always return "success", the only purpose is to show notification
        // if attenton is needed
        callback.onResult(true);
    }

}
