package fi.dalrenor.casiovektoriclient.services;

import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskManagerImpl;

import io.realm.Realm;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AndroidHost;
import standin.Register;
import standin.RegisterApplication;

import android.content.Intent;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class CasioVektoriServiceTest {

    @Test
    public void aFinalizedReceiptBecomesAReceiptTask() throws Exception {
        final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), CasioVektoriService.class));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), TaskManagerImpl.class));
        host.step();

        final String receiptId = new Register(RuntimeEnvironment.getApplication()).sell("000042", "Coffee", 250, false);
        final Realm realm = Realm.getDefaultInstance();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return realm.where(Task.class).equalTo("realmType", "RECEIPT").findFirst() != null;
            }
        }, 30000));
        Task task = realm.where(Task.class).equalTo("realmType", "RECEIPT").findFirst();
        String[] args = task.getArgsArray();
        assertEquals(receiptId, args[0] + "-" + args[2] + "-" + args[3]);
        assertEquals("true", args[4]);
        realm.close();
    }
}
