/*
 * Checks that OkHttpNetworkLimiter, added as an interceptor, waits and retries a request refused
 * for too many requests, then spaces later calls by the limit headers of the newest answer rather
 * than the refusal's.
 */
package fi.dalrenor.vektoriapi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.VektoriServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OkHttpNetworkLimiterTest {

    @Test
    public void waitsAsToldAfterTooManyRequestsThenAsTheNewAnswerTells() throws Exception {
        VektoriServer server = VektoriServer.start(0);
        try {
            server.setRateLimit(20, 5000);
            Request request = new Request.Builder().url(server.baseUrl() + "client/latest.json").build();
            // another client uses up the window
            OkHttpClient other = new OkHttpClient();
            // Twenty calls from a client without the limiter use up the limit; each response is
            // closed to free its connection.
            for (int i = 0; i < 20; i++) {
                other.newCall(request).execute().close();
            }

            OkHttpClient limited = new OkHttpClient.Builder().addInterceptor(new OkHttpNetworkLimiter()).build();
            long start = System.currentTimeMillis();
            Response response = limited.newCall(request).execute();
            long waited = System.currentTimeMillis() - start;
            assertEquals(200, response.code());
            // At least 900 ms shows the limiter waited and retried instead of returning the
            // refusal.
            assertTrue(String.valueOf(waited), waited >= 900);
            // 19 remaining means the retry was the first request counted in a fresh window.
            assertEquals("19", response.header("X-RateLimit-Remaining"));
            response.close();
            // 19 left in the new window: about 3.2 s apart, not the minute that the 429 told of
            start = System.currentTimeMillis();
            limited.newCall(request).execute().close();
            waited = System.currentTimeMillis() - start;
            // Under 10 s shows the wait followed the new answer's remaining count, not the
            // refusal's longer delay.
            assertTrue(String.valueOf(waited), waited < 10000);
        } finally {
            server.stop();
        }
    }
}
