package fi.dalrenor.vektoriapi.ui.activities.helpers;

import android.content.Context;
import android.webkit.JavascriptInterface;

import fi.dalrenor.casio.model.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Bridge between the registration page and the app: the page's script hands the issued token
 * here, and it is passed on to the activity.
 */
public class JavascriptTokenFinder {

    public interface JavascriptTokenInterface {
        void foundToken(String token);
    }

    private final JavascriptTokenInterface tokenInterface;

    public JavascriptTokenFinder(JavascriptTokenInterface tokenInterface) {
        this.tokenInterface = tokenInterface;
    }

    /**
     * Called by the page's checkToken() through the "interception" interface.
     */
    @JavascriptInterface
    public void foundToken(String token) {
        tokenInterface.foundToken(token);
    }

    /**
     * The script that defines checkToken(): it looks for the element with id "token" on the
     * loaded page and hands its text to the "interception" interface.
     */
    public static String getTokenChecker(Context context) {
        try (InputStream input = context.getAssets().open("js/token_checker.js")) {
            return IOUtils.toString(input, "UTF-8");
        } catch (IOException e) {
            Log.e(JavascriptTokenFinder.class, "Token checker script missing, %1$s", e.getMessage());
            return "";
        }
    }
}
