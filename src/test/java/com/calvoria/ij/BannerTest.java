package com.calvoria.ij;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.banner.AdBanner;
import com.calvoria.ij.banner.TTBanner;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.FillTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The banners of both platforms, as a host activity shows them. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFills() {
        FillTable.clear();
        com.bytedance.sdk.openadsdk.FillTable.clear();
    }

    @Test
    public void nativeBannerShowsTheAdWithItsImageAndClosesOnTheCloseButton() throws Exception {
        File png = folder.newFile("ad.png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Activity activity = TestSupport.start(position(10, "main", slot(1, "gdt-native", 1, 1)));
        FillTable.fill("gdt-native", new FillTable.Ad("Banner title").desc("Banner text").img(png.toURI().toString()));
        FrameLayout container = TestSupport.bannerContainer(activity);
        TestSupport.Events events = new TestSupport.Events();

        new AdBanner(activity, container, true, "main", events);
        TestSupport.idle(100);

        AdNativeBanner banner = (AdNativeBanner) container.getChildAt(0);
        assertTrue(TestSupport.texts(banner).containsAll(Arrays.asList("Banner title", "Banner text")));
        assertEquals(Arrays.asList("success"), events.list);
        // The ad's image comes from its file URL off the main thread.
        TestSupport.waitFor(() -> {
            for (ImageView image : TestSupport.findAll(banner, ImageView.class)) {
                if (image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 7) {
                    return true;
                }
            }
            return false;
        });

        banner.closeButton.performClick();
        assertEquals(Arrays.asList("success", "close"), events.list);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void nativeBannerWithoutFillFallsBackToTheUnifiedBanner() throws Exception {
        Activity activity = TestSupport.start(position(10, "main", slot(1, "gdt-native", 1, 1)),
                position(0, "main", slot(1, "gdt-unified", 1, 1)));
        FillTable.fill("gdt-unified", new FillTable.Ad("Unified title"));
        TestSupport.Events events = new TestSupport.Events();

        // As the README's example: the banner adds its own container at the bottom.
        new AdBanner(activity, BannerPosition.BOTTOM, 0, true, "main", events);
        TestSupport.idle(200);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);

        assertTrue(container.getChildAt(0) instanceof UnifiedBannerView);
        assertTrue(TestSupport.texts(container).contains("Unified title"));
        assertEquals(Arrays.asList("success"), events.list);
    }

    @Test
    public void ttBannerFallsBackFromNativeToTheExpressAd() throws Exception {
        Activity activity = TestSupport.start(position(10, "main", slot(2, "tt-native", 1, 1)),
                position(3, "main", slot(2, "tt-express", 1, 1)));
        com.bytedance.sdk.openadsdk.FillTable.fill("tt-express", new com.bytedance.sdk.openadsdk.FillTable.Ad(
                "Express title", "Express text", null, 2, 2, "http://127.0.0.1:9/e.png"));
        FrameLayout container = TestSupport.bannerContainer(activity);
        container.setId(0x7f0a0001);
        TestSupport.Events events = new TestSupport.Events();

        new TTBanner(activity, container.getId(), true, "main", events);
        TestSupport.idle(100);

        AdNativeBanner banner = (AdNativeBanner) container.getChildAt(0);
        assertTrue(TestSupport.texts(banner).contains("Express title"));
        assertEquals(Arrays.asList("success"), events.list);
        banner.closeButton.performClick();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void ttBannerWithoutNativeOrExpressIdShowsTheSdkBanner() throws Exception {
        Activity activity = TestSupport.start(position(0, "main", slot(2, "tt-banner", 1, 1)),
                position(10, "main", slot(1, "gdt-native", 1, 1)));
        com.bytedance.sdk.openadsdk.FillTable.fill("tt-banner", new com.bytedance.sdk.openadsdk.FillTable.Ad(
                "SDK banner", "b", null, 2, 2));
        FrameLayout container = TestSupport.bannerContainer(activity);
        TestSupport.Events events = new TestSupport.Events();

        new TTBanner(activity, container, true, "main", events);
        TestSupport.idle(100);
        TestSupport.idle(0);

        AdNativeBanner banner = (AdNativeBanner) container.getChildAt(0);
        assertTrue(TestSupport.texts(banner).contains("SDK banner"));
        assertEquals(Arrays.asList("success"), events.list);
        // The banner slot's own close flag (1) shows the close button.
        assertEquals(View.VISIBLE, banner.closeButton.getVisibility());
    }
}
