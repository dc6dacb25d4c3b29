package com.calvoria.ij;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.FillTable;
import com.calvoria.ij.banner.NativeCustomTT;
import com.calvoria.ij.banner.TtInterstitialAd;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The platform-2 interstitial and native custom ads. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAndNativeTest {

    private TestSupport.ReportServer server;

    @After
    public void clearFills() {
        FillTable.clear();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void interstitialShowsItsCardInADialogAndClosesIt() throws Exception {
        Activity activity = TestSupport.start(position(12, "main", slot(2, "tt-inter", 1, 1)));
        FillTable.fill("tt-inter", new FillTable.Ad("Inter title", "Inter text", null, 2, 2, "http://127.0.0.1:9/i.png"));
        TestSupport.Events events = new TestSupport.Events();

        TtInterstitialAd ad = new TtInterstitialAd(activity, false, "main", events);
        TestSupport.idle(100);
        assertEquals(Arrays.asList("success"), events.list);

        ad.show();
        TestSupport.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AdNative1Image2Text card = TestSupport.find(dialog.getWindow().getDecorView(), AdNative1Image2Text.class);
        assertTrue(TestSupport.texts(card).containsAll(Arrays.asList("Inter title", "Inter text")));

        // The close button that the interstitial adds is the card's last child.
        card.getChildAt(card.getChildCount() - 1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("success", "close"), events.list);
    }

    @Test
    public void interstitialFallsBackThroughTheExpressToTheInteractionAd() throws Exception {
        Activity activity = TestSupport.start(position(12, "main", slot(2, "tt-inter", 1, 1)),
                position(11, "main", slot(2, "tt-inter-express", 1, 1)),
                position(7, "main", slot(2, "tt-interaction", 1, 1)));
        FillTable.Ad express = new FillTable.Ad("Express", "e", null, 2, 2);
        express.renderFail = true;
        FillTable.fill("tt-inter-express", express);
        FillTable.fill("tt-interaction", new FillTable.Ad("Interaction title", "i", null, 2, 2));
        TestSupport.Events events = new TestSupport.Events();

        new TtInterstitialAd(activity, true, "main", events);
        for (int i = 0; i < 6; i++) {
            TestSupport.idle(100);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("Interaction title"));
        assertEquals(Arrays.asList("success"), events.list);
        for (TextView view : TestSupport.findAll(dialog.getWindow().getDecorView(), TextView.class)) {
            if ("\u2573".contentEquals(view.getText())) {
                view.performClick();
            }
        }
        TestSupport.idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("success", "close"), events.list);
    }

    @Test
    public void nativeCustomShowsACardPerAdAndClosesOneByIndex() throws Exception {
        Activity activity = TestSupport.start(position(5, "main", slot(2, "tt-custom", 1, 1)));
        FillTable.fill("tt-custom",
                new FillTable.Ad("First", "one", null, 4, 2, "http://127.0.0.1:9/a.png", "http://127.0.0.1:9/b.png", "http://127.0.0.1:9/c.png"),
                new FillTable.Ad("Second", "two", null, 2, 2, "http://127.0.0.1:9/d.png"));
        FrameLayout container = TestSupport.container(activity);
        TestSupport.Events events = new TestSupport.Events();

        new NativeCustomTT(activity, -1, -2, container, true, true, 2, "main", events);
        TestSupport.idle(100);

        LinearLayout cards = (LinearLayout) container.getChildAt(0);
        assertEquals(2, cards.getChildCount());
        assertTrue(cards.getChildAt(0) instanceof AdNative3Image);
        assertTrue(TestSupport.texts(cards.getChildAt(1)).contains("Second"));
        assertEquals(Arrays.asList("success"), events.list);
        for (int i = 0; i < cards.getChildCount(); i++) {
            long closeGlyphs = TestSupport.findAll(cards.getChildAt(i), TextView.class).stream()
                    .filter(t -> t.isShown() && "\u2573".contentEquals(t.getText())).count();
            assertEquals("one close control on card " + i, 1, closeGlyphs);
        }

        ViewGroup second = (ViewGroup) cards.getChildAt(1);
        second.getChildAt(second.getChildCount() - 1).performClick();
        assertEquals(Arrays.asList("success", "close:1"), events.list);
        assertEquals(1, cards.getChildCount());
        assertTrue(TestSupport.texts(cards).contains("First"));
    }

    @Test
    public void nativeCustomWithoutANativeIdShowsTheExpressAds() throws Exception {
        server = new TestSupport.ReportServer();
        Activity activity = TestSupport.startReporting(server, position(13, "main", slot(2, "tt-custom-express", 1, 1)));
        FillTable.fill("tt-custom-express", new FillTable.Ad("Express card", "e", null, 2, 2),
                new FillTable.Ad("Second card", "s", null, 2, 2));
        FrameLayout container = TestSupport.container(activity);
        TestSupport.Events events = new TestSupport.Events();

        new NativeCustomTT(activity, -1, -2, container, true, true, 2, "main", events);
        TestSupport.idle(100);
        TestSupport.idle(0);

        assertTrue(TestSupport.texts(container).containsAll(Arrays.asList("Express card", "Second card")));
        assertEquals(Arrays.asList("success"), events.list);
        ViewGroup cards = (ViewGroup) container.getChildAt(0);
        ViewGroup frame = (ViewGroup) cards.getChildAt(0);
        frame.getChildAt(0).performClick();
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        assertEquals(Arrays.asList("success", "close:0"), events.list);
        assertEquals(1, cards.getChildCount());
        // Request, fill, one show for the whole load and the click, all under the template id.
        TestSupport.waitFor(() -> server.received.size() >= 4);
        assertEquals(Arrays.asList("request 13 tt-custom-express", "loaded 13 tt-custom-express",
                "show 13 tt-custom-express", "click 13 tt-custom-express"), server.events());
    }
}
