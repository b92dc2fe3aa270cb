package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fi.dalrenor.casio.annotations.TableInfo;
import fi.dalrenor.casio.model.Table;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.internal.http.HttpDate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Vektori web service (the real one can't be had here): a small HTTP server on
 * this machine that keeps in memory everything it is sent and answers from that. It serves the
 * registration pages, the POS API under {@code pos-api/v1/} (receipts, Z reports, journals,
 * status, item sync, backups) and the client update check, and limits the request rate the way
 * the real service does (X-RateLimit headers, 429 with Retry-After).
 * <p>
 * Model: accounts, each with its terminals (POS serials in registration order, the first being
 * the account's first terminal), a subscription flag and the item tables that all its terminals
 * share. Each POS has its token, its registration time, the Z counters, backups and sync-status
 * reports it has sent. Receipts, Z reports and journals are kept by their id.
 * <p>
 * Start it with {@link #start(int)} (port 18080 is the app's development address) and stop it
 * with {@link #stop()}, which frees the port at once.
 */
public final class VektoriServer {

    /** The app's own versionCode, the default appcode of the served APK. */
    private static final int DEFAULT_APPCODE = 10501;

    /** Default rate limit: high enough that the client's limiter never waits. */
    private static final int DEFAULT_RATE_LIMIT = 100000;

    /** Default rate limit window: one minute. */
    private static final long DEFAULT_WINDOW_MILLIS = 60000L;

    private static final String JSON = "application/json";
    private static final String HTML = "text/html; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;

    /** Guards all of the state below. */
    private final Object lock = new Object();

    /** Accounts in creation order; the last is the most recently created. */
    private final List<Account> accounts = new ArrayList<Account>();
    /** Each POS by its serial. */
    private final Map<String, Pos> poses = new HashMap<String, Pos>();
    /** The serial of each valid token. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, JSONObject> receipts = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> zreports = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> journals = new HashMap<String, byte[]>();
    private int apkAppcode = DEFAULT_APPCODE;
    private byte[] apkContent = defaultApk(DEFAULT_APPCODE);
    private long backupSequence;
    private boolean stopped;

    /** Guards the rate limit window. */
    private final Object rateLock = new Object();
    private int rateLimit = DEFAULT_RATE_LIMIT;
    private long windowMillis = DEFAULT_WINDOW_MILLIS;
    private long windowStart;
    private int windowCount;

    private VektoriServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        this.server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        final AtomicInteger threadNumber = new AtomicInteger(1);
        this.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "vektori-server-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
        this.server.setExecutor(executor);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        this.windowStart = System.currentTimeMillis();
        this.server.start();
        this.port = server.getAddress().getPort();
    }

    // -----[ Life cycle ]--------------------------------------------------------------------------

    /**
     * Starts a server on localhost (127.0.0.1).
     *
     * @param port the port, 18080 in normal use, or 0 for any free port
     * @return the running server
     * @throws UncheckedIOException when the port can't be bound
     */
    public static VektoriServer start(int port) {
        try {
            return new VektoriServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't start the Vektori stand-in on port " + port, e);
        }
    }

    /**
     * Stops the server at once: the port is free when this returns. Stopping twice does nothing.
     */
    public void stop() {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The base address of the service, such as {@code http://localhost:18080/}.
     *
     * @return the base URL, ending with a slash
     */
    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    // -----[ Settings ]----------------------------------------------------------------------------

    /**
     * Sets the client release that the update check and the status answer offer.
     *
     * @param appcode the release's version code
     * @param content the bytes served as {@code client/VektoriClient-<appcode>.apk}
     */
    public void setApk(int appcode, byte[] content) {
        synchronized (lock) {
            apkAppcode = appcode;
            apkContent = content.clone();
        }
    }

    /**
     * Sets the rate limit and starts a new window.
     *
     * @param limit requests allowed in one window
     * @param windowMillis length of a window in milliseconds
     */
    public void setRateLimit(int limit, long windowMillis) {
        if (windowMillis <= 0) {
            throw new IllegalArgumentException("windowMillis must be positive");
        }
        synchronized (rateLock) {
            this.rateLimit = limit;
            this.windowMillis = windowMillis;
            this.windowStart = System.currentTimeMillis();
            this.windowCount = 0;
        }
    }

    // -----[ Registration ]------------------------------------------------------------------------

    /**
     * Makes a new account with the serial as its first terminal, as the registration page
     * {@code register/new-account} does.
     *
     * @param serial the POS serial
     * @return the serial's new token, or null for an empty serial
     */
    public String newAccount(String serial) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            Pos pos = posFor(serial);
            Account account = new Account();
            accounts.add(account);
            join(pos, account);
            return issueToken(pos);
        }
    }

    /**
     * Joins the serial to an account, as the registration page {@code register/new-terminal}
     * does: the serial's own account if it is known, else the most recently created account.
     *
     * @param serial the POS serial
     * @return the serial's new token, or null when there is no account to join
     */
    public String newTerminal(String serial) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            Pos known = poses.get(serial);
            Account account;
            if (known != null && known.account != null) {
                account = known.account;
            } else if (!accounts.isEmpty()) {
                account = accounts.get(accounts.size() - 1);
            } else {
                return null;
            }
            Pos pos = posFor(serial);
            if (pos.account != account) {
                join(pos, account);
            }
            return issueToken(pos);
        }
    }

    /**
     * Reconnects a known serial to its account, as the page {@code register/reconnect} does.
     *
     * @param serial the POS serial
     * @return the serial's new token, or null for an unknown serial
     */
    public String reconnect(String serial) {
        synchronized (lock) {
            Pos pos = serial == null ? null : poses.get(serial);
            if (pos == null || pos.account == null) {
                return null;
            }
            return issueToken(pos);
        }
    }

    // -----[ Inspection and seeding ]--------------------------------------------------------------

    /**
     * The receipt held under the id.
     *
     * @param id receipt id
     * @return a copy of the receipt JSON, or null
     */
    public JSONObject receipt(String id) {
        synchronized (lock) {
            return copy(receipts.get(id));
        }
    }

    /**
     * The Z report held under the id.
     *
     * @param id Z report id ("terminal-bizdate-zcounter")
     * @return a copy of the Z report JSON, or null
     */
    public JSONObject zreport(String id) {
        synchronized (lock) {
            return copy(zreports.get(id));
        }
    }

    /**
     * The journal held under the id.
     *
     * @param id journal id ("terminal-bizdate")
     * @return a copy of the bytes, or null
     */
    public byte[] journal(String id) {
        synchronized (lock) {
            byte[] content = journals.get(id);
            return content == null ? null : content.clone();
        }
    }

    /**
     * The sync-status reports that the POS has sent, oldest first.
     *
     * @param serial POS serial
     * @return copies of the reports, empty when none
     */
    public List<JSONObject> syncStatuses(String serial) {
        synchronized (lock) {
            List<JSONObject> result = new ArrayList<JSONObject>();
            Pos pos = poses.get(serial);
            if (pos != null) {
                for (JSONObject status : pos.syncStatuses) {
                    result.add(copy(status));
                }
            }
            return result;
        }
    }

    /**
     * An item of the serial's account.
     *
     * @param serial POS serial
     * @param table table name, such as CIA001
     * @param id item id (primary-key values joined with '-')
     * @return a copy of the item JSON, or null
     */
    public JSONObject item(String serial, String table, String id) {
        synchronized (lock) {
            Item item = accountOf(serial).table(table).get(id);
            return item == null ? null : copy(item.json);
        }
    }

    /**
     * The ids of a table of the serial's account.
     *
     * @param serial POS serial
     * @param table table name, such as CIA001
     * @return the ids in the order they were first written
     */
    public Set<String> itemIds(String serial, String table) {
        synchronized (lock) {
            return new LinkedHashSet<String>(accountOf(serial).table(table).keySet());
        }
    }

    /**
     * Keeps or replaces an item in the serial's account, as if another terminal of the account
     * had uploaded it.
     *
     * @param serial POS serial
     * @param table table name, such as CIA001
     * @param item the item JSON, with its primary-key columns
     */
    public void putItem(String serial, String table, JSONObject item) {
        String id = itemId(table, item);
        synchronized (lock) {
            accountOf(serial).table(table).put(id, new Item(copy(item), System.currentTimeMillis()));
        }
    }

    /**
     * A backup of the POS.
     *
     * @param serial POS serial
     * @param name backup file name
     * @return a copy of the bytes, or null
     */
    public byte[] backup(String serial, String name) {
        synchronized (lock) {
            Pos pos = poses.get(serial);
            Backup backup = pos == null ? null : pos.backups.get(name);
            return backup == null ? null : backup.content.clone();
        }
    }

    /**
     * Keeps a backup for the POS as if it had uploaded it now.
     *
     * @param serial POS serial
     * @param name backup file name
     * @param content the zip bytes
     */
    public void putBackup(String serial, String name, byte[] content) {
        synchronized (lock) {
            Pos pos = poses.get(serial);
            if (pos == null) {
                throw new IllegalArgumentException("Unknown serial " + serial);
            }
            keepBackup(pos, name, content.clone());
        }
    }

    /**
     * Sets the subscription flag of the serial's account.
     *
     * @param serial POS serial
     * @param active whether the subscription is active
     */
    public void setSubscriptionActive(String serial, boolean active) {
        synchronized (lock) {
            accountOf(serial).subscriptionActive = active;
        }
    }

    /**
     * Makes the next status answer to the POS carry a null token; its token stops working after
     * that answer.
     *
     * @param serial POS serial
     */
    public void resetToken(String serial) {
        synchronized (lock) {
            Pos pos = poses.get(serial);
            if (pos == null) {
                throw new IllegalArgumentException("Unknown serial " + serial);
            }
            pos.resetPending = true;
        }
    }

    /**
     * The current token of the POS.
     *
     * @param serial POS serial
     * @return the token, or null when it has none
     */
    public String tokenOf(String serial) {
        synchronized (lock) {
            Pos pos = poses.get(serial);
            return pos == null ? null : pos.token;
        }
    }

    // -----[ HTTP ]--------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) {
        try {
            if (admit(exchange)) {
                route(exchange);
            }
        } catch (BadRequest e) {
            trySend(exchange, 400, e.getMessage());
        } catch (Throwable t) {
            trySend(exchange, 500, t.toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * Counts the request in the current window and adds the rate limit headers; answers 429 and
     * returns false when the window's limit is used up.
     */
    private boolean admit(HttpExchange exchange) throws IOException {
        int limit;
        int remaining;
        long retryAfter = 0;
        boolean allowed;
        synchronized (rateLock) {
            long now = System.currentTimeMillis();
            if (now >= windowStart + windowMillis) {
                windowStart = now - (now - windowStart) % windowMillis;
                windowCount = 0;
            }
            limit = rateLimit;
            allowed = windowCount < rateLimit;
            if (allowed) {
                windowCount++;
            } else {
                long left = windowStart + windowMillis - now;
                retryAfter = Math.max(1L, (left + 999L) / 1000L);
            }
            remaining = Math.max(0, rateLimit - windowCount);
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-RateLimit-Limit", Integer.toString(limit));
        headers.set("X-RateLimit-Remaining", Integer.toString(remaining));
        if (!allowed) {
            headers.set("Retry-After", Long.toString(retryAfter));
            sendJson(exchange, 429, error("Too Many Attempts"));
        }
        return allowed;
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        List<String> path = segments(exchange);

        if (path.size() == 2 && path.get(0).equals("register") && method.equals("GET")) {
            register(exchange, path.get(1));
        } else if (path.size() == 2 && path.get(0).equals("client") && method.equals("GET")) {
            client(exchange, path.get(1));
        } else if (path.size() >= 2 && path.get(0).equals("pos-api") && path.get(1).equals("v1")) {
            Pos pos = authenticate(exchange);
            if (pos == null) {
                sendJson(exchange, 401, error("Unauthenticated"));
            } else {
                posApi(exchange, method, pos, path.subList(2, path.size()));
            }
        } else {
            notFound(exchange);
        }
    }

    private void posApi(HttpExchange exchange, String method, Pos pos, List<String> path)
            throws IOException, JSONException {
        int size = path.size();
        String first = size > 0 ? path.get(0) : "";

        if (size == 1 && first.equals("status") && method.equals("POST")) {
            status(exchange, pos);
        } else if (first.equals("receipts") && size == 1 && method.equals("POST")) {
            postNew(exchange, receipts, null);
        } else if (first.equals("receipts") && size == 2 && method.equals("PUT")) {
            putAny(exchange, receipts, path.get(1), null);
        } else if (size == 1 && first.equals("receipt-statuses") && method.equals("POST")) {
            receiptStatuses(exchange);
        } else if (first.equals("zreports") && size == 1 && method.equals("POST")) {
            postNew(exchange, zreports, pos);
        } else if (first.equals("zreports") && size == 2 && method.equals("PUT")) {
            putAny(exchange, zreports, path.get(1), pos);
        } else if (first.equals("journals") && size == 2 && method.equals("PUT")) {
            putJournal(exchange, path.get(1));
        } else if (first.equals("journals") && size == 2 && method.equals("HEAD")) {
            headJournal(exchange, path.get(1));
        } else if (size == 1 && first.equals("sync-status") && method.equals("POST")) {
            syncStatus(exchange, pos);
        } else if (first.equals("sync") && size >= 2 && syncableTable(path.get(1)) != null) {
            sync(exchange, method, pos, path.subList(1, size));
        } else if (first.equals("backup") && size == 2 && method.equals("PUT")) {
            putBackup(exchange, pos, path.get(1));
        } else if (first.equals("backups") && size == 3 && path.get(2).equals("latest")
                && (path.get(1).equals("pos") || path.get(1).equals("company"))
                && (method.equals("GET") || method.equals("HEAD"))) {
            latestBackup(exchange, method, pos, path.get(1).equals("pos"));
        } else {
            notFound(exchange);
        }
    }

    // -----[ Registration pages and update check ]-------------------------------------------------

    private void register(HttpExchange exchange, String page) throws IOException {
        String serial = query(exchange).get("serial");
        String token;
        if (page.equals("new-account")) {
            token = newAccount(serial);
        } else if (page.equals("new-terminal")) {
            token = newTerminal(serial);
        } else if (page.equals("reconnect")) {
            token = reconnect(serial);
        } else {
            notFound(exchange);
            return;
        }

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<title>Vektori registration</title></head><body>\n");
        if (token != null) {
            html.append("<p>Terminal ").append(escape(serial)).append(" is registered.</p>\n")
                    .append("<span id=\"token\">").append(token).append("</span>\n");
        } else if (serial == null || serial.isEmpty()) {
            html.append("<p>No serial number given.</p>\n");
        } else if (page.equals("new-terminal")) {
            html.append("<p>No account to join terminal ").append(escape(serial)).append(".</p>\n");
        } else {
            html.append("<p>Unknown terminal ").append(escape(serial)).append(".</p>\n");
        }
        html.append("</body></html>\n");
        send(exchange, 200, HTML, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void client(HttpExchange exchange, String name) throws IOException, JSONException {
        int appcode;
        byte[] content;
        synchronized (lock) {
            appcode = apkAppcode;
            content = apkContent;
        }
        if (name.equals("latest.json")) {
            JSONObject answer = new JSONObject();
            answer.put("appcode", appcode);
            answer.put("url", baseUrl() + "client/" + apkName(appcode));
            sendJson(exchange, 200, answer);
        } else if (name.equals(apkName(appcode))) {
            send(exchange, 200, "application/vnd.android.package-archive", content);
        } else {
            notFound(exchange);
        }
    }

    // -----[ POS API ]-----------------------------------------------------------------------------

    private void status(HttpExchange exchange, Pos pos) throws IOException, JSONException {
        readBody(exchange);
        JSONObject answer = new JSONObject();
        synchronized (lock) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            answer.put("pos", new JSONObject().put("created_at", format.format(new Date(pos.registeredAt))));
            answer.put("subscription", new JSONObject().put("is_active", pos.account.subscriptionActive));
            // first terminal, first sync: until it has reported a successful sync
            boolean synced = false;
            for (JSONObject status : pos.syncStatuses) {
                synced |= status.optBoolean("status");
            }
            answer.put("syncing", new JSONObject().put("is_first_terminal",
                    pos.account.terminals.get(0).equals(pos.serial) && !synced));
            answer.put("client", new JSONObject().put("latest_release", Integer.toString(apkAppcode)));
            answer.put("missing_z_counters", missingZCounters(pos));
            // an inactive subscription gets no token: the POS must log in again
            if (pos.resetPending || !pos.account.subscriptionActive) {
                answer.put("token", JSONObject.NULL);
                pos.resetPending = false;
                if (pos.token != null) {
                    tokens.remove(pos.token);
                    pos.token = null;
                }
            } else {
                answer.put("token", pos.token == null ? JSONObject.NULL : pos.token);
            }
        }
        sendJson(exchange, 200, answer);
    }

    /**
     * POST of a receipt or a Z report: kept by its id, 422 when that id is held already. Z reports
     * also record the POS's Z counter.
     */
    private void postNew(HttpExchange exchange, Map<String, JSONObject> kept, Pos zReportsOf)
            throws IOException, JSONException {
        JSONObject body = jsonBody(exchange);
        String id = requiredId(body);
        boolean held;
        synchronized (lock) {
            held = kept.containsKey(id);
            if (!held) {
                keep(kept, id, body, zReportsOf);
            }
        }
        if (held) {
            sendJson(exchange, 422, error("Already exists: " + id));
        } else {
            sendJson(exchange, 200, new JSONObject().put("id", id));
        }
    }

    /** PUT of a receipt or a Z report: kept or replaced under the id of the path. */
    private void putAny(HttpExchange exchange, Map<String, JSONObject> kept, String id, Pos zReportsOf)
            throws IOException, JSONException {
        JSONObject body = jsonBody(exchange);
        synchronized (lock) {
            keep(kept, id, body, zReportsOf);
        }
        sendJson(exchange, 200, new JSONObject().put("id", id));
    }

    private static void keep(Map<String, JSONObject> kept, String id, JSONObject body, Pos zReportsOf) {
        kept.put(id, body);
        if (zReportsOf != null) {
            recordZCounter(zReportsOf, id);
        }
    }

    private void receiptStatuses(HttpExchange exchange) throws IOException, JSONException {
        JSONArray asked;
        try {
            asked = new JSONArray(new String(readBody(exchange), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new BadRequest("Body is not a JSON array: " + e.getMessage());
        }
        JSONArray statuses = new JSONArray();
        synchronized (lock) {
            for (int i = 0; i < asked.length(); i++) {
                JSONObject entry = asked.optJSONObject(i);
                if (entry == null) {
                    throw new BadRequest("Entry " + i + " is not a JSON object");
                }
                Object id = entry.opt("id");
                JSONObject held = id == null ? null : receipts.get(String.valueOf(id));
                String status;
                if (held == null) {
                    status = "unknown";
                } else {
                    String sent = entry.isNull("updatedatetime") ? null : entry.optString("updatedatetime");
                    JSONObject summary = held.optJSONObject("summary");
                    String heldUtc = summary == null || summary.isNull("UPDATEDATETIME")
                            ? null : summary.optString("UPDATEDATETIME");
                    String heldLocal = heldUtc == null
                            ? null : fi.dalrenor.casio.System.convertFromUTC(heldUtc);
                    status = sent != null && sent.equals(heldLocal) ? "received" : "resend";
                }
                statuses.put(new JSONObject()
                        .put("id", id == null ? JSONObject.NULL : id)
                        .put("status", status));
            }
        }
        sendJson(exchange, 200, new JSONObject().put("receipts", statuses));
    }

    private void putJournal(HttpExchange exchange, String id) throws IOException, JSONException {
        byte[] content = readBody(exchange);
        synchronized (lock) {
            journals.put(id, content);
        }
        sendJson(exchange, 200, new JSONObject().put("id", id).put("size", content.length));
    }

    private void headJournal(HttpExchange exchange, String id) throws IOException {
        byte[] content;
        synchronized (lock) {
            content = journals.get(id);
        }
        if (content == null) {
            notFound(exchange);
        } else {
            sendHead(exchange, 200, content.length);
        }
    }

    private void syncStatus(HttpExchange exchange, Pos pos) throws IOException, JSONException {
        JSONObject status = jsonBody(exchange);
        synchronized (lock) {
            pos.syncStatuses.add(status);
        }
        sendJson(exchange, 200, new JSONObject());
    }

    /** Item sync; path is the table name followed by nothing, "ids" or an item id. */
    private void sync(HttpExchange exchange, String method, Pos pos, List<String> path)
            throws IOException, JSONException {
        String table = path.get(0);
        if (path.size() == 1 && method.equals("POST")) {
            JSONObject item = jsonBody(exchange);
            String id;
            try {
                id = itemId(table, item);
            } catch (IllegalArgumentException e) {
                throw new BadRequest(e.getMessage());
            }
            boolean held;
            synchronized (lock) {
                Map<String, Item> items = pos.account.table(table);
                held = items.containsKey(id);
                if (!held) {
                    items.put(id, new Item(item, System.currentTimeMillis()));
                }
            }
            if (held) {
                sendJson(exchange, 422, error("Item already exists"));
            } else {
                sendJson(exchange, 200, item);
            }
        } else if (path.size() == 2 && path.get(1).equals("ids") && method.equals("GET")) {
            long since = ifModifiedSince(exchange);
            JSONArray ids = new JSONArray();
            synchronized (lock) {
                for (Map.Entry<String, Item> entry : pos.account.table(table).entrySet()) {
                    long writtenSecond = Math.floorDiv(entry.getValue().writtenAt, 1000L);
                    if (since == Long.MIN_VALUE || writtenSecond > Math.floorDiv(since, 1000L)) {
                        ids.put(entry.getKey());
                    }
                }
            }
            send(exchange, 200, JSON, ids.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.size() == 2) {
            String id = path.get(1);
            if (method.equals("GET") || method.equals("HEAD")) {
                Item item;
                synchronized (lock) {
                    item = pos.account.table(table).get(id);
                }
                if (item == null) {
                    notFound(exchange);
                } else if (method.equals("HEAD")) {
                    sendHead(exchange, 200, -1);
                } else {
                    sendJson(exchange, 200, item.json);
                }
            } else if (method.equals("PUT")) {
                JSONObject item = jsonBody(exchange);
                boolean held;
                synchronized (lock) {
                    Map<String, Item> items = pos.account.table(table);
                    held = items.containsKey(id);
                    if (held) {
                        items.put(id, new Item(item, System.currentTimeMillis()));
                    }
                }
                if (held) {
                    sendJson(exchange, 200, item);
                } else {
                    notFound(exchange);
                }
            } else if (method.equals("DELETE")) {
                boolean held;
                synchronized (lock) {
                    held = pos.account.table(table).remove(id) != null;
                }
                if (held) {
                    sendJson(exchange, 200, new JSONObject().put("id", id).put("deleted", true));
                } else {
                    notFound(exchange);
                }
            } else {
                notFound(exchange);
            }
        } else {
            notFound(exchange);
        }
    }

    private void putBackup(HttpExchange exchange, Pos pos, String name) throws IOException, JSONException {
        byte[] content = readBody(exchange);
        synchronized (lock) {
            keepBackup(pos, name, content);
        }
        sendJson(exchange, 200, new JSONObject().put("name", name).put("size", content.length));
    }

    private void latestBackup(HttpExchange exchange, String method, Pos pos, boolean ofPos)
            throws IOException {
        Backup latest = null;
        synchronized (lock) {
            List<Pos> candidates = new ArrayList<Pos>();
            if (ofPos) {
                candidates.add(pos);
            } else {
                for (String serial : pos.account.terminals) {
                    candidates.add(poses.get(serial));
                }
            }
            for (Pos candidate : candidates) {
                for (Backup backup : candidate.backups.values()) {
                    if (latest == null || backup.sequence > latest.sequence) {
                        latest = backup;
                    }
                }
            }
        }
        boolean head = method.equals("HEAD");
        if (latest == null) {
            notFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=\"" + latest.name + "\"");
        if (head) {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            sendHead(exchange, 200, latest.content.length);
        } else {
            send(exchange, 200, "application/zip", latest.content);
        }
    }

    // -----[ Model helpers, called holding the lock ]----------------------------------------------

    private Pos posFor(String serial) {
        Pos pos = poses.get(serial);
        if (pos == null) {
            pos = new Pos(serial);
            poses.put(serial, pos);
        }
        return pos;
    }

    /** Moves the POS into the account as its newest terminal; that is its registration. */
    private void join(Pos pos, Account account) {
        if (pos.account != null) {
            pos.account.terminals.remove(pos.serial);
        }
        account.terminals.add(pos.serial);
        pos.account = account;
        pos.registeredAt = System.currentTimeMillis();
    }

    private String issueToken(Pos pos) {
        if (pos.token != null) {
            tokens.remove(pos.token);
        }
        pos.token = UUID.randomUUID().toString().replace("-", "");
        pos.resetPending = false;
        tokens.put(pos.token, pos.serial);
        return pos.token;
    }

    private Account accountOf(String serial) {
        Pos pos = poses.get(serial);
        if (pos == null || pos.account == null) {
            throw new IllegalArgumentException("Unknown serial " + serial);
        }
        return pos.account;
    }

    private void keepBackup(Pos pos, String name, byte[] content) {
        pos.backups.put(name, new Backup(name, content, ++backupSequence));
    }

    private static void recordZCounter(Pos pos, String zreportId) {
        String counter = zreportId.substring(zreportId.lastIndexOf('-') + 1);
        if (!counter.isEmpty()) {
            pos.zCounters.add(counter);
        }
    }

    /** The counters missing between the lowest and highest one received, padded alike. */
    private static JSONArray missingZCounters(Pos pos) {
        TreeSet<Long> received = new TreeSet<Long>();
        int width = 0;
        for (String counter : pos.zCounters) {
            try {
                received.add(Long.parseLong(counter));
                width = Math.max(width, counter.length());
            } catch (NumberFormatException e) {
                // Not a number: no gap to speak of.
            }
        }
        JSONArray missing = new JSONArray();
        if (received.isEmpty()) {
            return missing;
        }
        for (long n = received.first() + 1; n < received.last(); n++) {
            if (!received.contains(n)) {
                missing.put(StringUtils.leftPad(Long.toString(n), width, '0'));
            }
        }
        return missing;
    }

    // -----[ Item ids ]----------------------------------------------------------------------------

    private static Class<? extends Table> syncableTable(String tablename) {
        for (Class<? extends Table> clazz : Table.listSyncableTables()) {
            TableInfo info = clazz.getAnnotation(TableInfo.class);
            if (info != null && info.tablename().equals(tablename)) {
                return clazz;
            }
        }
        return null;
    }

    /** The item's primary-key values joined with '-', as the app joins them. */
    private static String itemId(String table, JSONObject item) {
        Class<? extends Table> clazz = syncableTable(table);
        if (clazz == null) {
            throw new IllegalArgumentException("Unknown table " + table);
        }
        StringBuilder id = new StringBuilder();
        for (String column : clazz.getAnnotation(TableInfo.class).primaryKey()) {
            if (id.length() > 0) {
                id.append('-');
            }
            Object value = item.opt(column);
            id.append(value instanceof Number ? new BigDecimal(value.toString()).toPlainString()
                    : String.valueOf(value));
        }
        return id.toString();
    }

    // -----[ Request helpers ]---------------------------------------------------------------------

    private Pos authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = authorization.substring(7).trim();
        synchronized (lock) {
            String serial = tokens.get(token);
            Pos pos = serial == null ? null : poses.get(serial);
            return pos == null || pos.account == null ? null : pos;
        }
    }

    /** The If-Modified-Since time in milliseconds, or Long.MIN_VALUE when absent or unreadable. */
    private static long ifModifiedSince(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        Date date = value == null ? null : HttpDate.parse(value.trim());
        return date == null ? Long.MIN_VALUE : date.getTime();
    }

    private static List<String> segments(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawPath();
        List<String> result = new ArrayList<String>();
        if (raw == null) {
            return result;
        }
        for (String part : raw.split("/")) {
            if (!part.isEmpty()) {
                result.add(decode(part.replace("+", "%2B")));
            }
        }
        return result;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!result.containsKey(key)) {
                result.put(key, value);
            }
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return IOUtils.toByteArray(exchange.getRequestBody());
    }

    private static JSONObject jsonBody(HttpExchange exchange) throws IOException {
        String text = new String(readBody(exchange), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new BadRequest("Body is not a JSON object: " + e.getMessage());
        }
    }

    private static String requiredId(JSONObject body) {
        if (body.isNull("id") || body.optString("id").isEmpty()) {
            throw new BadRequest("Body has no id");
        }
        return body.optString("id");
    }

    // -----[ Response helpers ]--------------------------------------------------------------------

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers a HEAD request. The JDK server sends no Content-Length for HEAD by itself, so the
     * length of the body that a GET would carry is set here by hand.
     */
    private static void sendHead(HttpExchange exchange, int code, long contentLength) throws IOException {
        if (contentLength >= 0) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(contentLength));
        }
        exchange.sendResponseHeaders(code, -1);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            sendHead(exchange, 404, -1);
        } else {
            sendJson(exchange, 404, error("Not found"));
        }
    }

    /** Sends an error answer unless the answer has already begun. */
    private static void trySend(HttpExchange exchange, int code, String message) {
        if (exchange.getResponseCode() != -1) {
            return;
        }
        try {
            sendJson(exchange, code, error(message));
        } catch (Throwable ignored) {
            // The exchange is closed by the caller either way.
        }
    }

    private static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", message == null ? "" : message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // -----[ Small helpers ]-----------------------------------------------------------------------

    private static JSONObject copy(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String apkName(int appcode) {
        return "VektoriClient-" + appcode + ".apk";
    }

    private static byte[] defaultApk(int appcode) {
        return ("Stand-in APK of VektoriClient " + appcode + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    // -----[ Model ]-------------------------------------------------------------------------------

    /** An account: its terminals, subscription and item tables. */
    private static final class Account {
        final List<String> terminals = new ArrayList<String>();
        boolean subscriptionActive = true;
        final Map<String, Map<String, Item>> tables = new HashMap<String, Map<String, Item>>();

        Map<String, Item> table(String name) {
            Map<String, Item> items = tables.get(name);
            if (items == null) {
                items = new LinkedHashMap<String, Item>();
                tables.put(name, items);
            }
            return items;
        }
    }

    /** A POS, by its serial. */
    private static final class Pos {
        final String serial;
        Account account;
        String token;
        long registeredAt;
        boolean resetPending;
        final Set<String> zCounters = new TreeSet<String>();
        final Map<String, Backup> backups = new LinkedHashMap<String, Backup>();
        final List<JSONObject> syncStatuses = new ArrayList<JSONObject>();

        Pos(String serial) {
            this.serial = serial;
        }
    }

    /** An item and the time it was last written. */
    private static final class Item {
        final JSONObject json;
        final long writtenAt;

        Item(JSONObject json, long writtenAt) {
            this.json = json;
            this.writtenAt = writtenAt;
        }
    }

    /** A backup; a higher sequence number is a later upload. */
    private static final class Backup {
        final String name;
        final byte[] content;
        final long sequence;

        Backup(String name, byte[] content, long sequence) {
            this.name = name;
            this.content = content;
            this.sequence = sequence;
        }
    }

    /** A request whose body can't be used; answered with 400. */
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }
}
