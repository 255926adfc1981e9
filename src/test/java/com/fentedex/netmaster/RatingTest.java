/*
 * Drives the rating dialog that MainActivity shows once RatePreferences records ten cleans. Five
 * stars lead through two OK clicks to the store page. Low stars with a comment post feedback to a
 * local FeedbackServer behind LocalProxy, while an empty comment keeps the dialog open. tapStar
 * and clickOk simulate the touches and advance the main looper by fixed times so the dialog's
 * animations finish. The HttpClient shadow makes the app's requests follow the proxy.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.rating.RatingDialog;
import com.fentedex.netmaster.utils.RatePreferences;

import localserver.FeedbackServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The rating prompt on the home screen, its store link and its feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class RatingTest {
    @Rule
    public final JobHost host = new JobHost();
    /**
     * Built before the LocalProxy rule that takes it, so requests that leave the app end up in its
     * feedback list.
     */
    private final FeedbackServer feedback = new FeedbackServer();
    @Rule
    public final LocalProxy outside = new LocalProxy(feedback);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shownAfterTenCleansAndFiveStarsOpenStore() {
        // Must be set before the activity is built, because setup() runs the checks that decide
        // whether the dialog appears.
        RatePreferences.setCleanTimes(app, 10);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog raises the show count from 0 to 1.
        assertEquals(1, RatePreferences.getTotalRateShowTimes(app));
        assertEquals(app.getString(R.string.rating_prompt), text(dialog.findViewById(R.id.content_text)));

        tapStar(dialog, 5);
        // Five stars take two OK clicks before the store opens; with two stars a single click
        // already leads to the comment field.
        clickOk(dialog);
        clickOk(dialog);

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
        // The store path clears this flag, so the pause and resume below must not bring the dialog
        // back.
        assertFalse(RatePreferences.getIsAgreeShowDialog(app));
        main.pause().resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notShownOnceShownThreeTimes() {
        RatePreferences.setCleanTimes(app, 10);
        // Three recorded shows stop the dialog even though the ten-clean condition is met.
        RatePreferences.setTotalRateShowTimes(app, 3);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lowStarsWithCommentSendFeedback() throws Exception {
        RatingDialog dialog = openOnHome();
        tapStar(dialog, 2);
        clickOk(dialog);
        ((EditText) dialog.findViewById(R.id.ed_enter_comment)).setText("Speed test hangs");
        clickOk(dialog);

        // The server's list is polled because it may still be empty when clickOk returns.
        waitUntil(() -> !feedback.getFeedbacks().isEmpty());
        List<JSONObject> received = feedback.getFeedbacks();
        assertEquals(1, received.size());
        assertEquals("Speed test hangs", received.get(0).getString("content"));
        // The contact field carries the star count as a float after "Rating_": 2 stars give
        // Rating_2.0.
        assertEquals("Rating_2.0", received.get(0).getString("contact"));
    }

    @Test
    public void emptyCommentIsNotSent() throws Exception {
        RatingDialog dialog = openOnHome();
        tapStar(dialog, 1);
        clickOk(dialog);
        dialog.findViewById(R.id.ok_button).performClick();
        // Four seconds is longer than clickOk's one, so any delayed send or close would already
        // have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ok_button).getVisibility());
        assertTrue(feedback.getFeedbacks().isEmpty());
    }

    private RatingDialog openOnHome() {
        RatePreferences.setCleanTimes(app, 10);
        Robolectric.buildActivity(MainActivity.class).setup();
        return (RatingDialog) ShadowDialog.getLatestDialog();
    }

    /** Touches the n-th star of the dialog's rating bar. */
    private static void tapStar(RatingDialog dialog, int n) {
        View bar = dialog.findViewById(R.id.ratingBar_view);
        // The bar's inner width is split into five equal slots and x lands at the middle of slot
        // n; for a width of 500 with no padding, n = 5 gives 4.5 * 100 = 450 and n = 2 gives 150.
        float x = bar.getPaddingLeft() + (n - 0.5f) * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 5f;
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is dispatched, at half the bar's height.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(up);
        up.recycle();
    }

    /** Clicks OK and lets the dialog's animations run. */
    private static void clickOk(RatingDialog dialog) {
        dialog.findViewById(R.id.ok_button).performClick();
        // One second of looper time covers the animations that one click starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
