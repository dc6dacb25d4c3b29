/*
 * Drives the splash loaders of both platforms through their fallback chain of native, template and
 * splash positions, filling only the ids that each case needs. Time moves forward on the main
 * looper, and the recorded listener events, often compared as the list's string form, show the
 * countdown ticks, clicks and dismissal. Both fill tables are cleared after every test.
 */
package com.calvoria.ij;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.banner.SplashAdLoader;
import com.calvoria.ij.banner.SplashAdLoader2;
import com.calvoria.ij.banner.TtSplashLoader;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.FillTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The splash loaders of both platforms. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @After
    public void clearFills() {
        FillTable.clear();
        com.bytedance.sdk.openadsdk.FillTable.clear();
    }

    /** A host activity with the native (9), template (14) and splash (2) positions of a platform. */
    private static Activity start(int platform) throws Exception {
        // Ids are named after the type and the platform, such as native-1 or splash-2, so a test
        // can fill exactly the step it wants.
        return TestSupport.start(position(9, "main", slot(platform, "native-" + platform, 1, 1)),
                position(14, "main", slot(platform, "template-" + platform, 1, 1)),
                position(2, "main", slot(platform, "splash-" + platform, 1, 1)));
    }

    /**
     * The expected events for a native splash that loads, counts down and then dismisses itself.
     */
    private static final String NATIVE_TICKS_THEN_DISMISSED = "[success, tick, tick, tick, tick, tick, dismissed]";

    @Test
    public void splashLoaderShowsTheNativeSplashThatCountsDownAndDismisses() throws Exception {
        Activity activity = start(1);
        // Only the native id is filled, so the loader shows the native splash.
        FillTable.fill("native-1", new FillTable.Ad("Splash").img("http://127.0.0.1:9/s.png"));
        FrameLayout container = TestSupport.container(activity);
        TestSupport.Events events = new TestSupport.Events();

        // No skip view is given, and 5000 ms of looper time is more than the 3000 passed in, so
        // the splash ends on its own.
        new SplashAdLoader(activity, container, null, 3000, true, "main", events);
        TestSupport.idle(5000);

        // The native splash sits inside a NativeAdContainer that is the container's first child.
        assertTrue(container.getChildAt(0) instanceof NativeAdContainer);
        assertNotNull(TestSupport.find(container, AdNativeSplash.class));
        assertEquals(NATIVE_TICKS_THEN_DISMISSED, events.list.toString());
    }

    @Test
    public void splashLoaderWithoutNativeFillPresentsTheSplashAdUntilSkipped() throws Exception {
        Activity activity = start(1);
        // Only the splash id is filled, so the native and template steps fail and the splash ad is
        // presented.
        FillTable.fill("splash-1", new FillTable.Ad("Splash ad"));
        FrameLayout container = TestSupport.container(activity);
        View skip = new TextView(activity);
        // The skip view starts out hidden, so the check below shows that the loader made it
        // visible.
        skip.setVisibility(View.GONE);
        TestSupport.Events events = new TestSupport.Events();

        new SplashAdLoader(activity, container, skip, 3000, true, "main", events);
        TestSupport.idle(0);

        assertTrue(TestSupport.texts(container).contains("Splash ad"));
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("[success, tick]", events.list.toString());
        // Clicking skip dismisses at once, without waiting for the countdown.
        skip.performClick();
        assertEquals("[success, tick, dismissed]", events.list.toString());
    }

    @Test
    public void splashLoader2ShowsTheNativeAdThroughItsLoadListenerAndTask() throws Exception {
        Activity activity = start(1);
        FillTable.fill("native-1", new FillTable.Ad("Splash").img("http://127.0.0.1:9/s.png"));
        FrameLayout container = TestSupport.container(activity);
        TextView skip = new TextView(activity);
        TestSupport.Events events = new TestSupport.Events();

        new SplashAdLoader2(activity, container, skip, 3000, false, "main", events);
        TestSupport.idle(1000);
        // Here the native splash is the container's direct child, with no wrapper around it.
        AdNativeSplash splash = (AdNativeSplash) container.getChildAt(0);
        splash.performClick();
        skip.performClick();

        // The click on the ad is recorded as clicked and does not dismiss; only the skip click
        // dismisses.
        assertEquals("[success, tick, tick, clicked, dismissed]", events.list.toString());
    }

    @Test
    public void ttSplashFallsBackFromNativeAndTemplateToTheSplashAd() throws Exception {
        Activity activity = start(2);
        // The native id is left unfilled and the template ad fails to render, so only the splash
        // id can succeed.
        com.bytedance.sdk.openadsdk.FillTable.Ad template = new com.bytedance.sdk.openadsdk.FillTable.Ad(
                "Template", "t", null, 2, 2, "http://127.0.0.1:9/t.png");
        template.renderFail = true;
        com.bytedance.sdk.openadsdk.FillTable.fill("template-2", template);
        com.bytedance.sdk.openadsdk.FillTable.fill("splash-2", new com.bytedance.sdk.openadsdk.FillTable.Ad(
                "TT splash", "s", null, 2, 2, "http://127.0.0.1:9/s.png"));
        FrameLayout container = TestSupport.container(activity);
        TestSupport.Events events = new TestSupport.Events();

        new TtSplashLoader(activity, container, null, 0, true, "main", events);
        // The looper is run three times, giving the work each fallback step posts its own pass.
        TestSupport.idle(0);
        TestSupport.idle(0);
        TestSupport.idle(0);
        assertTrue(TestSupport.texts(container).contains("TT splash"));
        // No skip view is given, so 5000 ms lets the splash end by itself, with one dismissal
        // after the single success.
        TestSupport.idle(5000);
        assertEquals(Arrays.asList("success", "dismissed"), events.list);
    }
}
