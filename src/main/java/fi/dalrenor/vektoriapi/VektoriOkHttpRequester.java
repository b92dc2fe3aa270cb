/*
 * Implements every server operation with OkHttp. Each method builds a request from
 * VektoriAPI.getBaseUrl() plus a path constant, attaches headers from getHeaders, and enqueues it
 * without blocking, either on the shared VektoriAPI.okHttpClient or on a copy of it with longer
 * timeouts. Responses come back on OkHttp's callback threads to nested Callback classes. These
 * turn a 2xx body into a JSONObject, JSONArray, String, file or flag for the caller's
 * VektoriAPICallback. Other status codes become a RequestException through
 * VektoriCallback.reportError. Errors raised while building a request body (CasioException,
 * JSONException, ParseException) are caught and passed to callback.failure on the calling thread,
 * and no request is sent.
 */
package fi.dalrenor.vektoriapi;

import fi.dalrenor.casio.CasioException;
import fi.dalrenor.casio.model.meta.Journal;
import fi.dalrenor.casio.model.meta.Receipt;
import fi.dalrenor.casio.model.meta.ZReport;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VektoriOkHttpRequester extends VektoriRequester {

    /**
     * Default header set used by nearly every request, so the bearer token is included unless a
     * caller asks otherwise.
     */
    private Headers getHeaders() {
        return getHeaders(true);
    }

    /**
     * Both branches send User-Agent, Accept JSON and the serial-number header, and only the token
     * branch adds Authorization. Only downloadApk passes false, so the APK download carries no
     * bearer token.
     */
    private Headers getHeaders(boolean withToken) {
        if (withToken) {
            return new Headers.Builder()
                    .add("User-Agent", VektoriAPI.buildUserAgent())
                    .add("Accept", "application/json")
                    .add("Authorization", "Bearer " + VektoriAPI.getToken())
                    .add(VektoriAPI.HEADER_SERIAL, VektoriAPI.getSerialNumber())
                    .build();
        } else {
            return new Headers.Builder()
                    .add("User-Agent", VektoriAPI.buildUserAgent())
                    .add("Accept", "application/json")
                    .add(VektoriAPI.HEADER_SERIAL, VektoriAPI.getSerialNumber())
                    .build();
        }
    }

    /**
     * pathOrUrl must already be a full URL, because it goes to Request.Builder.url unchanged.
     * getPosInfo, getShopInfo, getItem and getLatestVersion share this helper, and the body is
     * parsed as a JSONObject.
     */
    private void simpleJsonGet(String pathOrUrl, final VektoriAPICallback<JSONObject> callback) {
        final Request request = new Request.Builder()
                .url(pathOrUrl)
                .headers(this.getHeaders())
                .get()
                .build();

        // enqueue returns at once, and JSONObjectCallback later delivers exactly one of success or
        // failure from OkHttp's dispatcher thread.
        VektoriAPI.okHttpClient
                .newCall(request)
                .enqueue(
                        new JSONObjectCallback(callback));
    }

    @Override
    public void getPosInfo(VektoriAPICallback<JSONObject> callback) {
        // The path constants have no leading slash, so the base URL must supply the separator
        // between host part and path.
        this.simpleJsonGet(VektoriAPI.getBaseUrl() + PATH_POS, callback);
    }

    @Override
    public void getShopInfo(VektoriAPICallback<JSONObject> callback) {
        this.simpleJsonGet(VektoriAPI.getBaseUrl() + PATH_SHOP, callback);
    }

    @Override
    public void getStatus(JSONObject status, final VektoriAPICallback<JSONObject> callback) {
        // The given status object is serialised with toString and posted as application/json, and
        // the server's JSON reply is returned.
        final Request request = new Request.Builder()
                .url(VektoriAPI.getBaseUrl() + PATH_STATUS)
                .headers(this.getHeaders())
                .post(
                        RequestBody.create(MEDIA_TYPE_JSON,
                                status.toString())
                )
                .build();

        VektoriAPI.okHttpClient
                .newCall(request)
                .enqueue(new JSONObjectCallback(callback));
    }

    @Override
    public void sendReceipt(Receipt receipt, final VektoriAPICallback<JSONObject> callback) {
        // receipt.getJson can throw CasioException, which is reported through callback.failure
        // before any request is built or sent.
        try {
            final Request request = new Request.Builder()
                    .url(VektoriAPI.getBaseUrl() + PATH_RECEIPT)
                    .headers(this.getHeaders())
                    .post(RequestBody.create(MEDIA_TYPE_JSON, receipt.getJson(true).toString()))
                    .build();

            VektoriAPI.okHttpClient.newCall(request).enqueue(new JSONObjectCallback(callback));
        } catch (CasioException casioEx) {
            callback.failure(casioEx);
        }
    }

    @Override
    public void updateReceipt(Receipt receipt, final VektoriAPICallback<JSONObject> callback) {
        try {
            // Targets the individual receipt, for example base + "pos-api/v1/receipts/" +
            // generateId(), and PUTs the full receipt JSON there.
            final Request request =
                    new Request.Builder()
                            .url(String.format("%1$s%2$s/%3$s",
                                    VektoriAPI.getBaseUrl(),
                                    PATH_RECEIPT,
                                    receipt.generateId()))
                            .headers(this.getHeaders())
                            .put(
                                    RequestBody.create(MEDIA_TYPE_JSON,
                                            receipt.getJson(true).toString())
                            )
                            .build();

            VektoriAPI.okHttpClient.newCall(request).enqueue(new JSONObjectCallback(callback));
        } catch (CasioException casioEx) {
            callback.failure(casioEx);
        }
    }

    @Override
    public void getReceiptStatus(JSONArray bizIds, final VektoriAPICallback<JSONObject> callback) {

        // Posts the id array as the body and returns the server's JSON object.
        final Request request = new Request.Builder()
                .url(VektoriAPI.getBaseUrl() + PATH_RECEIPT_STATUS)
                .headers(this.getHeaders())
                .post(RequestBody.create(MEDIA_TYPE_JSON, bizIds.toString()))
                .build();

        // newBuilder shares the base client's pool and dispatcher but overrides timeouts for this
        // call only: 30 s connect, 1 min write, 5 min read. The shared client keeps its own
        // settings.
        OkHttpClient client = VektoriAPI.okHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .build();

        client.newCall(request).enqueue(new JSONObjectCallback(callback));
    }

    @Override
    public void sendZreport(final ZReport zreport, final VektoriAPICallback<JSONObject> callback) {

        try {
            final Request request =
                    new Request.Builder()
                            .url(VektoriAPI.getBaseUrl() + PATH_ZREPORT)
                            .headers(getHeaders())
                            .post(
                                    RequestBody.create(MEDIA_TYPE_JSON,
                                            zreport.getJson(true).toString())
                            )
                            .build();

            // The reply body is never read. On 2xx the result is built locally as {"bizdate":
            // zreport.getBizDate()}, so the caller learns which business day was accepted.
            VektoriAPI.okHttpClient.newCall(request).enqueue(new JSONCallback(callback) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response.isSuccessful()) {

                        try {
                            JSONObject result = new JSONObject();
                            result.put(JSON_BIZDATE, zreport.getBizDate());

                            // Release
                            response.close();

                            // Run callback.
                            callback.success(result);
                        } catch (JSONException jsonEx) {
                            callback.failure(jsonEx);
                        }
                    } else {
                        // reportError fails the callback with the status code and closes the
                        // response.
                        this.reportError(callback, response);
                    }
                }
            });
        } catch (CasioException ex) {
            callback.failure(ex);
        }
    }

    @Override
    public void updateZreport(final ZReport zreport, final VektoriAPICallback<JSONObject> callback) {
        // Same handling as sendZreport, but PUT to .../zreports/<generateId()> to replace an
        // existing report. Success also yields only the bizdate object.
        try {
            final Request request =
                    new Request.Builder()
                            .url(String.format("%1$s%2$s/%3$s",
                                    VektoriAPI.getBaseUrl(),
                                    PATH_ZREPORT,
                                    zreport.generateId()))
                            .headers(getHeaders())
                            .put(
                                    RequestBody.create(MEDIA_TYPE_JSON,
                                            zreport.getJson(true).toString())
                            )
                            .build();

            VektoriAPI.okHttpClient.newCall(request).enqueue(new JSONCallback(callback) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response.isSuccessful()) {

                        try {
                            JSONObject result = new JSONObject();
                            result.put(JSON_BIZDATE, zreport.getBizDate());

                            // Release
                            response.close();

                            // Run callback.
                            callback.success(result);
                        } catch (JSONException jsonEx) {
                            callback.failure(jsonEx);
                        }
                    } else {
                        this.reportError(callback, response);
                    }
                }
            });
        } catch (CasioException ex) {
            callback.failure(ex);
        }
    }

    @Override
    public void sendJournal(Journal journal, final VektoriAPICallback<JSONObject> callback) {
        try {
            // The server gets an explicit Content-Length equal to journal.getFileSize(). The
            // journal bytes are sent as text/plain in a PUT to .../journals/<generateId()>.
            final Headers t_headers =
                    this.getHeaders().newBuilder()
                            .set("Content-Length", Long.toString(journal.getFileSize()))
                            .build();

            final Request request =
                    new Request.Builder()
                            .url(String.format("%1$s%2$s/%3$s",
                                    VektoriAPI.getBaseUrl(),
                                    VektoriRequester.PATH_JOURNALS,
                                    journal.generateId()))
                            .headers(t_headers)
                            .put(
                                    RequestBody.create(MEDIA_TYPE_PLAIN_TEXT,
                                            journal.getBytes())
                            )
                            .build();

            VektoriAPI.okHttpClient.
                    newCall(request).
                    enqueue(new JSONObjectCallback(callback));
        } catch (CasioException ex) {
            callback.failure(ex);
        }
    }

    @Override
    public void checkJournal(final Journal journal, final VektoriAPICallback<Boolean> callback) {
        final Headers t_headers = this.getHeaders();
        final Request t_request =
                new Request.Builder()
                        .url(String.format("%1$s%2$s/%3$s",
                                VektoriAPI.getBaseUrl(),
                                VektoriRequester.PATH_JOURNALS,
                                journal.generateId()))
                        .headers(t_headers)
                        .head()
                        .build();

        VektoriAPI.okHttpClient.newCall(t_request)
                .enqueue(new VektoriCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            try {
                                if (response.header("Content-Length") != null) {
                                    // A non-numeric Content-Length throws NumberFormatException,
                                    // which is caught below and sent to failure instead of
                                    // success.
                                    if (Long.parseLong(response.header("Content-Length"))
                                            == journal.getFileSize()) {
                                        callback.success(true);
                                    } else {
                                        callback.success(false);
                                    }
                                } else {
                                    // A lastModified of 0 counts as unknown and yields false. The
                                    // limit is 1000*60*60*72 = 259,200,000 ms, which still fits in
                                    // an int, so the product does not overflow.
                                    if (journal.getLastModified() != 0 &&
                                            System.currentTimeMillis() - journal.getLastModified() >
                                                    (1000 * 60 * 60 * 72)) {
                                        callback.success(true);
                                    } else {
                                        callback.success(false);
                                    }
                                }
                            } catch (CasioException | NumberFormatException ex) {
                                callback.failure(ex);
                            }
                        } else {
                            // Only exactly 200 counts here, unlike the isSuccessful() range used
                            // elsewhere.
                            callback.success(false);
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors and cancellation arrive here as IOException.
                        callback.failure(e);
                    }
                });
    }

    @Override
    public void sendSyncStatus(boolean isOk, String errorMessages, VektoriAPICallback<JSONObject> callback) {
        try {
            final JSONObject body = new JSONObject();
            body.put("status", isOk);

            if (errorMessages != null) {
                body.put("errors", errorMessages);
            }

            final Request t_request =
                    new Request.Builder()
                            .url(String.format("%1$s%2$s",
                                    VektoriAPI.getBaseUrl(),
                                    VektoriRequester.PATH_SYNC_STATUS))
                            .headers(this.getHeaders())
                            .post(
                                    RequestBody.create(MEDIA_TYPE_JSON, body.toString())
                            )
                            .build();

            VektoriAPI.okHttpClient
                    .newCall(t_request)
                    .enqueue(new JSONObjectCallback(callback));
        } catch (JSONException ex) {
            // org.json's put declares JSONException, so it is caught here and passed to failure
            // without sending anything.
            callback.failure(ex);
        }
    }

    @Override
    public void checkItem(String itemType, String itemId, VektoriAPICallback<JSONObject> callback) {
        // HEAD on .../sync/<type>/<id>. JSONObjectCallback turns a 2xx HEAD reply into an empty
        // JSONObject, so success means the item exists. A code such as 404 arrives as a
        // RequestException carrying that code.
        final Request t_request =
                new Request.Builder()
                        .url(String.format("%1$s%2$s/%3$s/%4$s",
                                VektoriAPI.getBaseUrl(),
                                VektoriRequester.PATH_SYNC,
                                itemType,
                                itemId))
                        .headers(this.getHeaders())
                        .head()
                        .build();

        VektoriAPI.okHttpClient
                .newCall(t_request)
                .enqueue(new JSONObjectCallback(callback));
    }

    @Override
    public void listItems(String itemType, final VektoriAPICallback<JSONArray> callback) {
        this.listItems(itemType, null, callback);
    }

    @Override
    public void listItems(String itemType, String fromDate, final VektoriAPICallback<JSONArray> callback) {

        // GET on .../sync/<type>/ids, whose body must be a top-level JSON array.
        Request t_request =
                new Request.Builder()
                        .url(String.format("%1$s%2$s/%3$s/ids",
                                VektoriAPI.getBaseUrl(),
                                VektoriRequester.PATH_SYNC,
                                itemType))
                        .headers(this.getHeaders())
                        .get()
                        .build();

        try {
            // fromDate must match yyyyMMddHHmmss and is read in the default time zone.
            // HttpDate.format turns it into an HTTP date for If-Modified-Since. A 304 Not Modified
            // reply is outside isSuccessful()'s 200–299 range, so the callback receives
            // RequestException(304) rather than an empty array.
            if (fromDate != null) {
                final Date modTime =
                        new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                                .parse(fromDate);
                final String lastModified = HttpDate.format(modTime);

                final Headers t_headers =
                        t_request.headers().newBuilder()
                                .set("If-Modified-Since", lastModified)
                                .build();

                // Request objects are immutable, so the request is rebuilt with the header added.
                t_request = t_request.newBuilder().headers(t_headers).build();
            }

            VektoriAPI.okHttpClient
                    .newCall(t_request)
                    .enqueue(new JSONArrayCallback(callback));
        } catch (ParseException pEx) {
            // An unparsable fromDate fails the callback on the calling thread, and no request is
            // made.
            callback.failure(pEx);
        }
    }

    @Override
    public void getItem(String itemType, String itemId, VektoriAPICallback<JSONObject> callback) {
        this.simpleJsonGet(String.format("%1$s%2$s/%3$s/%4$s",
                VektoriAPI.getBaseUrl(),
                VektoriRequester.PATH_SYNC,
                itemType,
                itemId), callback);
    }

    @Override
    public void sendNewItem(String itemType, JSONObject item, VektoriAPICallback<JSONObject> callback) {

        // POST of the new item's JSON to the type's collection, .../sync/<type>, returning the
        // server's JSON reply.
        final Request t_request =
                new Request.Builder()
                        .url(String.format("%1$s%2$s/%3$s",
                                VektoriAPI.getBaseUrl(),
                                VektoriRequester.PATH_SYNC,
                                itemType))
                        .headers(this.getHeaders())
                        .post(RequestBody.create(MEDIA_TYPE_JSON, item.toString()))
                        .build();


        VektoriAPI.okHttpClient
                .newCall(t_request)
                .enqueue(new JSONObjectCallback(callback));
    }

    @Override
    public void updateItem(String itemType, String itemId, JSONObject itemData, VektoriAPICallback<JSONObject> callback) {

        // PUT of itemData to .../sync/<type>/<id>, replacing that item.
        final Request t_request =
                new Request.Builder()
                        .url(String.format("%1$s%2$s/%3$s/%4$s",
                                VektoriAPI.getBaseUrl(),
                                VektoriRequester.PATH_SYNC,
                                itemType,
                                itemId))
                        .headers(this.getHeaders())
                        .put(RequestBody.create(MEDIA_TYPE_JSON, itemData.toString()))
                        .build();

        VektoriAPI.okHttpClient
                .newCall(t_request)
                .enqueue(new JSONObjectCallback(callback));
    }

    @Override
    public void deleteItem(String itemType, String itemId, VektoriAPICallback<String> callback) {

            Request request =
                    new Request.Builder()
                            .url(String.format("%1$s%2$s/%3$s/%4$s",
                                    VektoriAPI.getBaseUrl(),
                                    VektoriRequester.PATH_SYNC,
                                    itemType,
                                    itemId))
                            .headers(this.getHeaders())
                            .delete()
                            .build();

            VektoriAPI.okHttpClient
                    .newCall(request)
                    .enqueue(new StringCallback(callback));
    }

    @Override
    public void getLatestVersion(String checkUrl, final VektoriAPICallback<JSONObject> callback) {
        this.simpleJsonGet(checkUrl, callback);
    }

    @Override
    public void downloadApk(final String downloadUrl, final VektoriAPICallback<String> callback) {

        // Sent without the Authorization header via getHeaders(false).
        final Request request = new Request.Builder()
                .url(downloadUrl)
                .headers(this.getHeaders(false))
                .get()
                .build();

        // Derived client for large downloads: 30 s connect, 10 s write, 10 min read.
        final OkHttpClient client = VektoriAPI.okHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .build();

        client.newCall(request).enqueue(new VektoriCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    // The file name is the text after the last '/' of the URL, trimmed, so a URL
                    // ending in /files/app.apk gives app.apk.
                    final String apkFileName = downloadUrl.
                            substring(downloadUrl.lastIndexOf('/') + 1).
                            trim();

                    // locateApkFile returns null when no root directory could create the file,
                    // which leads to the failure branch below.
                    final File apkFile = locateApkFile(apkFileName);

                    if (apkFile != null) {
                        // bytes() reads the whole body into memory before writing it.
                        // try-with-resources closes the sink even when the write fails.
                        try (BufferedSink sink = Okio.buffer(Okio.sink(apkFile))) {
                            sink.write(response.body().bytes());
                        } catch (IOException e) {
                            // The response is closed and the method returns early, so success is
                            // never called after a write error.
                            response.close();
                            callback.failure(e);
                            return;
                        }

                        callback.success(apkFile.getAbsolutePath());
                    } else {
                        callback.failure(new Exception("Failed to create APK file for download"));
                    }

                    // Release
                    response.close();
                } else {
                    this.reportError(callback, response);
                }
            }
        });
    }

    @Override
    public void uploadBackup(File backupFile, final VektoriAPICallback<Boolean> callback) {
        final Request request =
                new Request.Builder()
                        .url(String.format("%1$s%2$s/%3$s",
                                VektoriAPI.getBaseUrl(),
                                VektoriRequester.PATH_BACKUP_UPLOAD,
                                backupFile.getName()))
                        .headers(this.getHeaders())
                        .put(RequestBody.create(MEDIA_TYPE_ZIP, backupFile))
                        .build();

        final OkHttpClient client = VektoriAPI.okHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .build();

        client.newCall(request).enqueue(new VektoriCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Release
                    response.close();

                    callback.success(true);
                } else {
                    this.reportError(callback, response);
                }
            }
        });
    }

    @Override
    public void latestAvailableBackup(boolean isPos, final VektoriAPICallback<String> callback) {
        // The flag picks the POS-specific or company-wide latest-backup path, the same choice
        // downloadBackup makes.
        String endpoint = isPos ? VektoriRequester.PATH_BACKUP_LATEST_POS :
                VektoriRequester.PATH_BACKUP_LATEST_COMPANY;

        // HEAD request, used only to read the backup's name from the headers.
        final Request request =
                new Request.Builder()
                        .url(VektoriAPI.getBaseUrl() + endpoint)
                        .headers(getHeaders())
                        .head()
                        .build();

        VektoriAPI.okHttpClient
                .newCall(request)
                .enqueue(new VektoriCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The name is everything after the first '=' of Content-Disposition with
                    // quotes removed: attachment; filename="b.zip" gives b.zip. A missing header
                    // or one without '=' still succeeds, with an empty string.
                    final String disposition = response.header("Content-Disposition", "");
                    String backupName = "";

                    if (disposition.indexOf("=") >= 0) {
                        backupName = disposition.substring(disposition.indexOf("=") + 1)
                                .replace("\"", "");
                    }

                    // Release
                    response.close();

                    callback.success(backupName);
                } else {
                    this.reportError(callback, response);
                }
            }
        });
    }

    @Override
    public void downloadBackup(boolean isPos, final File backupDir, final VektoriAPICallback<File> callback) {
        String endpoint = isPos ? VektoriRequester.PATH_BACKUP_LATEST_POS :
                VektoriRequester.PATH_BACKUP_LATEST_COMPANY;

        final Request request =
                new Request.Builder()
                        .url(VektoriAPI.getBaseUrl() + endpoint)
                        .headers(getHeaders())
                        .get()
                        .build();

        final OkHttpClient client =
                VektoriAPI.okHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .build();

        client.newCall(request).enqueue(new VektoriCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                    String backupFileName = "";

                    final String disposition = response.header("Content-Disposition", "");

                    if (disposition.indexOf("=") >= 0) {
                        backupFileName = disposition.substring(disposition.indexOf("=") + 1).
                                replace("\"", "");
                    }

                    // Names shorter than 4 characters, and names that resolve outside backupDir
                    // such as ../x.zip, are rejected. They are reported as RequestException with
                    // the (2xx) status code, and nothing is written.
                    if (backupFileName.length() < 4
                            || !isInsideDir(backupDir, new File(backupDir, backupFileName))) {
                        callback.failure(
                                new RequestException(response.code(),
                                        String.format(Locale.getDefault(),
                                                "Unexpected response: %1$d",
                                                response.code()))
                        );
                    } else {
                        File backupFile = new File(backupDir, backupFileName);

                        // Okio.sink over a File opens a FileOutputStream, so an existing file of
                        // that name is truncated and overwritten with the full body.
                        try (BufferedSink sink = Okio.buffer(Okio.sink(backupFile))) {
                            sink.write(response.body().bytes());
                        } catch (IOException e) {
                            response.close();
                            callback.failure(e);
                            return;
                        }

                        callback.success(backupFile);
                    }

                    // Release
                    response.close();
                } else {
                    this.reportError(callback, response);
                }
            }
        });
    }

    /**
     * Shared base for the JSON handlers: it stores the caller's callback and forwards transport
     * errors from onFailure. Subclasses decide how a response body becomes a result.
     */
    private static abstract class JSONCallback extends VektoriCallback {
        /**
         * Raw type, so one field serves JSONObject, JSONArray and the anonymous Z-report handlers
         * alike.
         */
        protected final VektoriAPICallback callback;

        JSONCallback(VektoriAPICallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            this.callback.failure(e);
        }
    }

    private static class JSONObjectCallback extends JSONCallback {
        JSONObjectCallback(VektoriAPICallback<JSONObject> callback) {
            super(callback);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                try {
                    final JSONObject json;

                    // No content, or a HEAD request's answer, which has no body
                    if (response.code() == HttpURLConnection.HTTP_NO_CONTENT
                            || "HEAD".equals(response.request().method())) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(response.body().string());
                    }

                    // Release
                    response.close();

                    this.callback.success(json);
                } catch (JSONException ex) {
                    this.callback.failure(ex);
                }
            } else {
                this.reportError(callback, response);
            }
        }
    }

    private static class JSONArrayCallback extends JSONCallback {
        JSONArrayCallback(VektoriAPICallback<JSONArray> callback) {
            super(callback);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                try {
                    // string() reads the whole body, which must be a top-level JSON array.
                    JSONArray json = new JSONArray(response.body().string());

                    // Release
                    response.close();

                    callback.success(json);
                } catch (JSONException ex) {
                    callback.failure(ex);
                }
            } else {
                this.reportError(callback, response);
            }
        }
    }

    /**
     * Delivers the raw response text without parsing it, and is used by deleteItem.
     */
    private static class StringCallback extends VektoriCallback {
        private final VektoriAPICallback<String> callback;

        StringCallback(VektoriAPICallback<String> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            this.callback.failure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                // Of the 2xx codes only 200 passes; 201, 204 and the others are reported through
                // reportError.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    final String jsonStr = response.body().string();

                    // Release
                    response.close();

                    this.callback.success(jsonStr);
                } else {
                    this.reportError(callback, response);
                }
            } else {
                this.reportError(callback, response);
            }
        }
    }

    /**
     * Base for every handler in this class. reportError turns a status code into a
     * RequestException carrying that code and the message "Unexpected response: <code>", then
     * closes the response, so callers must not touch the response afterwards.
     */
    private abstract static class VektoriCallback implements Callback {
        protected void reportError(VektoriAPICallback requesterCb, Response response) {
            requesterCb.failure(
                    new RequestException(response.code(),
                            String.format(Locale.getDefault(),
                                    "Unexpected response: %1$d",
                                        response.code()))
            );

            /* Release */
            response.close();
        }
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symbolic links. The trailing separator
     * stops a sibling such as /data/backup2 from matching /data/backup. A file equal to the
     * directory itself also fails the test. getCanonicalPath's IOException propagates to the
     * caller.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Content types for request bodies: zip for backup uploads, JSON for most calls, plain text
     * for journals.
     */
    private static final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    private static final MediaType MEDIA_TYPE_PLAIN_TEXT = MediaType.parse("text/plain");
}
