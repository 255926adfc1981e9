/*
 * Drives the about screen under Robolectric, clicking each entry and checking what it starts.
 * Started activities are not actually launched, so each click's intent is taken from the
 * activity's queue of started intents. The share, mail and APK actions arrive wrapped in a
 * chooser. The intents from the two legal links are fed into a BrowserActivity built by hand.
 */
package com.fentedex.netmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.AboutActivity;
import com.fentedex.netmaster.activity.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Sharing, mail with device info, sending the APK, and the privacy and terms pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class AboutTest {
    @Rule
    public final JobHost host = new JobHost();
    @Rule
    public final LocalProxy outside = new LocalProxy();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharesTextMailWithDeviceInfoAndTheInstalledApk() throws Exception {
        // Once sourceDir points at this file it becomes the installed package, so the APK copy can
        // be compared with it byte for byte.
        File installedApk = new File(app.getCacheDir(), "base.apk");
        byte[] apkBytes = "PK installed package".getBytes("UTF-8");
        Files.write(installedApk.toPath(), apkBytes);
        // Mounted external storage is needed because the APK copy is written under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = installedApk.getPath();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.share_on_facebook).performClick();
        // chosen consumes the intent, so each later call sees only the intent from the next click.
        Intent share = chosen(about);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.tv_emailus).performClick();
        Intent mail = chosen(about);
        assertArrayEquals(new String[]{app.getString(R.string.about_email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String info = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The text is checked by containment, so other device info lines around these do not
        // affect the result.
        assertTrue(info, info.contains("Manufacturer: " + Build.MANUFACTURER));
        assertTrue(info, info.contains("Android Version: " + Build.VERSION.RELEASE));

        about.findViewById(R.id.tv_send_apk_to_friends).performClick();
        Intent apk = chosen(about);
        File copy = new File(Environment.getExternalStorageDirectory(), "appbackup/NetworkMaster.apk");
        assertEquals(Uri.fromFile(copy), apk.getParcelableExtra(Intent.EXTRA_STREAM));
        // The copy must hold the same bytes, which shows it was read from the path set as
        // sourceDir.
        assertArrayEquals(apkBytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void privacyAndTermsOpenInTheBrowser() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (int link : new int[]{R.id.tv_privacy_policy, R.id.tv_term_of_use}) {
            about.findViewById(link).performClick();
            Intent page = shadowOf(about).getNextStartedActivity();
            // The started intent is passed to a BrowserActivity built here, because Robolectric
            // does not launch it.
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
            WebView webView = browser.findViewById(R.id.webview);
            // Both links are expected to load the same page.
            assertEquals("http://www.apps.example/about/internet-connection-speed/", shadowOf(webView).getLastLoadedUrl());
        }
    }

    /** The intent offered in the chooser the screen opened last. */
    private static Intent chosen(AboutActivity about) {
        // getNextStartedActivity removes the intent from the queue, and the assertion fails the
        // test when the last start was not a chooser.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
