/*
 * Sends one receipt described by a queued task's arguments to the server, either creating it or
 * updating it. The arguments are read by their count into terminal, business date, receipt id,
 * creation time, Z counter and a new-receipt flag. The receipt is then collected locally, and
 * training receipts or receipts older than the stored POS creation time are reported as done
 * without any upload. A create rejected with HTTP 422 falls back to an update. An update rejected
 * with 422 is logged as an error but is still reported to the callback as success.
 */
package fi.dalrenor.casiovektoriclient.internals.actions;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.meta.Receipt;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.SyncListener;
import fi.dalrenor.casiovektoriclient.internals.SyncState;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.vektoriapi.RequestException;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ReceiptUploadTask extends BaseHandler {

    public ReceiptUploadTask(Context context, SyncState syncState) {
        super(context, syncState);
    }

    @Override
    public void handle(String id, final SyncListener.ResultCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        final Task task = realm.where(Task.class).equalTo("id", id).findFirst();
        Log.d(this, "handle() %s", task.toString());

        // The count of arguments selects the layout. All branches read the terminal from the first
        // argument.
        final String[] args = task.getArgsArray();
        String terminalNumber;
        String bizDate;
        String receiptId;
        String createDateTime = null; // Optional
        String zCounter = null; // Optional
        boolean isNewReceipt;

        // Three arguments mean terminal, receipt, and creation time, and the receipt is always new.
        if(args.length == 3) {
            // <terminal> <current> <createDateTime>
            terminalNumber = args[0];
            receiptId = args[1];
            createDateTime = args[2];
            isNewReceipt = true;
            bizDate = null;
        } else if(args.length == 4) {
            terminalNumber = args[0];
            // Four-argument layouts are told apart by the last value. "true" or "false" fits in
            // five characters and means the old format. Anything longer is taken as a creation time.
            if(args[3].length() <= 5) {
                // Old format
                receiptId = args[1];
                createDateTime = args[2];
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text means an existing receipt.
                isNewReceipt = Boolean.parseBoolean(args[3]);
                bizDate = null;
            }
            else {
                // New format
                bizDate = args[1];
                receiptId = args[2];
                createDateTime = args[3];
                isNewReceipt = true;
            }
        } else if (args.length == 6) {
            terminalNumber = args[0];
            bizDate = args[1];
            receiptId = args[2];
            createDateTime = args[3];
            zCounter = args[4];
            isNewReceipt = Boolean.parseBoolean(args[5]);
        } else {
            terminalNumber = args[0];
            bizDate = args[1];
            receiptId = args[2];
            createDateTime = args[3];
            isNewReceipt = Boolean.parseBoolean(args[4]);
        }

        realm.close();

        LogEntry.send(context, LogEntry.LogLevel.DEBUG, String.format("Sending receipt #%1$s", receiptId));

        try {
            Receipt receipt;

            // A creation time identifies the receipt when present. Otherwise the Z counter and the
            // business date are used.
            if (createDateTime != null)
                receipt = new Receipt(terminalNumber, receiptId, createDateTime);
            else
                receipt = new Receipt(terminalNumber, receiptId, zCounter, bizDate);

            receipt.collect();

            // REGTYPE and CREATEDATETIME come from the sale data gathered by collect() above.
            String receiptType = (String) receipt.getSale().getField("REGTYPE").getValue();
            // The stored POS creation time and the receipt's creation time are parsed with the
            // same 14-digit pattern. The default is the start of the epoch, so with no stored
            // value no ordinary receipt counts as older.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String createdAtText = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_pos_createdat), "19700101000000");
            Date createdAt = dateFormat.parse(createdAtText);
            Date creationDate = dateFormat.parse(receipt.getSale().getField("CREATEDATETIME").getStringValue());

            // A training receipt and a receipt created before the stored time both complete the
            // task without any upload.
            if("8".equals(receiptType)) { // Training receipt
                context.sendBroadcast(LogEntry.createIntent(LogEntry.LogLevel.INFO, String.format("Processed training receipt #%1$s", receiptId)));
                callback.onResult(true);
            }else if(creationDate.before(createdAt)) {
                context.sendBroadcast(LogEntry.createIntent(LogEntry.LogLevel.INFO, String.format("Ancient receipt encountered, skipping #%1$s", receiptId)));
                callback.onResult(true);
            } else if(isNewReceipt){
                sendReceipt(receipt, receiptId, callback);
            } else {
                sendUpdatedReceipt(receipt, receiptId, callback);
            }
        } catch (CasioException e) {
            callback.onResult(false, e);
        } catch (ParseException e) {
            callback.onResult(false, e);
        }
    }

    /**
     * Creates the receipt on the server. A 422 response is read as "already exists" and retried as
     * an update with the same callback, so the callback gets only the final outcome of the chain.
     */
    private void sendReceipt(final Receipt receipt, final String receiptId, final SyncListener.ResultCallback callback) {
        VektoriAPI.request.sendReceipt(receipt, new VektoriRequester.VektoriAPICallback() {
            @Override
            public void success(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                 LogEntry.send(context, LogEntry.LogLevel.DEBUG, String.format("Sent receipt #%1$s", receiptId));
                 callback.onResult(true);
            }

            @Override
            public void failure(Exception error) {
                // Only a RequestException with code 422 counts as a duplicate; every other error
                // fails the task.
                boolean duplication = error instanceof RequestException && ((RequestException) error).getResponseCode() == 422;

                if (duplication)
                  sendUpdatedReceipt(receipt, receiptId, callback);
                else
                  callback.onResult(false, error);
            }
        });
    }

    /**
     * Updates an existing receipt. A 422 response is logged as a receipt not yet accepted before
     * the Z run and reported as success. Any other error is reported as a failure.
     */
    private void sendUpdatedReceipt(final Receipt receipt, final String receiptId, final SyncListener.ResultCallback callback) {
        LogEntry.send(context, LogEntry.LogLevel.DEBUG, String.format("Sending updated receipt #%1$s", receiptId));
        VektoriAPI.request.updateReceipt(receipt, new VektoriRequester.VektoriAPICallback() {
            @Override
            public void success(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                callback.onResult(true);
            }

            @Override
            public void failure(Exception error) {
                boolean zRunMissing = error instanceof RequestException && ((RequestException) error).getResponseCode() == 422;

                if(zRunMissing) {
                    LogEntry.send(context, LogEntry.LogLevel.ERROR, String.format("Receipt #%1$s, not yet accepted. Has Z run been completed?", receiptId));
                callback.onResult(true);
            } else {
                    callback.onResult(false, error);
                }
            }
        });
    }
}
