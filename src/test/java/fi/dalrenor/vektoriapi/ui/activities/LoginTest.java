package fi.dalrenor.vektoriapi.ui.activities;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import fi.dalrenor.casiovektoriclient.AppRun;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.casiovektoriclient.ui.widgets.StatefulButton;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.ui.activities.helpers.JavascriptTokenFinder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.RegisterApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log-in from the queue switch through the registration page that the WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class LoginTest {

    /**
     * Robolectric's WebView runs no script: this finds the token where the page's checkToken()
     * looks, the element with id "token".
     */
    private static String checkToken(String url) throws Exception {
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        String page = response.body().string();
        Matcher token = Pattern.compile("id=\"token\"[^>]*>\\s*([^<\\s]+)\\s*<").matcher(page);
        assertTrue(page, token.find());
        return token.group(1);
    }

    @Test
    public void logInWithANewAccount() throws Exception {
        AppRun run = new AppRun();
        try {
            ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
            run.host.step();
            StatefulButton queue = (StatefulButton) control.findViewById(R.id.btnQueue);
            queue.performClick();
            ShadowActivity.IntentForResult toAccount = shadowOf(control).getNextStartedActivityForResult();

            NewAccountActivity account = Robolectric.buildActivity(NewAccountActivity.class, toAccount.intent).setup().get();
            ((CheckBox) account.findViewById(R.id.cbUseDefault)).setChecked(false);
            ((Spinner) account.findViewById(R.id.spEnvironment)).setSelection(0);
            run.host.step();
            assertEquals(VektoriAPI.Environment.DEVELOPMENT, VektoriAPI.getEnvironment());
            account.registerNewAccount(null);
            ShadowActivity.IntentForResult toWeb = shadowOf(account).getNextStartedActivityForResult();

            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, toWeb.intent).setup().get();
            WebView view = (WebView) web.findViewById(R.id.webview);
            String url = shadowOf(view).getLastLoadedUrl();
            assertTrue(url, url.startsWith(run.server.baseUrl()));
            String token = checkToken(url);
            ((JavascriptTokenFinder) shadowOf(view).getJavascriptInterface("interception")).foundToken(token);
            run.host.fastForward(2000);
            assertTrue(web.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

            shadowOf(account).receiveResult(toWeb.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
            assertTrue(account.isFinishing());
            shadowOf(control).receiveResult(toAccount.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());

            assertEquals(token, run.server.tokenOf(VektoriAPI.getSerialNumber()));
            assertEquals(token, VektoriAPI.getToken());
            assertEquals(token, run.preferences().getString(control.getString(R.string.pref_token), null));
            assertEquals(StatefulButton.ButtonState.DISABLED, queue.getState());
        } finally {
            run.stop();
        }
    }
}
