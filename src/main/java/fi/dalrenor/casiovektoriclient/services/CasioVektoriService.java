/*
 * Runs as a sticky bound service that turns the register's completion broadcasts into queued
 * tasks. A finalized transaction yields a receipt task, and a completed Z run yields an error
 * check task followed by a full Z report task. Tasks are queued by broadcasting their add intents.
 * The receiver is registered in onCreate and unregistered in onDestroy, so events are caught only
 * while the service exists.
 */
package fi.dalrenor.casiovektoriclient.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import fi.dalrenor.casio.messaging.BroadcastConstants;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.internals.TaskFactory;

public class CasioVektoriService extends Service {

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action that matches the registered filter is ignored.
            switch (intent.getAction()) {
                case BroadcastConstants.FINALIZE_COMPLETED_ACTION:
                    handleReceiptFound(intent);
                    break;
                case BroadcastConstants.COMPLETED_Z_ACTION:
                    handleZReportFound(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created in onCreate, so onBind returns the same binder, wrapping this instance, to every
     * client.
     */
    private LocalBinder<CasioVektoriService> binder;

    public CasioVektoriService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder<CasioVektoriService>(this);
        registerReceiver(eventReceiver, BroadcastConstants.filterAll());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // registers the receiver again. The start intent itself is not examined.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(eventReceiver);
    }

    private void handleReceiptFound(Intent intent) {
        // The extras are passed on exactly as received and are null when the sender omitted one.
        Task task = TaskFactory.createReceiptTaskExtended(
                intent.getStringExtra(BroadcastConstants.PARAM_TERMININALNUMBER),
                intent.getStringExtra(BroadcastConstants.PARAM_BIZDATE),
                intent.getStringExtra(BroadcastConstants.PARAM_CONSECNUMBER),
                intent.getStringExtra(BroadcastConstants.PARAM_CREATEDATETIME),
                true);
        LogEntry.send(
                this,
                LogEntry.LogLevel.DEBUG,
                String.format("Receipt #%1$s found", intent.getStringExtra(BroadcastConstants.PARAM_CONSECNUMBER)));
        sendBroadcast(task.createAddIntent());
    }

    private void handleZReportFound(Intent intent) {

        // The error check task is broadcast before the Z report task, so its add intent is sent
        // first.
        sendBroadcast(TaskFactory.createErrorCheckTask().createAddIntent());

        Task task = TaskFactory.createZReportFullTask(
                intent.getStringExtra(BroadcastConstants.PARAM_ZCOUNTER),
                intent.getStringExtra(BroadcastConstants.PARAM_BIZDATE),
                intent.getStringExtra(BroadcastConstants.PARAM_CLKCODE));
        LogEntry.send(
                this,
                LogEntry.LogLevel.DEBUG,
                String.format("ZReport #%1$s found", intent.getStringExtra(BroadcastConstants.PARAM_ZCOUNTER)));
        sendBroadcast(task.createAddIntent());
    }
}
