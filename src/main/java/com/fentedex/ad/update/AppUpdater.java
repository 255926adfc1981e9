/*
 * Checks a remote server for a newer build of this app, then downloads and installs it.
 * isUpdatable runs first on a background thread; update must follow only after it returned true,
 * because update reads updateInfo.url. The download thread shares progress and cancelled with the
 * UI thread through volatile fields, and cancelUpdate only flips cancelled, so the copy loop stops
 * by itself. A finished APK reaches the installer only if it declares this app's package name and
 * carries exactly the installed app's signatures.
 */
package com.fentedex.ad.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.fentedex.netmaster.utils.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/**
 * In-app self-update. {@link #isUpdatable()} asks the update server whether a newer version
 * exists; {@link #update()} downloads the APK while the provider's dialog is shown, sending
 * {@link #MSG_PROGRESS} to the handler as {@link #getProgress()} grows, and then starts the
 * system installer.
 * <p>
 * {@link #UPDATE_SERVER_URL} is requested with GET and the query parameters packageName,
 * versionCode (installed) and lang, and the server answers with one JSON object:
 * <pre>
 * {"versionCode": 42, "title": "New version", "description": "What is new",
 *  "forceUpdate": false, "url": "http://host/app.apk"}
 * </pre>
 * An update is offered when versionCode is above the installed one and url is set. From Android 7
 * the APK is saved as files/update/update.apk and handed to the installer through a FileProvider
 * whose authority is the package name plus ".updateprovider"; before that it is saved in the
 * external files directory.
 */
public class AppUpdater {

    public static final String UPDATE_SERVER_URL = "http://update.example/check";
    /** Message sent to the handler whenever the download progress changes. */
    public static final int MSG_PROGRESS = 999;

    private static final String TAG = "AppUpdater";
    /**
     * Applied to both connect and read on every connection, 15 s each, so a stalled server makes
     * the call throw rather than block the worker forever.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * cancelUpdate dismisses whatever getDialog returns at that moment, so closing the shown
     * dialog relies on the provider returning the same instance each time.
     */
    public interface UpdateDialogProvider {
        Dialog getDialog();
    }

    /**
     * What the server offers.
     */
    public static class UpdateInfo {
        private final int versionCode;
        private final String title;
        private final String description;
        private final boolean forceUpdate;
        private final String url;

        /**
         * The opt getters never throw on a missing key: versionCode becomes 0, forceUpdate false
         * and the strings empty, so a reply without url fails the isEmpty test in isUpdatable.
         */
        UpdateInfo(JSONObject json) {
            versionCode = json.optInt("versionCode");
            title = json.optString("title");
            description = json.optString("description");
            forceUpdate = json.optBoolean("forceUpdate");
            url = json.optString("url");
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * True when the installed version may no longer be used.
         */
        public boolean isForceUpdate() {
            return forceUpdate;
        }
    }

    private final Activity activity;
    private final Handler handler;
    private final UpdateDialogProvider dialogProvider;
    /**
     * Only its language code is sent, as the lang parameter.
     */
    private final Locale locale;

    /**
     * Set only by a check that finds an offer and never cleared, so a later failed check leaves
     * the previous offer in place.
     */
    private UpdateInfo updateInfo;
    /**
     * Written by the download thread and read by getProgress on the handler's thread; volatile so
     * the reader sees the latest percent.
     */
    private volatile int progress = 0;
    /**
     * Set by cancelUpdate from any thread and polled once per buffer in download's loop; update
     * resets it so each new download starts uncancelled.
     */
    private volatile boolean cancelled = false;

    public AppUpdater(Activity activity, SharedPreferences prefs, Handler handler, UpdateDialogProvider dialogProvider, Locale locale) {
        this.activity = activity;
        this.handler = handler;
        this.dialogProvider = dialogProvider;
        this.locale = locale;
    }

    /**
     * Blocking network call, so it must run off the main thread. On true, getUpdateInfo() holds
     * the offer.
     */
    public boolean isUpdatable() {
        try {
            // The installed versionCode is both sent to the server and compared with its answer:
            // installed 41 and server 42 with a url gives true, while server 41 gives false.
            int installedVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            String checkUrl = Uri.parse(UPDATE_SERVER_URL).buildUpon()
                    .appendQueryParameter("packageName", activity.getPackageName())
                    .appendQueryParameter("versionCode", String.valueOf(installedVersion))
                    .appendQueryParameter("lang", locale.getLanguage())
                    .build().toString();
            // readText throws on HTTP error codes or timeouts, and JSONObject throws on a
            // malformed body; both land in the catch and make the result false.
            UpdateInfo info = new UpdateInfo(new JSONObject(readText(checkUrl)));
            if (info.versionCode > installedVersion && !TextUtils.isEmpty(info.url)) {
                updateInfo = info;
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "update check failed: " + e.getMessage());
        }
        return false;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Download progress in percent, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Shows the provider's dialog and downloads on a worker thread; the dialog is closed when the
     * download ends and the installer is started if it completed and the APK is signed like the
     * installed app.
     */
    public void update() {
        cancelled = false;
        progress = 0;
        // Fetched once and captured by the worker, so the thread dismisses the very dialog that
        // was shown.
        final Dialog dialog = dialogProvider != null ? dialogProvider.getDialog() : null;
        if (dialog != null) {
            dialog.show();
        }
        // The URL is copied out on the calling thread, so the worker never reads updateInfo
        // itself.
        final String apkUrl = updateInfo.url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = download(apkUrl);
                // Dismissal happens whether the download succeeded, failed or was cancelled,
                // because download returns null in the last two cases.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (apk != null) {
                    // A file failing the check is deleted, so the next attempt starts with nothing
                    // left on disk.
                    if (isSignedLikeInstalled(apk)) {
                        install(apk);
                    } else {
                        LogUtils.e(TAG, "update signature mismatch");
                        apk.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Stops a running download, which then deletes the partial file, and closes the dialog.
     */
    public void cancelUpdate() {
        // Only the flag is set here; the worker sees it at its next loop check, closes the streams
        // and deletes the partial file itself.
        cancelled = true;
        if (dialogProvider != null && dialogProvider.getDialog() != null) {
            dialogProvider.getDialog().dismiss();
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the connection is disconnected in
     * the finally block even when reading throws.
     */
    private String readText(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The saved APK, or null when the download failed or was cancelled.
     */
    private File download(String apkUrl) {
        // From Android 7 the installer reads the file through the FileProvider; before that it
        // needs a file it can open itself, so the app's external files directory is used.
        File base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getFilesDir() : activity.getExternalFilesDir(null);
        File dir = new File(base, "update");
        // The result is ignored; if the directory cannot be made, the FileOutputStream below
        // throws and the method returns null.
        dir.mkdirs();
        // A fixed name, so every download overwrites the APK left by the one before.
        File apk = new File(dir, "update.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apkUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getContentLength gives -1 when the server sends no length; then no intermediate
            // percentages are sent and progress jumps from 0 to 100 at the end.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                // cancelled is tested before each read, so a cancel takes effect once the chunk
                // being written is done.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (length > 0) {
                        // done is a long, so done * 100 cannot overflow for large files; for
                        // example 3,000,000 of 12,000,000 bytes gives 25. A message goes out only
                        // when the whole percent changes, so a download sends at most about a
                        // hundred.
                        int percent = (int) (done * 100 / length);
                        if (percent != progress) {
                            progress = percent;
                            handler.sendEmptyMessage(MSG_PROGRESS);
                        }
                    }
                }
            } finally {
                // Both streams are closed even when a write throws or the loop stopped for a
                // cancel.
                out.close();
                in.close();
            }
            // On cancel this is skipped and control falls through to the delete below.
            if (!cancelled) {
                progress = 100;
                handler.sendEmptyMessage(MSG_PROGRESS);
                return apk;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "download failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Shared exit for cancel and failure: the partial file is removed, and null tells update
        // not to install.
        apk.delete();
        return null;
    }

    /**
     * The archive must parse, carry at least one signature, declare this app's package name and
     * hold the same signature array, in the same order, as the installed package; any exception
     * gives false.
     */
    private boolean isSignedLikeInstalled(File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && activity.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            LogUtils.e(TAG, "signature check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * From Android 7 a file URI handed to another app is refused, so a FileProvider content URI
     * with a read grant is used instead; earlier versions take the plain file URI.
     */
    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updateprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing installer activity is only logged, and the downloaded APK stays on disk.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "no installer: " + e.getMessage());
        }
    }
}
