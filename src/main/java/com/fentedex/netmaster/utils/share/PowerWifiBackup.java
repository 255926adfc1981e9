/*
 * Copies this app's installed APK to appbackup/NetworkMaster.apk on external storage and offers it
 * through a share chooser. sharePowerWifiByFile runs backupPowerWifi first, then decides from
 * whether the target file exists, not from the returned path, and shows a failed_backup toast when
 * there is no file or the chooser cannot be started.
 */
package com.fentedex.netmaster.utils.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.aza2.netmaster.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PowerWifiBackup {

    /**
     * backup apk by file type，and share apk。
     * */
    public static void sharePowerWifiByFile(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "appbackup" + File.separator;
        String name = path + "NetworkMaster.apk";

        // The returned path is ignored here; when backupPowerWifi returns before copying, a file
        // left by an earlier backup is still shared.
        backupPowerWifi(context);

        File shareFile = new File(name);
        if (shareFile.exists()) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
            share.setType("*/*");
            try {
                context.startActivity(Intent.createChooser(share, "Share"));
            } catch (Exception e) {
                Toast.makeText(context, R.string.failed_backup, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.failed_backup, Toast.LENGTH_LONG).show();
        }
    }

    public static String backupPowerWifi(Context context) {
        String result = "";
        String sdcardStatus = Environment.getExternalStorageState();
        // Without mounted external storage nothing is copied and "" is returned.
        if (!Environment.MEDIA_MOUNTED.equals(sdcardStatus)) {
            return "";
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "appbackup" + File.separator;
        String name = path + "NetworkMaster.apk";
        String sourceDir = "";
        try {
            // Looks up the installed package by its fixed name; a lookup failure returns "", while
            // a null sourceDir returns the target path without copying anything.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.aza2.netmaster", 0);
            sourceDir = ai.sourceDir;
            if (sourceDir == null) {
                return name;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        // the target path is reported on success; a failed copy or close yields ""
        result = name;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            File srcFile = new File(sourceDir);
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File dstFile = new File(name);
            // Any earlier backup is deleted first, so each run writes a fresh file.
            if (!dstFile.exists()) {
                dstFile.createNewFile();
            } else {
                dstFile.delete();
                dstFile.createNewFile();
            }
            bis = new BufferedInputStream(new FileInputStream(srcFile));
            bos = new BufferedOutputStream(new FileOutputStream(dstFile));
            byte[] buffer = new byte[128 * 1024];
            int len = 0;

            // Copies at most 128 KiB per read until read reports no more bytes, so a 300 KiB APK
            // needs at least three passes.
            while ((len = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
        } catch (Exception e) {
            result = "";
            // Removes the partial copy so the existence check in sharePowerWifiByFile does not
            // find a truncated APK.
            new File(name).delete();
        } finally {
            try {
                if (null != bis) {
                    bis.close();
                }

                if (null != bos) {
                    bos.close();
                }
            } catch (Exception e) {
                // A close failure returns "" even when the copy itself succeeded.
                return "";
            }

        }

        return result;
    }
}
