package fi.dalrenor.casiovektoriclient.internals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogReceiverTest {

    @Test
    public void logBroadcastsAreStoredAndListedNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        Intent older = LogEntry.createIntent(LogEntry.LogLevel.INFO, "first");
        older.putExtra("timestamp", 1000L);
        Intent newer = LogEntry.createIntent(LogEntry.LogLevel.ERROR, "second");
        newer.putExtra("timestamp", 2000L);
        context.sendBroadcast(older);
        context.sendBroadcast(newer);
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<LogEntry> entries = realm.where(LogEntry.class).findAllSorted("timestamp", Sort.DESCENDING);
        assertEquals(2, entries.size());
        assertEquals("second", entries.get(0).getMessage());
        assertEquals(LogEntry.LogLevel.ERROR.ordinal(), entries.get(0).getType());
        assertEquals("first", entries.get(1).getMessage());
        realm.close();
    }
}
