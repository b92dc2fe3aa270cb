package fi.dalrenor.vektoriapi;

import fi.dalrenor.casio.model.Log;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network limit handler for OkHttp.
 * <p>
 * Implements the {@link Interceptor} interface to intercept each request and response to the Vektori
 * REST API. It is responsible for adapting the delay between requests based on the rate
 * limit policy in the API.
 * 
 * The rate limit is currently tripped by two headers in the response; X-RateLimit-Limit and
 * X-RateLimit-Remaining. If the rate limit count is exhausted, the API will answer with HTTP code
 * 429 and a Retry-After header informing how many seconds we need to wait until next permitted
 * request.
 */
public class OkHttpNetworkLimiter implements Interceptor {

    /** Ratelimit header indicating the limit count */
    private static final String HEADER_RATE_LIMIT = "X-RateLimit-Limit";
    /** Rate limit header indicating number of requests remaining */
    private static final String HEADER_RATE_LIMIT_REMAINING = "X-RateLimit-Remaining";
    /** Rate limit header indicating retry-after seconds count */
    private static final String HEADER_RETRY_AFTER = "Retry-After";
    /** One minute in milliseconds */
    private static final long MINUTE_MS = 1000 * 60;
    /** Lock object to synchronize waiting on */
    private final Object lock;
    /** Current rate limit count */
    private int rateLimit;
    /** Last request timestamp in milliseconds. Used for tracking per-minute cycle jumps. */
    private long lastRequestTS;
    /** Current delay between requests in milliseconds */
    private long delay;

    /**
     * Create a new network limiter. Limiter is initialized with the default limit of 40
     * requests per minute.
     */
    public OkHttpNetworkLimiter() {
        this.lock = new Object();
        // Default of 40 per minute. It only affects the delay once a limit header differs from it;
        // until then the delay stays 0.
        this.rateLimit = 40;
        // The first one-minute window is measured from construction.
        this.lastRequestTS = System.currentTimeMillis();
        this.delay = 0;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Delay possible new request by the default or currently calculated delay
        delay(delay);

        Response response = chain.proceed(request);
        // The headers below are read from the last response, the one that is returned.
        Headers headers = response.headers();

        // Wait until API allows further requests
        while (!response.isSuccessful() && response.code() == 429) {
            // Retry-After is in seconds, so "30" waits 30000 ms. This local shadows the field, so
            // retries leave the per-request delay unchanged.
            int delay = Integer.parseInt(headers.get(HEADER_RETRY_AFTER));
            Log.d(this, "Rate limit tripped, need to wait for %d", delay);
            delay(delay * 1000L);
            response.close();
            response = chain.proceed(request);
            headers = response.headers();
        }

        // Set up the limit, if any
        if (headers.names().contains(HEADER_RATE_LIMIT)) {
            // A non-numeric limit is ignored and the previous limit kept.
            try {
                int limit = Integer.parseInt(headers.get(HEADER_RATE_LIMIT));
                if (limit != rateLimit) {
                    // Sets the delay from the full limit. A remaining header below then overrides
                    // it, so remaining wins when both are present.
                    updateRateLimit(limit);
                }
            } catch (NumberFormatException e) {
            }
        }

        // Stays 0 only for the log line when the header is absent. The delay is then left as is.
        int remaining = 0;
        if (headers.names().contains(HEADER_RATE_LIMIT_REMAINING)) {
            remaining = Integer.parseInt(headers.get(HEADER_RATE_LIMIT_REMAINING));
            calculateDelay(remaining);
        }

        Log.d(this, "Limiter status: delay=%1$d, remaining=%2$d, limit=%3$d\ncurrentTime=%4$d, lastReqTS=%5$d", delay, remaining, rateLimit,
                System.currentTimeMillis(), lastRequestTS);
        return response;
    }

    /**
     * Update the rate limit count and delay.
     * 
     * @param count
     *            Count of rate limit
     */
    private void updateRateLimit(int count) {
        Log.d(this, "New rate limit: %d", count);
        // For example, a limit of 60 gives 60000 / 60 = 1000 ms between requests.
        rateLimit = count;
        calculateDelay(count);
    }

    /**
     * Calculate the delay we should wait between requests.
     * <p>
     * Note that the calculated delay is determined only by the current rate limit count.
     * 
     * @param remaining
     *            Current rate limit
     */
    private void calculateDelay(int remaining) {
        // Guards the division. A remaining count of 0 or less waits a full minute. For example, 20
        // remaining within the minute gives 60000 / 20 = 3000 ms. If more than a minute has passed
        // since the last wait, the delay is 0.
        if (remaining > 0) {
            // Calculate delay based on the remaining count, but only if we are within a minute
            // delay, otherwise just zero. Mainly to get adapted to the new period with a larger
            // limit.
            delay = (System.currentTimeMillis() - lastRequestTS < MINUTE_MS) ? MINUTE_MS / remaining : 0;
        } else {
            // Otherwise, just wait for the next one minute period
            delay = MINUTE_MS;
        }
    }

    /**
     * Delay execution by <code>time</code> milliseconds.
     * <p>
     * Note that the execution can be woken up by interrupting the sleeping thread.
     * 
     * @param time
     *            Time to sleep
     */
    private void delay(long time) {
        // A zero delay skips waiting and also leaves lastRequestTS unchanged.
        if (time == 0) {
            return;
        }
        // wait() requires holding the monitor. It releases the monitor while waiting, so several
        // threads can wait at once.
        synchronized (lock) {
            try {
                // Nothing here calls notify, so the wait ends on timeout or interrupt. An
                // interrupt lets the request proceed early.
                lock.wait(time);
            } catch (InterruptedException e) {
            }
        }
        // Marks the end of the wait as the start of the window used by calculateDelay.
        lastRequestTS = System.currentTimeMillis();
    }

}
