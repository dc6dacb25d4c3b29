/*
 * Exercises the rewarded ad loaders against a fill table that decides, per position id, whether an
 * ad loads or fails. Each test moves time forward on the main looper and compares the listener
 * events in order. One test also reads the report server to see which id each report names. The
 * two RewardNativeAd tests follow the retry schedule, then the fallback to a native video that
 * plays in a landscape activity whose close mark ends the flow.
 */
package com.calvoria.ij;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calvoria.ij.banner.RewardNativeAd;
import com.calvoria.ij.banner.RewardVideoLoader;
import com.calvoria.ij.v.view.AdVideoLandscapeActivity;
import com.qq.e.comm.FillTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The platform-1 rewarded videos. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    /**
     * Only the first test starts a server, so the cleanup checks for null before stopping it.
     */
    private TestSupport.ReportServer server;

    @After
    public void clearFills() {
        FillTable.clear();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void rewardVideoTriesThePosIdsInOrderThenShowsRewardsAndClosesOnce() throws Exception {
        server = new TestSupport.ReportServer();
        // The slot code a-b gives two position ids that are tried in order: a fails with 5004,
        // then b supplies a 3000 ms video.
        Activity activity = TestSupport.startReporting(server, position(8, "main", slot(1, "a-b", 1, 1)));
        FillTable.fail("a", 5004, "no ad");
        FillTable.fill("b", new FillTable.Ad("Reward").video(3000));
        TestSupport.Events events = new TestSupport.Events();

        RewardVideoLoader loader = new RewardVideoLoader(activity, false, "main", events);
        // Nothing has been loaded yet, so showAd refuses and no event is recorded.
        assertFalse(loader.showAd());
        loader.loadAd();
        TestSupport.idle(0);
        assertEquals(Arrays.asList("success"), events.list);

        assertTrue(loader.showAd());
        // The 3000 ms video plays out as the looper advances, which gives reward and then close.
        TestSupport.idle(3000);
        assertEquals(Arrays.asList("success", "reward", "close"), events.list);
        // The shown ad is used up, so a second show is refused and fires no second close.
        assertFalse(loader.showAd());
        // The failure is reported under the id that failed.
        TestSupport.waitFor(() -> server.received.size() >= 4);
        // The first four reports all carry position type 8: a request and an error under a, then a
        // request and a loaded under b.
        assertEquals(Arrays.asList("request 8 a", "error 8 a", "request 8 b", "loaded 8 b"), server.events().subList(0, 4));
    }

    @Test
    public void rewardVideoPastItsExpiryIsNotShown() throws Exception {
        Activity activity = TestSupport.start(position(8, "main", slot(1, "b", 1, 1)));
        FillTable.fill("b", new FillTable.Ad("Reward").expire(5000));
        TestSupport.Events events = new TestSupport.Events();
        RewardVideoLoader loader = new RewardVideoLoader(activity, false, "main", events);
        // There is no expiry until an ad has loaded.
        assertNull(loader.getExpireTimestamp());
        loader.loadAd();
        TestSupport.idle(0);
        // The fill's expire(5000) becomes a timestamp about 5000 ms after the load; the window
        // 4000 < left <= 5000 allows for the time the load itself took.
        long left = loader.getExpireTimestamp().getTime() - System.currentTimeMillis();
        assertTrue(left > 4000 && left <= 5000);

        // Within the last second before expiry the ad counts as expired.
        TestSupport.idle(4100);
        assertFalse(loader.showAd());
        // A refused show adds nothing to the events, not even an error.
        assertEquals(Arrays.asList("success"), events.list);
    }

    @Test
    public void rewardNativeRetriesFromTheFirstPosIdAfterEveryIdFailed() throws Exception {
        // Neither r1 nor r2 has a fill at the first load, so both ids fail.
        Activity activity = TestSupport.start(position(8, "main", slot(1, "r1-r2", 1, 1)));
        TestSupport.Events events = new TestSupport.Events();
        RewardNativeAd ad = new RewardNativeAd(activity, "main", events);
        ad.loadAd();
        TestSupport.idle(0);

        // Both ids have failed; the retry 20 s later asks for r1 again.
        FillTable.fill("r1", new FillTable.Ad("Reward"));
        TestSupport.idle(20000);
        // Only success was recorded, so the earlier failures of both ids never reached the
        // listener as errors.
        assertEquals(Arrays.asList("success"), events.list);
    }

    @Test
    public void rewardNativeFallsBackToTheNativeVideoAndPlaysItInTheVideoActivity() throws Exception {
        // There are two positions: type 8 with the unfilled reward id r1, and type 4 with the
        // native video id nv, whose slot Orientation is overridden from -1 to 0.
        Activity activity = TestSupport.start(position(8, "main", slot(1, "r1", 1, 1)),
                position(4, "main", slot(1, "nv", 1, 1).put("Orientation", 0)));
        FillTable.fill("nv", new FillTable.Ad("Native video").video(3000));
        TestSupport.Events events = new TestSupport.Events();

        RewardNativeAd ad = new RewardNativeAd(activity, "main", events);
        ad.loadAd();
        // The reward id fails three times, 20 s apart, before the native video is asked for.
        TestSupport.idle(20000);
        // Partway through the reward retries, nothing has been reported yet, not even an error.
        assertEquals(Arrays.asList(), events.list);
        TestSupport.idle(20000);
        assertEquals(Arrays.asList("success"), events.list);

        // showAd starts an activity instead of adding a view, so the intent is read from the
        // host's shadow.
        assertTrue(ad.showAd());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The native slot's orientation (0, landscape) picks the landscape activity.
        assertEquals(AdVideoLandscapeActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the video activity is built
        // from that intent and taken through setup here.
        ActivityController<AdVideoLandscapeActivity> controller =
                Robolectric.buildActivity(AdVideoLandscapeActivity.class, intent).setup();
        // The 3000 ms video runs to its end, which grants the reward but does not close the
        // activity.
        TestSupport.idle(3000);
        assertEquals(Arrays.asList("success", "reward"), events.list);

        AdVideoLandscapeActivity video = controller.get();
        assertFalse(video.isFinishing());
        // Clicks every TextView under the decor view whose text is the close mark.
        for (TextView view : TestSupport.findAll(video.getWindow().getDecorView(), TextView.class)) {
            if ("╳".contentEquals(view.getText())) {
                view.performClick();
            }
        }
        assertEquals(Arrays.asList("success", "reward", "close"), events.list);
        // The close is reported exactly once, and the activity finishes.
        assertTrue(video.isFinishing());
    }
}
