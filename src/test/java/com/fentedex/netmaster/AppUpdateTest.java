/*
 * Tests the update flow against the UpdateServer handed to the LocalProxy rule. Each test
 * publishes a release relative to the installed version code read in setUp. The first test follows
 * the offer dialog, the download dialog and the installer intent, after registering package info
 * for the download path. The second waits for the check request, then watches the main looper for
 * about a second to confirm that no offer appears. Background work is waited for with JobHost's
 * await and waitUntil.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.await;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.dialog.UpdateDialog;
import com.fentedex.netmaster.dialog.UpdateDownloadDialog;
import com.fentedex.netmaster.view.BatteryProgressBar;

import localserver.LocalServer;
import localserver.UpdateServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The update check on the home screen, the download with progress and the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class AppUpdateTest {
    @Rule
    public final JobHost host = new JobHost();
    /**
     * Created before the rule, so the same instance is passed to LocalProxy and published to in
     * the tests.
     */
    private final UpdateServer updates = new UpdateServer();
    @Rule
    public final LocalProxy outside = new LocalProxy(updates);
    private Application app;
    private LocalServer server;
    private int installed;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Read from the package manager, so the published versions are relative to whatever this
        // build declares.
        installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Used to inspect the requests the app made.
        server = outside.server();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // 300 KB filled with the byte 7, compared in full with the saved file after the download.
        byte[] apk = new byte[300 * 1024];
        Arrays.fill(apk, (byte) 7);
        // One above the installed code, so the release counts as newer.
        updates.publish(installed + 1, "Version 2", "Faster scans", false, apk);

        // The release is this app signed with its own key, as the package parser reads the download.
        Signature key = new Signature("30820122");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo release = new PackageInfo();
        release.packageName = app.getPackageName();
        release.signatures = new Signature[]{key};
        // Keyed by the path the download is saved to, the same file the test reads back
        // afterwards.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getFilesDir(), "update/update.apk").getPath(), release);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits on shown until it returns an UpdateDialog; assertNotNull then catches the case
        // where none came.
        UpdateDialog offer = await(0, 10000, () -> shown(UpdateDialog.class));
        assertNotNull(offer);
        assertEquals("Version 2", ((TextView) offer.findViewById(R.id.update_titile)).getText().toString());
        assertEquals("Faster scans", ((TextView) offer.findViewById(R.id.update_content)).getText().toString());

        offer.findViewById(R.id.update_ok).performClick();
        // The dialog shown by the OK click is the download dialog, taken before the download
        // finishes.
        UpdateDownloadDialog download = (UpdateDownloadDialog) ShadowDialog.getLatestDialog();
        // Read from the application's queue of started activities, where the install intent is
        // expected.
        Intent install = await(0, 10000, () -> shadowOf(app).getNextStartedActivity());

        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // By the time the installer starts, the progress bar is at 100 and the dialog is closed.
        assertEquals(100f, ((BatteryProgressBar) download.findViewById(R.id.update_download_progress)).getCurrentProgress(), 0f);
        assertFalse(download.isShowing());
        File saved = new File(main.getFilesDir(), "update/update.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The file is handed out as a content URI under the app's update provider authority, not
        // as a file path.
        assertEquals("content://" + app.getPackageName() + ".updateprovider/update/update.apk", install.getDataString());
    }

    @Test
    public void noNewerVersionOffersNothing() throws Exception {
        // Same version code as the installed one, so the release is not newer and must not be
        // offered.
        updates.publish(installed, "Same version", "", false, new byte[]{1});

        Robolectric.buildActivity(MainActivity.class).setup();

        // Waits until the update server has received the check request before watching for a
        // dialog.
        waitUntil(() -> server.getRequests().stream().anyMatch(request -> "update.example".equals(request.host) && "/check".equals(request.path)));
        // The answer is read on the checking thread; an offer would reach the screen within this time.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog instanceof UpdateDialog);
            }
        }
    }

    /**
     * Returns the first shown dialog of the type, or null, so it can serve as a wait condition.
     */
    private static <T> T shown(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                return type.cast(dialog);
            }
        }
        return null;
    }
}
