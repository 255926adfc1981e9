/*
 * Builds files on a primary volume and on a removable volume kept in the app's cache directory,
 * then registers both volumes with the shadow StorageManager. From the speed boost screen, a click
 * on the junk row yields the junk-clean intent, and that screen is built from it. The test waits
 * until the size label shows the sum of what sits under Android/data on both volumes, then checks
 * the store link that the clean-up button opens. The class runs with ShadowAbstractHttpClient over
 * the Apache HTTP client package and with LocalProxy as a rule alongside the host.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.JunkCleanActivity;
import com.fentedex.netmaster.activity.SpeedBoostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.RandomAccessFile;

/** From the speed boost screen, the size of Android/data summed over every storage volume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class JunkCleanTest {
    @Rule
    public final JobHost host = new JobHost();
    @Rule
    public final LocalProxy outside = new LocalProxy();

    @Test
    public void showsAndroidDataSizeOfAllVolumes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File primary = Environment.getExternalStorageDirectory();
        // The second volume's root is a folder under the app's cache directory, which the test can
        // write to.
        File card = new File(app.getCacheDir(), "sdcard1");
        // The counted files add up to 150 000 000 + 60 000 000 + 42 000 000 = 252 000 000 bytes,
        // shown as 252MB; the Download file would make it 342MB if it were counted.
        sized(new File(primary, "Android/data/com.example.maps/cache/tiles.db"), 150000000L);
        sized(new File(primary, "Android/data/com.example.video/files/clip.mp4"), 60000000L);
        sized(new File(primary, "Download/not-counted.zip"), 90000000L);
        sized(new File(card, "Android/data/com.example.music/files/album.bin"), 42000000L);
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Both volumes are mounted, and only the card is removable, so the sum has to cover a
        // volume beyond primary storage.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", primary, "Internal", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        // The speed boost screen's junk row opens the junk-clean screen.
        SpeedBoostActivity boost = Robolectric.buildActivity(SpeedBoostActivity.class,
                ActivityLauncher.getSpeedBoostIntent(app, null, null, -1, false)).setup().get();
        // Starting from the decor view lets opens find the junk row anywhere in the window.
        Intent junk = host.opens(boost.getWindow().getDecorView(), R.id.llJunkClean);
        assertEquals(JunkCleanActivity.class.getName(), junk.getComponent().getClassName());
        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class, junk).setup().get();
        TextView size = activity.findViewById(R.id.junks_MB);
        // Each round moves the looper clock on by 1 s, for at most 5 s of real time; the assert
        // below reports the text if the wait ran out.
        waitFor(1000, 5000, () -> "252MB".contentEquals(size.getText()));

        assertEquals("252MB", size.getText().toString());
        // The clean-up button opens a market link whose referrer is itself URL-encoded, so its "="
        // and "&" appear as %3D and %26.
        activity.findViewById(R.id.bt_Clean_Up_Now).performClick();
        assertEquals("market://details?id=com.fentedex.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Djuck_clean",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A file of the given length (sparse, so nothing is really written). */
    private static void sized(File file, long length) throws Exception {
        // Parent folders such as Android/data/<package>/cache are created first.
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Extending the length makes the size that File.length reports match the given value.
        raf.setLength(length);
        raf.close();
    }
}
