/*
 * Writes one debug log line for each HTTP request before it is sent and one for its response after
 * it returns, then hands the response back unchanged.
 */
package fi.dalrenor.vektoriapi;

import fi.dalrenor.casio.model.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor to log all HTTP traffic.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(this, "> %1$s %2$s, %3$s\n%4$s", request.method(), request.url(), chain.connection(), request.headers());
        Response response = chain.proceed(request);
        // Logs the URL from response.request(), which can differ from the request logged above if
        // the call was redirected.
        Log.d(this, "< HTTP %1$d %2$s\n%3$s", response.code(), response.request().url(), response.headers());

        return response;
    }

}
