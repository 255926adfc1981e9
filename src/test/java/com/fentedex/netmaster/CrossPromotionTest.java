/*
 * Drives the cross-promotion screens under Robolectric against ads written straight into the
 * ADMANAGER preferences. hold() turns ad() objects into the JSON array kept for one position, then
 * each activity is built and set up. A click is checked through the intent the application was
 * asked to start. The first test fills two positions: LION_FAMILY for the family screen and
 * APP_EXIT for the quit screen. The second test holds nothing and checks each screen's empty
 * state, including the one that just closes.
 */
package com.fentedex.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.GoldenballsAdActivity;
import com.fentedex.netmaster.activity.LionFamilyActivity;
import com.fentedex.netmaster.activity.QuitLionAdsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The promotion screens show the ads AdManager holds; with none they take their empty path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class CrossPromotionTest {
    /**
     * String.format turns each %% into %, so %s takes the package and the link ends in an encoded
     * referrer whose sub_ch value is empty. The expected link appends the position name there,
     * where ad() puts the {sub_ch} placeholder in each url.
     */
    private static final String STORE = "market://details?id=%s&referrer=channel%%3Dnetwork_master%%26sub_ch%%3D";

    @Rule
    public final JobHost host = new JobHost();
    @Rule
    public final LocalProxy outside = new LocalProxy();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void heldAdsAreShownAndOpenTheStoreWithReferrer() throws Exception {
        // Positions are the preference keys; Flashlight is held under both, so each screen must
        // read only its own key.
        hold("LION_FAMILY", ad(1, "com.fentedex.battery", "Battery Saver"), ad(2, "com.fentedex.powerclean", "Power Clean"),
                ad(3, "com.fentedex.flashlight", "Flashlight"));
        hold("APP_EXIT", ad(4, "com.fentedex.flashlight", "Flashlight"));
        host.installApp("com.fentedex.battery", null, 0);

        LionFamilyActivity family = Robolectric.buildActivity(LionFamilyActivity.class).setup().get();
        // Battery Saver is first but installed, so the featured product is expected to be Power
        // Clean, the first held ad not installed.
        View product = family.findViewById(R.id.lion_ads_detail);
        assertEquals("Power Clean", ((TextView) product.findViewById(R.id.tv_app_title)).getText().toString());
        // The installed app goes last.
        GridView grid = family.findViewById(R.id.lion_ads_gridview);
        // Two grid items: the three held ads less the featured one.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Battery Saver", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals(View.GONE, family.findViewById(R.id.layout_error_view).getVisibility());
        product.performClick();
        // getNextStartedActivity pops the queued intent, so the quit screen's click below is read
        // on its own.
        assertEquals(String.format(STORE, "com.fentedex.powerclean") + "LION_FAMILY", shadowOf(app).getNextStartedActivity().getDataString());

        QuitLionAdsActivity exit = Robolectric.buildActivity(QuitLionAdsActivity.class).setup().get();
        ListView list = exit.findViewById(R.id.list_lion_ads);
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 fires the list's item listener as a tap on the single APP_EXIT ad would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(String.format(STORE, "com.fentedex.flashlight") + "APP_EXIT", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAnswerFromTheAdServerScreensStayEmpty() {
        // Nothing is held in ADMANAGER in this test, so each screen starts with no ads.
        LionFamilyActivity family = Robolectric.buildActivity(LionFamilyActivity.class).setup().get();
        assertEquals(View.VISIBLE, family.findViewById(R.id.layout_error_view).getVisibility());

        QuitLionAdsActivity exit = Robolectric.buildActivity(QuitLionAdsActivity.class).setup().get();
        assertEquals(0, ((ListView) exit.findViewById(R.id.list_lion_ads)).getAdapter().getCount());

        GoldenballsAdActivity ball = Robolectric.buildActivity(GoldenballsAdActivity.class).setup().get();
        View ad = ball.findViewById(R.id.facebook_egg_ad);
        // A translation of 0 means the ad view stands where it was laid out, and a click on the
        // root still closes the screen.
        assertEquals(0f, ad.getTranslationX(), 0f);
        ball.findViewById(R.id.facebook_root).performClick();
        assertTrue(ball.isFinishing());
    }

    /** What AdManager keeps of the ad server's list for a position. */
    private void hold(String position, JSONObject... ads) {
        JSONArray list = new JSONArray();
        for (JSONObject ad : ads) {
            list.put(ad);
        }
        // commit writes synchronously, so the activities built right after can read the list.
        app.getSharedPreferences("ADMANAGER", Context.MODE_PRIVATE).edit().putString(position, list.toString()).commit();
    }

    private static JSONObject ad(int id, String packageName, String title) throws Exception {
        return new JSONObject().put("id", id).put("packageName", packageName).put("title", title)
                .put("description", title + " for your phone").put("url", String.format(STORE, packageName) + "{sub_ch}")
                .put("logo", "http://ad.exchange.example/logo/" + id + ".png").put("buttonText", "null").put("feature", "Fast##Free");
    }
}
