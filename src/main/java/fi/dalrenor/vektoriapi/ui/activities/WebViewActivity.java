/*
 * Runs one registration or reconnect flow inside a WebView and returns the token the web page
 * hands over. onCreate builds the three page URLs from VektoriAPI's current base URL, clears
 * cookies, cache, form data and history, and loads the page chosen by the intent action. After
 * every finished page load, the script from JavascriptTokenFinder is injected and checkToken() is
 * called. foundToken, this class's JavascriptTokenInterface callback, accepts the token only while
 * the WebView shows a page under the base URL; it then sets RESULT_OK and finishes after
 * FINISH_DELAY.
 */
package fi.dalrenor.vektoriapi.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.vektoriapi.R;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.ui.activities.helpers.JavascriptTokenFinder;

public class WebViewActivity extends AppCompatActivity implements JavascriptTokenFinder.JavascriptTokenInterface {

    /**
     * Result extra holding the token; NewAccountActivity reads it under this key.
     */
    public static final String EXTRA_TOKEN = "fi.dalrenor.casiovektoriclient.EXTRA.TOKEN";

    // ACTION CONSTANTS ///////////
    public static final String ACTION_REGISTER_NEWACCOUNT = "fi.dalrenor.casiovektoriclient.ACTION.REGISTER_NEW_ACCOUNT";
    public static final String ACTION_REGISTER_NEWTERMINAL = "fi.dalrenor.casiovektoriclient.ACTION.REGISTER_NEW_TERMINAL";
    public static final String ACTION_RECONNECT = "fi.dalrenor.casiovektoriclient.ACTION.RECONNECT";


    // Request codes
    public static final int REQUEST_REGISTER_NEWACCOUNT = 1;
    public static final int REQUEST_REGISTER_NEWTERMINAL = 2;
    public static final int REQUEST_RECONNECT = 3;

    // Request urls
    private static String URL_REGISTRATION_NEWACCOUNT;
    private static String URL_REGISTRATION_NEWTERMINAL;
    private static String URL_RECONNECT;

    private WebView webView;

    /**
     * Time in milliseconds the page stays visible after a token is accepted; 2000 is two seconds.
     */
    private static final long FINISH_DELAY  = 2000L ;
    private String deviceSerial;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_registration);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Generate the request urls
        URL_REGISTRATION_NEWACCOUNT = VektoriAPI.getBaseUrl() + getString(R.string.path_reg_newaccount);
        URL_REGISTRATION_NEWTERMINAL = VektoriAPI.getBaseUrl() + getString(R.string.path_reg_newterminal);
        URL_RECONNECT = VektoriAPI.getBaseUrl() + getString(R.string.path_reconnect);

        deviceSerial = VektoriAPI.getSerialNumber();

        // Remove cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists from API 21 (LOLLIPOP) and runs asynchronously, with no callback
        // given here; older releases use the deprecated removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);

        } else {
            cookieManager.removeAllCookie();
        }

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, not just the first, so a token shown on a later page
                // of the flow is still caught; the checker script is loaded before checkToken() is
                // called.
                view.loadUrl("javascript: " + JavascriptTokenFinder.getTokenChecker(WebViewActivity.this));
                view.loadUrl("javascript:checkToken();");
            }
        });
        // Makes the finder reachable from page scripts under the name interception.
        webView.addJavascriptInterface(new JavascriptTokenFinder(this), "interception");
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        // Enable webview's javascript
        WebSettings webSettings = webView.getSettings();
        // The page receives VektoriAPI's own user agent, and form data and passwords are not
        // saved, in line with the clearing done above.
        webSettings.setUserAgentString(VektoriAPI.buildUserAgent());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks the message as handled, so WebView's default console
                // handling is skipped.
                Log.d("WebView-Console", cm.message() + " -- @ line #" + cm.lineNumber());
                return true;
            }
        });

        // Load whichever page is requested
        loadFirstPage();
    }

    @Override
    public void foundToken(final String token) {
        // The page's script calls in on its own thread; the WebView is read on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a page of the web service may hand over the token
                if (webView.getUrl() == null || !webView.getUrl().startsWith(VektoriAPI.getBaseUrl())) {
                    return;
                }
                Intent resultData = new Intent();
                resultData.putExtra(EXTRA_TOKEN, token);
                setResult(Activity.RESULT_OK, resultData);
                delayedFinish();
            }
        });
    }

    private void loadFirstPage() {
        String action;
        // A null action becomes "" because switching on a null String throws NullPointerException;
        // "" and any unknown action reach default and finish with no result set, which the caller
        // receives as RESULT_CANCELED.
        if (getIntent().getAction() != null) {
            action = getIntent().getAction();
        } else {
            action = "";
        }

        switch (action) {
            case ACTION_REGISTER_NEWACCOUNT:
                // Each page receives the device serial as the query parameter serial.
                webView.loadUrl(URL_REGISTRATION_NEWACCOUNT + "?serial=" + deviceSerial);
                break;
            case ACTION_REGISTER_NEWTERMINAL:
                webView.loadUrl(URL_REGISTRATION_NEWTERMINAL + "?serial=" + deviceSerial);
                break;
            case ACTION_RECONNECT:
                webView.loadUrl(URL_RECONNECT + "?serial=" + deviceSerial);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void delayedFinish() {
        // Posting to the main looper makes finish() run on the UI thread after FINISH_DELAY,
        // whichever thread calls this.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, FINISH_DELAY);
    }
}
