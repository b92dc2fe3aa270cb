/*
 * Holds the library's global state in static fields: the shared OkHttp client, the requester, the
 * base URLs for each environment, the user agent template, the terminal serial number and the
 * token. init must run first, because it loads the URLs and template from Android resources and
 * builds the client. Until then getBaseUrl returns null and buildUserAgent fails on a null format
 * string. The selected environment is read from default shared preferences during init, and
 * getBaseUrl maps it to one of the three loaded URLs.
 */
package fi.dalrenor.vektoriapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import fi.dalrenor.casio.model.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Base class initializing the Vektori Android API.
 */
public class VektoriAPI {

    public static final String HEADER_TOKEN = "X-POS-API-TOKEN";

    public static final String HEADER_SERIAL = "X-CASIO-POS-SERIAL";
    public static final String ACCOUNT_NAME = "VektoriAccount";
    /**
     * Replaced with a new client on every init call, so each call also gets a fresh limiter with
     * its own timing state.
     */
    public static OkHttpClient okHttpClient;
    public static VektoriRequester request;
    private static String DEVELOPMENT_BASE_URL;
    private static String BETA_BASE_URL;
    private static String PRODUCTION_BASE_URL;
    private static String UA_TEMPLATE;
    /** Currently selected environment */
    private static Environment environment = Environment.DEVELOPMENT;
    /** Current serial number of the POS terminal */
    private static String serialNumber;
    /** Current authentication token. */
    private static String token;

    /**
     * The token is set last, after the client, requester, URLs and environment are in place.
     */
    public static void init(Context context, String serialNumber, String token) {
        VektoriAPI.serialNumber = serialNumber;

        UA_TEMPLATE = context.getString(R.string.useragent_template);
        // The limiter is added before the logger, so it wraps it. Each retry the limiter makes
        // after an HTTP 429 passes through the logger again and is logged separately.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new OkHttpNetworkLimiter())
                .addInterceptor(new LoggingInterceptor())
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Use OkHttp version by default
        request = new VektoriOkHttpRequester();

        DEVELOPMENT_BASE_URL = context.getString(R.string.url_apibase_development);
        PRODUCTION_BASE_URL = context.getString(R.string.url_apibase_production);
        BETA_BASE_URL = context.getString(R.string.url_apibase_beta);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When no environment is stored the default is BETA, not the field's initial DEVELOPMENT.
        // A stored string that is not an enum name makes valueOf throw IllegalArgumentException.
        VektoriAPI.setEnvironment(VektoriAPI.Environment.valueOf(preferences.getString(
                context.getString(R.string.pref_selected_environment),
                VektoriAPI.Environment.BETA.name())));

        VektoriAPI.setToken(token);
    }

    /** Get base url of the api. */
    public static String getBaseUrl() {
        switch (environment) {
            case PRODUCTION:
                return PRODUCTION_BASE_URL;
            case DEVELOPMENT:
                return DEVELOPMENT_BASE_URL;
            case BETA:
                return BETA_BASE_URL;
            default:
                // Unreachable with the current three enum constants, but it would fire if a
                // constant were added without a URL case.
                throw new IllegalStateException("Environment not defined");
        }
    }

    public static String buildUserAgent() {
        // The template receives four arguments in this order: the fixed version string, the device
        // manufacturer, the device model and the Android release.
        return String.format(UA_TEMPLATE, "1.05.01", Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE);
    }

    public static void setSerialNumber(String serialNumber) {
        VektoriAPI.serialNumber = serialNumber;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static void setEnvironment(Environment env) {
        Log.d(env, "Setting environment to %1$s", env.name());
        environment = env;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setToken(String token) {
        VektoriAPI.token = token;
    }

    public static String getToken() {
        return token;
    }

    public enum Environment {
        DEVELOPMENT,
        PRODUCTION,
        BETA
    }

}
