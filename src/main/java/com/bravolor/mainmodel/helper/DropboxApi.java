/*
 * Every method reaches the static activity, so it must be set before any call. init chooses upload
 * or download. Without a stored token it starts sign-in instead, and the host's onResume must call
 * onResume here to store the token and run the pending action. Each transfer builds a fresh client
 * from the stored token and runs on an AsyncTask. A progress dialog is shown before the task and
 * removed after it by fragment tag. The result is shown as a toast, and a successful restore goes
 * to mCallback.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.bravolor.model.R;
import com.crashlytics.android.Crashlytics;
import com.bravolor.stubs.dropbox.LocalDropboxRequestor;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dropbox backup and restore for the settings screen. The user signs in through the Dropbox app
 * or browser; the token is kept in the default preferences. A backup uploads the given file to the
 * app folder, overwriting the previous one; a restore downloads it and hands it to mCallback.
 * The requests go through the SDK's StandardHttpRequestor, or, with the preference
 * "dropbox_stand_in" on, through the local stand-in of the Dropbox servers (stubs/).
 */
public class DropboxApi {

    private static final String TAG = "dropbox";
    private static final String KEY_TOKEN = "dropbox_access_token";
    private static final String PROGRESS_TAG = "dropbox_progress_dialog";

    /**
     * Static, and read by every method including getToken and getClient. It must be assigned
     * before tokenExists, init or revokeToken.
     */
    public static AppCompatActivity activity;
    /**
     * Called on the main thread, only after a successful download.
     */
    public static Callback mCallback;

    /**
     * Must be set through setFile before init(BACKUP). upload reads it when the action starts.
     */
    private File file;
    private ACTION action;
    /**
     * Lets onResume act only on the first resume after sign-in is launched.
     */
    private boolean isAuthenticationStarted = false;

    public enum ACTION {BACKUP, RESTORE}

    public interface Callback {
        void onDownloadComplete(File file);
    }

    /**
     * Reads the default preferences through the static activity.
     */
    public static boolean tokenExists() {
        return getToken() != null;
    }

    private static String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_TOKEN, null);
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Runs the action at once when a token is stored. Otherwise the sign-in starts and the action
     * runs in onResume, once the sign-in screen returns with a token.
     */
    public void init(ACTION action) {
        this.action = action;
        if (tokenExists()) {
            runAction();
        } else {
            isAuthenticationStarted = true;
            Auth.startOAuth2Authentication(activity, activity.getString(R.string.dropbox_app_key));
        }
    }

    /**
     * Must be forwarded from the host's onResume. The flag is cleared before the token is read, so
     * if sign-in returns no token, nothing runs and later resumes do nothing.
     */
    public void onResume() {
        if (isAuthenticationStarted) {
            isAuthenticationStarted = false;
            String token = Auth.getOAuth2Token();
            if (token != null) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(KEY_TOKEN, token).apply();
                runAction();
            }
        }
    }

    /**
     * The stored token is removed at once; the server is told in the background with the old one.
     */
    @SuppressLint("StaticFieldLeak")
    public void revokeToken() {
        final String token = getToken();
        // Removed before any network call, so the app counts as signed out even when the revoke
        // below fails. That failure is only logged.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(KEY_TOKEN).apply();
        if (token == null) return;

        // Built with the old token held above, since the preferences no longer have it.
        final DbxClientV2 client = getClient(token);
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    client.auth().tokenRevoke();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return false;
                }
            }
        }.execute("");
    }

    /**
     * If action was never set by init, nothing runs.
     */
    private void runAction() {
        if (action == ACTION.BACKUP) {
            upload();
        } else if (action == ACTION.RESTORE) {
            download();
        }
    }

    /**
     * The backup goes to the app folder under its own name, e.g. "/com.ttdictionary.ruseng.backup".
     */
    @SuppressLint("StaticFieldLeak")
    private void upload() {
        final DbxClientV2 client = getClient(getToken());
        // Captured into a final local so the background task uploads the file that was current
        // when it started.
        final File uploadFile = file;
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showProgress(R.string.dropbox_uploading);
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    InputStream in = new FileInputStream(uploadFile);
                    try {
                        // WriteMode.OVERWRITE replaces an existing file of the same name rather
                        // than failing on the conflict.
                        client.files().uploadBuilder("/" + uploadFile.getName())
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(in);
                    } finally {
                        // Closed in finally, so the stream is released even when the upload
                        // throws. The exception then reaches the catch and the task returns false.
                        in.close();
                    }
                    Helper.trackEvent("Settings", "backup", "Dbox ok");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Helper.trackEvent("Settings", "backup", "Dbox error");
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                hideProgress();
                // Runs on the main thread after doInBackground, with its return value.
                Toast.makeText(activity, result ? R.string.dropbox_upload_successful : R.string.dropbox_upload_fail, Toast.LENGTH_LONG).show();
            }
        }.execute("");
    }

    /**
     * Fetches the backup that upload wrote into the cache folder and passes it to mCallback.
     */
    @SuppressLint("StaticFieldLeak")
    private void download() {
        final DbxClientV2 client = getClient(getToken());
        // The name is fixed as package name plus ".backup", for example "com.example.app.backup"
        // in the app folder root.
        final String name = activity.getPackageName() + ".backup";
        // Goes into the cache directory. Opening a FileOutputStream on it truncates any earlier
        // copy.
        final File downloadFile = new File(activity.getCacheDir(), name);
        new AsyncTask<String, String, Boolean>() {
            @Override
            protected void onPreExecute() {
                showProgress(R.string.dropbox_downloading);
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    OutputStream out = new FileOutputStream(downloadFile);
                    try {
                        client.files().download("/" + name).download(out);
                    } finally {
                        out.close();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Helper.trackEvent("Settings", "restore", "Dbox error");
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                hideProgress();
                if (result) {
                    Log.v(TAG, "downloaded: " + downloadFile);
                    // Only a true result reaches the callback. Failures show a toast instead.
                    mCallback.onDownloadComplete(downloadFile);
                } else {
                    Toast.makeText(activity, R.string.dropbox_download_fail, Toast.LENGTH_LONG).show();
                }
            }
        }.execute("");
    }

    private static DbxClientV2 getClient(String token) {
        // A new client per call, so each client uses the requestor chosen at that moment.
        DbxRequestConfig config = DbxRequestConfig.newBuilder(activity.getString(R.string.dropbox_client_identifier))
                .withHttpRequestor(getRequestor()).build();
        return new DbxClientV2(config, token);
    }

    private static HttpRequestor getRequestor() {
        // Read each time a client is built, with a default of false, so a change takes effect on
        // the next request.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dropbox_stand_in", false)) {
            return new LocalDropboxRequestor(new File(activity.getFilesDir(), "dropbox_stand_in"));
        }
        return StandardHttpRequestor.INSTANCE;
    }

    private static void showProgress(int message) {
        // The tag is the only handle hideProgress has for finding this dialog again.
        ProgressDialogFragment.newInstance(R.string.please_wait, message)
                .show(activity.getSupportFragmentManager(), PROGRESS_TAG);
    }

    private static void hideProgress() {
        // Looked up by tag because showProgress keeps no reference. dismissAllowingStateLoss
        // avoids the exception plain dismiss throws once the activity's state is saved.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (prev != null) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
        }
    }
}
