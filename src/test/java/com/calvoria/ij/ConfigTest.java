package com.calvoria.ij;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.calvoria.ij.ads.AdPlatformSelector;
import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.h.ADShow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.positions;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The platform choice and the configuration that ADShow answers from. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void initAnswersPosIdsSlotsAppIdsAndReportSwitch() throws Exception {
        Activity activity = TestSupport.start();
        JSONObject slot = slot(2, "tt-banner", 1, 1).put("CloseFlag", 1).put("Orientation", 0);
        JSONObject config = TestSupport.config(position(10, "main", slot(1, "gdt-banner", 1, 2), slot))
                .put("Report", true);
        ADShow.getInstance().init(activity, config);

        assertEquals("tt-banner", ADShow.getInstance().getPOSID(activity, 10, "main", 2));
        assertEquals("gdt-banner", ADShow.getInstance().getPOSID(activity, 10, "main", 1));
        assertEquals("", ADShow.getInstance().getPOSID(activity, 3, "main", 2));
        assertEquals("", ADShow.getInstance().getPOSID(activity, 10, "other", 2));
        assertEquals("", ADShow.getInstance().getPOSID(activity, 10, "main", 4));
        AdSlot2 got = ADShow.getInstance().getSlot(activity, 10, "main", 2);
        assertEquals(1, got.closeFlag);
        assertEquals(0, got.orientation);
        assertEquals("app-2", ADShow.getInstance().getAppId(activity, 10, "main", 2));
        assertEquals("app-1", PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""));
        assertTrue(ADShow.isReport(activity));
    }

    @Test
    public void weightedPicksFollowWeightsAndSortOrder() throws Exception {
        // Platform 2 sorts first, so it takes slot numbers 1..3 and platform 1 takes 4.
        AdPlatformSelector selector = new AdPlatformSelector(positions(
                position(10, "main", slot(1, "a", 1, 5), slot(2, "b", 3, 1))));
        assertFalse(selector.hasNoPositions());
        int[] expected = {2, 2, 2, 1, 2, 2, 2, 1};
        for (int adNum = 1; adNum <= expected.length; adNum++) {
            assertEquals("adNum " + adNum, expected[adNum - 1], selector.getBannerPlatform(adNum, "main"));
        }
        // Splash merges position types 9, 14 and 2 for each level.
        AdPlatformSelector splash = new AdPlatformSelector(positions(
                position(9, "main", slot(1, "a", 1, 1)), position(2, "main", slot(2, "b", 1, 2))));
        assertEquals(1, splash.getSplashPlatform(1, "main"));
        assertEquals(2, splash.getSplashPlatform(2, "main"));
    }

    @Test
    public void eachWeightTableAnswersForTheSceneItIsAskedFor() throws Exception {
        // Scene "a" runs on platform 1 only and scene "b" on platform 2 only, at every position.
        JSONArray positions = new JSONArray();
        for (int type : new int[]{10, 12, 8, 9, 5}) {
            JSONObject a = new JSONObject().put("GroupType", "a").put("Slots", new JSONArray().put(slot(1, "a", 1, 1)));
            JSONObject b = new JSONObject().put("GroupType", "b").put("Slots", new JSONArray().put(slot(2, "b", 1, 1)));
            positions.put(new JSONObject().put("PositionType", type)
                    .put("Data", new JSONObject().put("Groups", new JSONArray().put(a).put(b))));
        }
        AdPlatformSelector selector = new AdPlatformSelector(positions);
        for (String scene : new String[]{"a", "b"}) {
            int platform = scene.equals("a") ? 1 : 2;
            assertEquals("banner " + scene, platform, selector.getBannerPlatform(1, scene));
            assertEquals("interstitial " + scene, platform, selector.getInterstitialPlatform(1, scene));
            assertEquals("reward " + scene, platform, selector.getRewardPlatform(1, scene));
            assertEquals("reward native " + scene, platform, selector.getRewardNativePlatform(1, scene));
            assertEquals("splash " + scene, platform, selector.getSplashPlatform(1, scene));
            assertEquals("native custom " + scene, platform, selector.getNativeCustomPlatform(1, scene));
        }
    }

    @Test
    public void rotationWrapsOverTheSortedPlatforms() throws Exception {
        AdPlatformSelector selector = new AdPlatformSelector(positions(
                position(12, "main", slot(2, "b", 1, 1)), position(7, "main", slot(1, "a", 1, 1))));
        assertEquals(2, selector.getNextInterstitialPlatform("main", 1));
        assertEquals(1, selector.getNextInterstitialPlatform("main", 2));
        assertEquals(-1, selector.getNextInterstitialPlatform("main", 4));
        assertEquals(-1, selector.getNextInterstitialPlatform("other", 1));
    }

    @Test
    public void zeroWeightsAndMissingPositionsFallBackToPlatformOne() throws Exception {
        AdPlatformSelector selector = new AdPlatformSelector(positions(
                position(8, "main", slot(2, "b", 0, 1)),
                new JSONObject().put("PositionType", -1).put("Data", new JSONObject())));
        assertEquals(1, selector.getRewardPlatform(1, "main"));
        assertEquals(1, selector.getBannerPlatform(1, "main"));
        assertNull(selector.getPlatformEntry(10, "main", 2));
        assertNull(selector.getGroupConfig(8, "other"));
        assertTrue(new AdPlatformSelector(positions()).hasNoPositions());
    }
}
