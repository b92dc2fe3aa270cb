/*
 * Persists each received log broadcast as a LogEntry in the default Realm. It opens an instance,
 * copies the entry in inside one transaction, then closes the instance.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.realm.Realm;

public class LogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new LogEntry(intent));
        realm.commitTransaction();
        realm.close();
    }
}
