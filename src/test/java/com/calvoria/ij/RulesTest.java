/*
 * Checks the preconditions and failure rules of the ad classes. A constructor given a finished
 * activity or a null container must report onError(-1) and then throw, and missing ids reach the
 * listener as errors. A native banner's reload either retries or falls back to the unified banner,
 * depending on what it gets back. The fill tables of both platforms are cleared after every test,
 * so fills set in one test do not leak into another.
 */
package com.calvoria.ij;

import android.app.Activity;
import android.widget.FrameLayout;

import com.calvoria.ij.banner.AdBanner;
import com.calvoria.ij.banner.NativeCustomTT;
import com.calvoria.ij.banner.RewardNativeAd;
import com.calvoria.ij.banner.RewardVideoLoader;
import com.calvoria.ij.banner.SplashAdLoader;
import com.calvoria.ij.banner.SplashAdLoader2;
import com.calvoria.ij.banner.TTBanner;
import com.calvoria.ij.banner.TtSplashLoader;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.FillTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that the ad classes rest on: preconditions, missing ids and the retry rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void clearFills() {
        FillTable.clear();
        com.bytedance.sdk.openadsdk.FillTable.clear();
    }

    /**
     * Works like Runnable but may throw checked exceptions, so constructors that throw can be
     * passed in as lambdas.
     */
    private interface Start {
        void run() throws Exception;
    }

    /** The start must tell the listener onError(-1) and then throw. */
    private static void assertRefused(TestSupport.Events events, Start start) {
        // fail throws an AssertionError, which is an Error and not an Exception, so it passes
        // through the catch and fails the test when start does not throw.
        try {
            start.run();
            fail("no exception");
        } catch (Exception expected) {
            // The error must reach the listener exactly once, before the throw.
            assertEquals(Collections.singletonList("error:-1"), events.list);
        }
    }

    @Test
    public void aStoppedActivityOrAMissingContainerIsRefused() throws Exception {
        Activity activity = TestSupport.start(position(10, "main", slot(1, "gdt-native", 1, 1)),
                position(9, "main", slot(2, "tt-native", 1, 1)));
        FrameLayout container = TestSupport.container(activity);
        TestSupport.Events banner = new TestSupport.Events();
        // A null container is refused even while the activity is still running.
        assertRefused(banner, () -> new AdBanner(activity, (FrameLayout) null, true, "main", banner));
        TestSupport.Events splash = new TestSupport.Events();
        assertRefused(splash, () -> new SplashAdLoader(activity, null, null, 0, true, "main", splash));

        // From here on the activity is finishing, and the next three constructors must refuse it
        // even with a valid container.
        activity.finish();
        TestSupport.Events reward = new TestSupport.Events();
        assertRefused(reward, () -> new RewardNativeAd(activity, "main", reward));
        TestSupport.Events rewardVideo = new TestSupport.Events();
        assertRefused(rewardVideo, () -> new RewardVideoLoader(activity, false, "main", rewardVideo));
        TestSupport.Events ttSplash = new TestSupport.Events();
        assertRefused(ttSplash, () -> new TtSplashLoader(activity, container, null, 0, true, "main", ttSplash));
    }

    @Test
    public void missingIdsReachTheListenerAsErrors() throws Exception {
        // The only position is type 5, so the reward, splash and native positions have no ids.
        Activity activity = TestSupport.start(position(5, "main", slot(2, "tt-custom", 1, 1)));
        FrameLayout container = TestSupport.container(activity);
        // No reward position id: the listener hears of it, the loader is still made.
        TestSupport.Events reward = new TestSupport.Events();
        new RewardVideoLoader(activity, false, "main", reward);
        assertEquals(Collections.singletonList("error:-1"), reward.list);
        // No native and no splash id: the splash loaders end in an error.
        TestSupport.Events splash = new TestSupport.Events();
        new SplashAdLoader2(activity, container, null, 0, false, "main", splash);
        assertEquals(Collections.singletonList("error:-1"), splash.list);
        // A failed native custom load with no template id passes the network's error on.
        TestSupport.Events custom = new TestSupport.Events();
        // tt-custom has no entry in the platform-2 fill table, so the load fails; the 100 ms idle
        // lets that failure reach the listener.
        new NativeCustomTT(activity, -1, -2, container, true, true, 1, "main", custom);
        TestSupport.idle(100);
        assertEquals(Collections.singletonList("error:20001"), custom.list);
        // Without the platform-1 app id, the platform-2 banner stops before any load.
        ADShow.getInstance().init(activity, new JSONObject().put("AppIds", new JSONObject().put("1", "")));
        TestSupport.Events tt = new TestSupport.Events();
        new TTBanner(activity, container, true, "main", tt);
        assertEquals(Collections.singletonList("error:-1"), tt.list);
    }

    /** A host activity whose native (type 10) and unified (type 0) banner ids both have an ad. */
    private static Activity startWithNativeAndUnifiedBannerFilled() throws Exception {
        Activity activity = TestSupport.start(position(10, "main", slot(1, "gdt-native", 1, 1)),
                position(0, "main", slot(1, "gdt-unified", 1, 1)));
        FillTable.fill("gdt-native", new FillTable.Ad("Banner title"));
        FillTable.fill("gdt-unified", new FillTable.Ad("Unified title"));
        return activity;
    }

    @Test
    public void aNativeBannerThatHasShownRetriesANoFillInsteadOfFallingBack() throws Exception {
        Activity activity = startWithNativeAndUnifiedBannerFilled();
        FrameLayout container = TestSupport.bannerContainer(activity);
        TestSupport.Events events = new TestSupport.Events();
        // The first load shows the native ad and reports success once.
        AdBanner banner = new AdBanner(activity, container, true, "main", events);
        TestSupport.idle(0);
        // A refresh interval is set so that a reload happens while the looper runs for 30 s below.
        banner.setRefresh(10);

        // From now on the native id answers with no ad, code 5004.
        FillTable.fail("gdt-native", 5004, "no ad");
        // The log is cleared so that only log lines from the reload are searched.
        ShadowLog.clear();
        TestSupport.idle(30000);
        // The no-ad callback can come from another thread, so the log is polled for the native
        // no-ad line that carries code 5004.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("ad").stream()
                .anyMatch(log -> log.msg.startsWith("原生自渲染onNoAD:5004")));
        // 200 ms more gives any fallback time to replace the view.
        TestSupport.idle(200);

        // The old native view stays in place and no new event is reported, so a banner that has
        // already shown retries instead of falling back.
        assertTrue(container.getChildAt(0) instanceof AdNativeBanner);
        assertEquals(Arrays.asList("success"), events.list);
    }

    @Test
    public void aNativeBannerReloadWithOnlyVideoAdsFallsBackInsteadOfShowingTheOldAdAgain() throws Exception {
        Activity activity = startWithNativeAndUnifiedBannerFilled();
        FrameLayout container = TestSupport.bannerContainer(activity);
        AdBanner banner = new AdBanner(activity, container, true, "main", new TestSupport.Events());
        TestSupport.idle(0);

        // The native id now serves only a video ad, which the native banner does not display.
        FillTable.fill("gdt-native", new FillTable.Ad("Video").video(3000));
        banner.loadAd();
        TestSupport.idle(200);

        // The unified banner has replaced the native view and shows its own ad's title.
        assertTrue(container.getChildAt(0) instanceof UnifiedBannerView);
        assertTrue(TestSupport.texts(container).contains("Unified title"));
    }
}
