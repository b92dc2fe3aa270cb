/*
 * Checks for a newer app build and offers to download and install it. check picks an update URL
 * from the environment saved in preferences and asks the API requester for the latest version.
 * versionCallback parses the JSON reply, compares its version code with the installed one, and
 * posts a dialog or a toast. Accepting the dialog runs downloadApk, which clears the new-version
 * preference flag and opens the package installer on the downloaded file. UI work is posted
 * through a Handler, and the failure paths hand their exception to the Runnables through the
 * shared lastError field.
 */
package fi.dalrenor.casiovektoriclient.internals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.VektoriClientApplication;
import fi.dalrenor.vektoriapi.VektoriAPI;
import fi.dalrenor.vektoriapi.VektoriRequester;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    private final Context context;
    private final Handler handler;

    private String downloadUrl;
    private Exception lastError;

    public UpdateChecker(Context context) {
        this.context = context;
        // A no-argument Handler binds to the calling thread's Looper, so the posted dialogs and
        // toasts run on the thread that built this object.
        this.handler = new Handler();
    }

    public void check() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This development URL is kept only if the environment matches none of the three cases
        // below.
        String url = context.getString(R.string.url_update_dev);

        // A missing preference defaults to PRODUCTION. A stored name matching no constant throws
        // IllegalArgumentException.
        VektoriAPI.Environment environment = VektoriAPI.Environment.valueOf(sharedPreferences.getString(
                context.getString(R.string.pref_selected_environment),
                VektoriAPI.Environment.PRODUCTION.name())
        );
        switch (environment) {
            case DEVELOPMENT: url = context.getString(R.string.url_update_dev);                                 break;
            case BETA:        url = context.getString(R.string.url_update_beta);                                break;
            case PRODUCTION:  url = context.getString(R.string.url_update_production);                          break;
        }

        // URLs of seven characters or fewer are rejected with a toast and no request is made.
        if (url.length() > 7) {
            VektoriAPI.request.getLatestVersion(url, this.versionCallback);
        } else {
            Toast.makeText(this.context, R.string.toast_broken_update_url, Toast.LENGTH_SHORT).show();
        }
    }

    // -----[ Private methods ]---------------------------------------------------------------------

    private boolean isNewer(int appcode) {
        // Compares integer version codes, so an equal code does not count as newer.
        return appcode > VektoriClientApplication.getVersionCode(this.context);
    }

    private void downloadApk(String url) {
        VektoriAPI.request.downloadApk(url, new VektoriRequester.VektoriAPICallback() {
            @Override
            public void success(Object result) {
                // The result is cast to String and used as a local file path.
                onDownloaded((String)result);
            }

            @Override
            public void failure(Exception ex) {
                lastError = ex;
                // Stores the exception for showDownloadFailed, which reads, logs and then clears
                // it.
                handler.post(showDownloadFailed);
            }

            private void onDownloaded(String filename) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // The flag is cleared only after a successful download, and before the installer
                // starts.
                editor.putBoolean(context.getString(R.string.pref_newversionavailable), false);
                editor.apply();

                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
                context.startActivity(promptInstall);
            }
        });
    }

    // -----[ Callback hooks ]----------------------------------------------------------------------

    private final VektoriRequester.VektoriAPICallback<JSONObject> versionCallback = new VektoriRequester.VektoriAPICallback() {
        @Override
        public void success(Object result) {
            parseResponse((JSONObject)result);
        }

        @Override
        public void failure(Exception ex) {
            lastError = ex;
            handler.post(showCheckFailed);
        }

        public void parseResponse(JSONObject container) {
            int remoteVersion = 0;
            try {
                // An appcode field wins over version. For example, version "0042" becomes 42,
                // while "000" keeps a single 0 because the lookahead stops the match before the
                // end.
                if (container.has("appcode")) {
                    remoteVersion = container.getInt("appcode");
                } else {
                    // Version string with leading zeros stripped
                    remoteVersion = Integer.parseInt(container.getString("version").replaceFirst("^0+(?!$)", ""));
                }
                // Read after the version, so a missing url fails the whole parse and no dialog or
                // no-update toast is posted.
                downloadUrl = container.getString("url");
            } catch (JSONException jsonEx) {
                LogEntry.send(context, LogEntry.LogLevel.ERROR, "Error parsing response JSON, " + jsonEx.getMessage());
                // JSON errors take the same path as request failures: the exception is stored and
                // the failure toast is posted.
                failure(jsonEx);
                return;
            }

            // An equal or older remote version shows the no-update toast.
            if (isNewer(remoteVersion)) {
                handler.post(updateDialog);
            } else {
                handler.post(showNoUpdate);
            }
        }
    };

    // -----[ Runnables ]---------------------------------------------------------------------------

    private final Runnable updateDialog = new Runnable() {
        @Override
        public void run() {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_title_softwareupdate)
                    .setMessage(R.string.dialog_text_newversionavaible)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Uses the downloadUrl stored by the most recent successful parse.
                            downloadApk(downloadUrl);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }
    };

    private final Runnable showNoUpdate = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(UpdateChecker.this.context, R.string.toast_no_update_available, Toast.LENGTH_SHORT).show();
        }
    };

    private final Runnable showCheckFailed = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(UpdateChecker.this.context, UpdateChecker.this.context.getString(R.string.toast_update_check_failed, lastError.getMessage()), Toast.LENGTH_SHORT).show();
        }
    };

    private final Runnable showDownloadFailed = new Runnable() {
        @Override
        public void run() {
            // Logs only when an exception was stored, but always shows the non-cancelable dialog.
            if (lastError != null) {
                LogEntry.send(context, LogEntry.LogLevel.ERROR, "Error downloading APK, " + lastError.getMessage());
            }

            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle("Download failed")
                    .setMessage("Download of update failed. Try again later.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();

            // Cleared so a later run of this Runnable does not log a stale error.
            lastError = null;
        }
    };
}
