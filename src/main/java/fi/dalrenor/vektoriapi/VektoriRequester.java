/*
 * Abstract contract for talking to the Vektori server. It holds the endpoint paths, which are
 * relative to the API base URL, and the callback interface through which every asynchronous result
 * or error is delivered. Each operation is an abstract method, for example implemented with OkHttp
 * in the same package. The class also provides the dateless listItems overload and locateApkFile,
 * the helper that picks a writable target file for a downloaded APK.
 */
package fi.dalrenor.vektoriapi;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casio.model.meta.Journal;
import fi.dalrenor.casio.model.meta.Receipt;
import fi.dalrenor.casio.model.meta.ZReport;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VektoriRequester {

    // Login path, without leading slash.
    static final String PATH_LOGIN = "oauth/token";

    // POS info path, without leading slash
    static final String PATH_POS = "pos-api/v1/pos";

    // Shop info path, without leading slash
    static final String PATH_SHOP = "pos-api/v1/shop";

    // Status sending path, without leading slash
    static final String PATH_STATUS = "pos-api/v1/status";

    // Receipt status listing path, without leading slash
    static final String PATH_RECEIPT_STATUS = "pos-api/v1/receipt-statuses";

    // Receipt sending path, without leading slash
    static final String PATH_RECEIPT = "pos-api/v1/receipts";

    // Z-report sending path, without leading slash
    static final String PATH_ZREPORT = "pos-api/v1/zreports";

    // Journal sending path, without leading slash
    static final String PATH_JOURNALS = "pos-api/v1/journals";

    // Sync status
    static final String PATH_SYNC_STATUS = "pos-api/v1/sync-status";

    // Sync path
    static final String PATH_SYNC = "pos-api/v1/sync";

    // Backup upload
    static final String PATH_BACKUP_UPLOAD = "pos-api/v1/backup";

    // Backup download
    static final String PATH_BACKUP_LATEST_POS = "pos-api/v1/backups/pos/latest";
    /**
     * latestAvailableBackup and downloadBackup choose between this path and the POS one according
     * to their boolean flag.
     */
    static final String PATH_BACKUP_LATEST_COMPANY = "pos-api/v1/backups/company/latest";

    // JSON values
    public static final String JSON_BIZDATE = "bizdate";

    /**
     * Result channel for every request. The OkHttp implementation calls it from OkHttp's callback
     * threads, or on the calling thread when building the request already fails. So code inside
     * success or failure must not assume any particular thread.
     */
    public interface VektoriAPICallback<T> {
        void success(T value);
        void failure(Exception ex);
    }

    public abstract void getPosInfo(final VektoriAPICallback<JSONObject> callback);

    public abstract void getShopInfo(final VektoriAPICallback<JSONObject> callback);

    public abstract void getStatus(final JSONObject statusBody, final VektoriAPICallback<JSONObject> callback);

    public abstract void sendReceipt(final Receipt receipt, final VektoriAPICallback<JSONObject> callback);

    public abstract void updateReceipt(final Receipt receipt, final VektoriAPICallback<JSONObject> callback);

    public abstract void getReceiptStatus(final JSONArray bizdateIds, final VektoriAPICallback<JSONObject> callback);

    public abstract void sendZreport(final ZReport zreport, final VektoriAPICallback<JSONObject> callback);

    public abstract void updateZreport(final ZReport zreport, final VektoriAPICallback<JSONObject> callback);

    public abstract void sendJournal(Journal journal, final VektoriAPICallback<JSONObject> callback);

    public abstract void checkJournal(final Journal journal, final VektoriAPICallback<Boolean> callback);

    public abstract void sendSyncStatus(boolean isOk, String errorMessages, VektoriAPICallback<JSONObject> callback);

    public abstract void checkItem(String type, String id, VektoriAPICallback<JSONObject> callback);

    /**
     * A null mod_date means no If-Modified-Since condition. In the OkHttp implementation a
     * non-null value must be formatted yyyyMMddHHmmss.
     */
    public abstract void listItems(String type, String mod_date, VektoriAPICallback<JSONArray> callback);

    /**
     * Passes a null date, so every id of the type is listed.
     */
    public void listItems(String type, VektoriAPICallback<JSONArray> callback) {
        listItems(type, null, callback);
    }

    public abstract void getItem(String type, String id, VektoriAPICallback<JSONObject> callback);

    public abstract void sendNewItem(String type, JSONObject item, VektoriAPICallback<JSONObject> callback);

    public abstract void updateItem(String type, String id, JSONObject item, VektoriAPICallback<JSONObject> callback);

    public abstract void deleteItem(String type, String id, VektoriAPICallback<String> callback);

    public abstract void getLatestVersion(String checkUrl, final VektoriAPICallback<JSONObject> callback);

    public abstract void downloadApk(final String downloadUrl, final VektoriAPICallback<String> callback);

    /**
     * Tries each directory in fi.dalrenor.casio.System.ROOTS in order. It deletes any old file of
     * the same name and returns the first newly created empty file. An IOException is logged and
     * the next root is tried.
     */
    File locateApkFile(String apkFileName) {
        for (String root : fi.dalrenor.casio.System.ROOTS) {
            File apkFile = new File(root, apkFileName);

            if(apkFile.exists()) {
                // The result of delete is ignored. If deletion fails, createNewFile returns false
                // and the loop moves on to the next root.
                apkFile.delete();
                apkFile = new File(root, apkFileName);
            }

            try {
                if (apkFile.createNewFile()) {
                    return apkFile;
                }
            } catch (IOException ioEx) {
                Log.e(this, ioEx.getMessage());
            }
        }

        // Reached when ROOTS is empty or no root allowed the file to be created, and downloadApk
        // then reports a failure.
        return null;
    }

    public abstract void uploadBackup(File backup, final VektoriAPICallback<Boolean> callback);

    /**
     *
     * @param isPosBackup true if asking for POS specific backup, false for company
     */
    public abstract void latestAvailableBackup(boolean isPosBackup, final VektoriAPICallback<String> callback);

    /**
     *
     * @param isPosBackup true if asking for POS specific backup, false for company
     */
    public abstract void downloadBackup(boolean isPosBackup, File root, final VektoriAPICallback<File> callback);
}
