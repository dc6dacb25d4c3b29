/*
 * Loads per-position ad settings from a JSON array and picks an ad platform id for six ad kinds:
 * banner, interstitial, reward, reward native, splash and native custom. Each
 * get...Platform(adNum, scene) method gathers up to three entries, at levels 1, 2 and 4, trying
 * one or more position types in a fixed order. It then maps adNum onto a table that shares slot
 * numbers 1 to the total weight among those entries in sortOrder order. Each getNext...Platform
 * method builds, once per position id, a list of platform ids from a group's slots and returns the
 * id that follows the current one. Position configs are written only in the constructor. The
 * weight tables, their scene tags and the order lists are caches that persist across calls, and
 * every public method that reads or writes them is synchronized on the instance.
 */
package com.calvoria.ij.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import com.calvoria.ij.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every lookup goes through positionConfigs, keyed by position type. The other fields start empty
 * and are filled on demand by the selector methods.
 */
public final class AdPlatformSelector {

    /**
     * Holds only configs that parsed to at least one group, so a missing key covers both an absent
     * position type and an empty one.
     */
    private Map<Integer, PositionConfig> positionConfigs = new HashMap<>();

    /**
     * Each table maps slot numbers 1..N to a platform id, where N is the sum of the positive
     * weights used in the last rebuild. The table stays valid only for the scene stored in the
     * matching ...WeightsScene field.
     */
    private Map<Integer, Integer> bannerWeights = new HashMap<>();
    private Map<Integer, Integer> interstitialWeights = new HashMap<>();
    private Map<Integer, Integer> rewardWeights = new HashMap<>();
    private Map<Integer, Integer> rewardNativeWeights = new HashMap<>();
    private Map<Integer, Integer> splashWeights = new HashMap<>();
    private Map<Integer, Integer> nativeCustomWeights = new HashMap<>();

    // The scene that each weight table above was built for.
    private String bannerWeightsScene;
    private String interstitialWeightsScene;
    private String rewardWeightsScene;
    private String rewardNativeWeightsScene;
    private String splashWeightsScene;
    private String nativeCustomWeightsScene;

    /**
     * Keyed by the position id passed to the matching getNext method. A list is built on the first
     * request for that id and then kept for the life of the object, even when it is empty.
     */
    private Map<String, List<Integer>> interstitialOrders = new HashMap<>();
    private Map<String, List<Integer>> rewardOrders = new HashMap<>();
    private Map<String, List<Integer>> rewardNativeOrders = new HashMap<>();
    private Map<String, List<Integer>> splashOrders = new HashMap<>();
    private Map<String, List<Integer>> nativeCustomOrders = new HashMap<>();

    /**
     * Skips items that are not objects, that lack PositionType or Data, whose PositionType reads
     * as -1 through optInt, or whose Data is not an object. When two kept items share a
     * PositionType, the later one replaces the earlier.
     */
    public AdPlatformSelector(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            for (int i = 0, size = jsonArray.length(); i < size; ++i) {
                JSONObject itemObj = jsonArray.optJSONObject(i);
                if (itemObj != null && itemObj.has("PositionType") && itemObj.has("Data")) {
                    int positionType = itemObj.optInt("PositionType", -1);
                    JSONObject dataObj = itemObj.optJSONObject("Data");
                    if (positionType != -1 && dataObj != null) {
                        PositionConfig positionConfig = new PositionConfig(dataObj);
                        // Dropping group-less configs means hasNoPositions reports true when no
                        // item yields a group.
                        if (!positionConfig.groups.isEmpty()) {
                            positionConfigs.put(positionType, positionConfig);
                        }
                    }
                }
            }
        }
    }

    // Picks an index with a probability proportional to its weight.
    private static int randomWeightedIndex(int[] weight) {
        // ratio[i][1] holds the running sum of weights. With weights 2, 5 and 3 the bounds are 2,
        // 7 and 10, so a draw of 1..2 picks 0, 3..7 picks 1, and 8..10 picks 2.
        int[][] ratio = new int[weight.length][2];
        int total = 0;
        for (int i = 0; i < weight.length; i++) {
            total += weight[i];
            ratio[i][0] = i;
            ratio[i][1] = total;
        }
        // Random.nextInt requires a positive bound, so the weights must sum to more than zero. The
        // draw falls in 1..total and is compared with each bound using <=.
        int weightedNumber = new Random().nextInt(total) + 1;
        for (int i = 0; i < ratio.length; i++) {
            if (weightedNumber <= ratio[i][1]) {
                return ratio[i][0];
            }
        }
        // With non-negative weights and a positive total, the last bound equals total, so the loop
        // always returns before this line.
        return ratio[0][0];
    }

    /**
     * Returns null for a null or empty list. An entry with weight 0 or less keeps 0 in the array
     * and adds nothing to the running sum. For example, weights 3, 0 and 2 give bounds 3, 3 and 5:
     * a draw of 3 stops at index 0, so the zero-weight entry at index 1 is never chosen.
     */
    private static AdSlot2 pickWeightedEntry(List<AdSlot2> entryList) {
        if (entryList == null) {
            return null;
        }
        int[] weight = new int[entryList.size()];
        for (int i = 0; i < entryList.size(); ++i) {
            if (entryList.get(i).weight > 0) {
                weight[i] = entryList.get(i).weight;
            }
        }
        // weight has one element per entry, so this test catches only an empty list. A non-empty
        // list needs at least one positive weight, or nextInt(0) throws IllegalArgumentException.
        if (weight.length == 0) {
            return null;
        }
        int[][] ratio = new int[weight.length][2];
        int total = 0;
        for (int i = 0; i < weight.length; i++) {
            total += weight[i];
            ratio[i][0] = i;
            ratio[i][1] = total;
        }
        int weightedNumber = new Random().nextInt(total) + 1;
        int index = -1;
        for (int i = 0; i < ratio.length; i++) {
            if (weightedNumber <= ratio[i][1]) {
                index = ratio[i][0];
                break;
            }
        }

        if (index == -1) {
            index = ratio[0][0];
        }

        return entryList.get(index);
    }

    /**
     * Returns null for a position type that was absent from the JSON or had no groups.
     */
    private PositionConfig getPositionConfig(int positionType) {
        return positionConfigs.get(positionType);
    }

    /**
     * Collects the platform ids of slots 0 to 3 from this scene's groups in position types 12, 11,
     * 7 and 1. A group that is missing or has no slots adds nothing, and any slot that getSlot
     * returns as null is skipped.
     */
    private List<Integer> buildInterstitialOrders(String sceneId) {
        Map<Integer, List<Integer>> platformsMap12 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap11 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap7 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap1 = new HashMap<>();

        List<Integer> platformList12 = new ArrayList<>();
        SlotConfig slot12 = getGroupConfig(12, sceneId);
        if (slot12 != null && !slot12.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = slot12.getSlot(i);
                if (slot != null) {
                    platformList12.add(slot.platformId);
                }
            }
            platformsMap12.put(12, platformList12);
        }

        List<Integer> platformList11 = new ArrayList<>();
        SlotConfig slot11 = getGroupConfig(11, sceneId);
        if (slot11 != null && !slot11.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = slot11.getSlot(i);
                if (slot != null) {
                    platformList11.add(slot.platformId);
                }
            }
            platformsMap11.put(11, platformList11);
        }

        List<Integer> platformList7 = new ArrayList<>();
        SlotConfig slot7 = getGroupConfig(7, sceneId);
        if (slot7 != null && !slot7.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = slot7.getSlot(i);
                if (slot != null) {
                    platformList7.add(slot.platformId);
                }
            }
            platformsMap7.put(7, platformList7);
        }

        List<Integer> platformList1 = new ArrayList<>();
        SlotConfig slot1 = getGroupConfig(1, sceneId);
        if (slot1 != null && !slot1.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = slot1.getSlot(i);
                if (slot != null) {
                    platformList1.add(slot.platformId);
                }
            }
            platformsMap1.put(1, platformList1);
        }

        List<Integer> orders = new ArrayList<>();
        // The TreeSet removes duplicates and sorts by id, so neither the position type order nor
        // the slot order survives. For example, ids 5 and 2 from type 12 plus 2 and 9 from type 7
        // give [2, 5, 9].
        Set<Integer> orderList = new TreeSet<>();
        // platformsMap12 gets its key only when its group had slots, so a non-empty map guarantees
        // that get(12) is non-null.
        if (!platformsMap12.isEmpty()) {
            orderList.addAll(platformsMap12.get(12));
        }
        List<Integer> platforms11 = platformsMap11.get(11);
        if (platforms11 != null && platforms11.size() > 0) {
            orderList.addAll(platforms11);
        }
        List<Integer> platforms7 = platformsMap7.get(7);
        if (platforms7 != null && platforms7.size() > 0) {
            orderList.addAll(platforms7);
        }
        List<Integer> platforms1 = platformsMap1.get(1);
        if (platforms1 != null && platforms1.size() > 0) {
            orderList.addAll(platforms1);
        }
        orders.addAll(orderList);
        return orders;
    }

    /**
     * Returns an empty string rather than null when the position type, group or level is absent.
     */
    private String getPlatformName(int positionType, String sceneId, int adLevel) {
        AdSlot2 slot = getPlatformEntry(positionType, sceneId, adLevel);
        return slot != null ? slot.platformName : "";
    }

    /**
     * Unlike the other builders, this reads only position type 8, asks for slots 0 to 2, and fills
     * an ArrayList. Slot order and duplicate ids are therefore kept.
     */
    private List<Integer> buildRewardOrders(String sceneId) {
        List<Integer> platforms = new ArrayList<>();
        SlotConfig slot8 = getGroupConfig(8, sceneId);
        if (slot8 != null && !slot8.slots.isEmpty()) {
            for (int i = 0; i < 3; ++i) {
                AdSlot2 slot = slot8.getSlot(i);
                if (slot != null) {
                    platforms.add(slot.platformId);
                }
            }
        }
        return platforms;
    }

    /**
     * Uses the same lookup as getPlatformName but returns the code field, or an empty string when
     * nothing matches.
     */
    private String getPlatformCode(int positionType, String sceneId, int adLevel) {
        AdSlot2 slot = getPlatformEntry(positionType, sceneId, adLevel);
        return slot != null ? slot.platformCode : "";
    }

    /**
     * Joins slots 0 to 3 of position types 4 and 8. Because the result comes from a TreeSet sorted
     * by id, adding type 8 first does not affect the order.
     */
    private List<Integer> buildRewardNativeOrders(String sceneId) {
        List<Integer> orders = new ArrayList<>();
        Map<Integer, List<Integer>> platformsMap4 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap8 = new HashMap<>();

        List<Integer> platformList4 = new ArrayList<>();
        SlotConfig config4 = getGroupConfig(4, sceneId);
        if (config4 != null && !config4.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = config4.getSlot(i);
                if (slot != null) {
                    platformList4.add(slot.platformId);
                }
            }
            platformsMap4.put(4, platformList4);
        }

        List<Integer> platformList8 = new ArrayList<>();
        SlotConfig config8 = getGroupConfig(8, sceneId);
        if (config8 != null && !config8.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = config8.getSlot(i);
                if (slot != null) {
                    platformList8.add(slot.platformId);
                }
            }
            platformsMap8.put(8, platformList8);
        }

        Set<Integer> platformSet = new TreeSet<>();
        if (!platformsMap8.isEmpty()) {
            platformSet.addAll(platformsMap8.get(8));
        }
        if (!platformsMap4.isEmpty()) {
            platformSet.addAll(platformsMap4.get(4));
        }

        orders.addAll(platformSet);
        return orders;
    }

    /**
     * Follows the same pattern for position types 9, 14 and 2, giving deduplicated ids in
     * ascending order.
     */
    private List<Integer> buildSplashOrders(String sceneId) {
        List<Integer> orders = new ArrayList<>();
        Map<Integer, List<Integer>> platformsMap9 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap14 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap2 = new HashMap<>();

        List<Integer> platformList9 = new ArrayList<>();
        SlotConfig config9 = getGroupConfig(9, sceneId);
        if (config9 != null && !config9.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = config9.getSlot(i);
                if (slot != null) {
                    platformList9.add(slot.platformId);
                }
            }
            platformsMap9.put(9, platformList9);
        }

        List<Integer> platformList14 = new ArrayList<>();
        SlotConfig config14 = getGroupConfig(14, sceneId);
        if (config14 != null && !config14.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = config14.getSlot(i);
                if (slot != null) {
                    platformList14.add(slot.platformId);
                }
            }
            platformsMap14.put(14, platformList14);
        }

        List<Integer> platformList2 = new ArrayList<>();
        SlotConfig config2 = getGroupConfig(2, sceneId);
        if (config2 != null && !config2.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = config2.getSlot(i);
                if (slot != null) {
                    platformList2.add(slot.platformId);
                }
            }
            platformsMap2.put(2, platformList2);
        }

        Set<Integer> platformSet = new TreeSet<>();
        if (!platformsMap9.isEmpty()) {
            platformSet.addAll(platformsMap9.get(9));
        }
        if (!platformsMap14.isEmpty()) {
            platformSet.addAll(platformsMap14.get(14));
        }
        if (!platformsMap2.isEmpty()) {
            platformSet.addAll(platformsMap2.get(2));
        }

        orders.addAll(platformSet);
        return orders;
    }

    /**
     * Follows the same pattern for position types 13 and 5. The result is sorted by id whichever
     * type is added first.
     */
    private List<Integer> buildNativeCustomOrders(String sceneId) {
        List<Integer> platforms = new ArrayList<>();
        Map<Integer, List<Integer>> platformsMap13 = new HashMap<>();
        Map<Integer, List<Integer>> platformsMap5 = new HashMap<>();

        List<Integer> platformList13 = new ArrayList<>();
        SlotConfig slot13 = getGroupConfig(13, sceneId);
        if (slot13 != null && !slot13.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = slot13.getSlot(i);
                if (slot != null) {
                    platformList13.add(slot.platformId);
                }
            }
            platformsMap13.put(13, platformList13);
        }

        List<Integer> platformList5 = new ArrayList<>();
        SlotConfig slot5 = getGroupConfig(5, sceneId);
        if (slot5 != null && !slot5.slots.isEmpty()) {
            for (int i = 0; i < 4; ++i) {
                AdSlot2 slot = slot5.getSlot(i);
                if (slot != null) {
                    platformList5.add(slot.platformId);
                }
            }
            platformsMap5.put(5, platformList5);
        }

        Set<Integer> orderList = new TreeSet<>();
        if (!platformsMap5.isEmpty()) {
            orderList.addAll(platformsMap5.get(5));
        }
        if (!platformsMap13.isEmpty()) {
            orderList.addAll(platformsMap13.get(13));
        }
        platforms.addAll(orderList);
        return platforms;
    }

    /**
     * Returns the first entry that iteration over the group's slots map produces, so the level
     * returned depends on that map's iteration order. Returns null when the position type, the
     * group or its slots are missing.
     */
    private AdSlot2 getFirstPlatform(int positionType, String sceneId) {
        PositionConfig positionConfig = getPositionConfig(positionType);
        if (positionConfig != null) {
            SlotConfig slotConfig = positionConfig.getGroup(sceneId);
            if (slotConfig != null) {
                if (slotConfig.slots.isEmpty()) {
                    return null;
                }

                return slotConfig.slots.entrySet().iterator().next().getValue();
            }
        }
        return null;
    }

    // Returns the platform that follows the current one in the cached order, wrapping around.
    public final synchronized int getNextInterstitialPlatform(String interstitialPositionId, int currentPlatformId) {
        // The position id doubles as the group key for the builder. Reusing the cached list is
        // consistent only because positionConfigs never changes after construction.
        if (0 == interstitialOrders.size() || !interstitialOrders.containsKey(interstitialPositionId)) {

            interstitialOrders.put(interstitialPositionId, buildInterstitialOrders(interstitialPositionId));
        }
        List<Integer> orders = interstitialOrders.get(interstitialPositionId);

        Logger.log("ad", "interstital platform orders:" + orders);

        // Example: with orders [2, 5, 9], current 5 gives 9, current 9 wraps to 2, and a current
        // id that is not listed gives -1.
        if (orders != null && orders.size() > 0) {
            for (int i = 0, size = orders.size(); i < size; i++) {
                int platform = orders.get(i);
                if (platform == currentPlatformId) {
                    if (i + 1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * slots is looked up by level number, and the selectors use levels 1, 2 and 4, not list
     * positions. Returns null if the position type, group or level is absent.
     */
    public final AdSlot2 getPlatformEntry(int positionType, String groupType, int adLevel) {
        PositionConfig positionConfig = getPositionConfig(positionType);
        if (positionConfig != null) {
            SlotConfig slotConfig = positionConfig.getGroup(groupType);
            if (slotConfig != null) {
                return slotConfig.slots.get(adLevel);
            }
        }
        return null;
    }

    /**
     * Returns null when the position type was not loaded; otherwise it returns whatever
     * PositionConfig.getGroup gives for this key.
     */
    public final SlotConfig getGroupConfig(int positionType, String groupType) {
        PositionConfig positionConfig = getPositionConfig(positionType);
        if (positionConfig != null) {
            return positionConfig.getGroup(groupType);
        }
        return null;
    }

    /**
     * Also true for an empty JSON array, since the constructor then stores nothing.
     */
    public final boolean hasNoPositions() {
        return positionConfigs.isEmpty();
    }

    /**
     * For each of levels 1, 2 and 4, takes the entry from position type 10, else 3, else 0. adNum
     * selects a slot number, and the method returns the platform id that owns that slot in
     * bannerWeights. It returns 1 when no level has a weight or the slot is not in the table.
     */
    public final synchronized int getBannerPlatform(int adNum, String sceneId) {
        List<AdSlot2> platforms = new ArrayList<>();

        AdSlot2 bp1 = getPlatformEntry(10, sceneId, 1);
        if (bp1 == null) {
            bp1 = getPlatformEntry(3, sceneId, 1);
        }
        if (bp1 == null) {
            bp1 = getPlatformEntry(0, sceneId, 1);
        }
        if (bp1 != null) {
            platforms.add(bp1);
        }
        int weight1 = bp1 != null ? bp1.weight : 0;

        AdSlot2 bp2 = getPlatformEntry(10, sceneId, 2);
        if (bp2 == null) {
            bp2 = getPlatformEntry(3, sceneId, 2);
        }
        if (bp2 == null) {
            bp2 = getPlatformEntry(0, sceneId, 2);
        }
        if (bp2 != null) {
            platforms.add(bp2);
        }
        int weight2 = bp2 != null ? bp2.weight : 0;

        AdSlot2 bp3 = getPlatformEntry(10, sceneId, 4);
        if (bp3 == null) {
            bp3 = getPlatformEntry(3, sceneId, 4);
        }
        if (bp3 == null) {
            bp3 = getPlatformEntry(0, sceneId, 4);
        }
        if (bp3 != null) {
            platforms.add(bp3);
        }
        int weight3 = bp3 != null ? bp3.weight : 0;

        // Returns before the cache is read or changed, so a previously built table survives this
        // call.
        if (weight1 == 0 && weight2 == 0 && weight3 == 0) {
            Exception exception = new Exception("");
            Logger.log("ad", "banner\u672a\u627e\u5230\u4efb\u4f55\u5e73\u53f0,\u8fd4\u56de\u9ed8\u8ba4GDT", exception);
            return 1;
        }

        // The slot index cycles from 1 to totalWeight. For example, with weights 3,2,1,
        // totalWeight is 6: adNum 7 gives slot 1, and adNum 12 gives 6 rather than 0.
        int totalWeight = weight1 + weight2 + weight3;
        // A negative adNum leaves a negative remainder that matches no table key. The table is
        // then rebuilt, and the final lookup returns 1.
        int index = adNum % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The cached table is reused when it was built for this scene and holds this slot number.
        // Otherwise it is rebuilt from this scene's weights.
        if (Objects.equals(bannerWeightsScene, sceneId) && !bannerWeights.isEmpty() && bannerWeights.containsKey(index))
            return bannerWeights.get(index);
        // The table is cleared and retagged before the rebuild, so it always belongs to the scene
        // of the last rebuild. Calls that alternate between scenes rebuild it every time.
        bannerWeights.clear();
        bannerWeightsScene = sceneId;

        int level = 0;
        if (platforms.size() == 0) {
            return 1;
        }

        // Sorting ascending by sortOrder gives the lowest slot numbers to the entry with the
        // lowest sortOrder.
        Collections.sort(platforms, new Comparator<AdSlot2>() {
            @Override
            public final int compare(AdSlot2 platform0, AdSlot2 platform1) {
                if (platform0.sortOrder >= platform1.sortOrder) {
                    return 1;
                }
                return -1;
            }
        });

        // Each platform takes as many consecutive slots as its weight.
        while (platforms.size() > level) {
            int filled;

            AdSlot2 bp = platforms.get(level);
            if (bp != null && bp.weight > 0) {
                // filled is the highest slot used so far. Example: sorted entries with weight 3
                // (id 5) and then weight 2 (id 7) give {1:5, 2:5, 3:5, 4:7, 5:7}, so adNum 4 or
                // adNum 9 returns 7.
                filled = bannerWeights.size();
                for (int i = 1; i <= bp.weight; i++) {
                    bannerWeights.put(filled + i, bp.platformId);
                }
            }

            level++;
        }

        Logger.log("ad", "banner platform weight:" + bannerWeights);

        // Returns 1, the same value used when no weight is found, if the rebuilt table still lacks
        // the slot.
        if (!bannerWeights.isEmpty() && bannerWeights.containsKey(index))
            return bannerWeights.get(index);

        return 1;
    }

    /**
     * Walks the list from buildRewardOrders, which can hold duplicates. The first match wins, so
     * with [3, 4, 3] and current 3 the result is 4.
     */
    public final synchronized int getNextRewardPlatform(String rewardPositionId, int currentPlatformId) {
        if (0 == rewardOrders.size() || !rewardOrders.containsKey(rewardPositionId)) {
            rewardOrders.put(rewardPositionId, buildRewardOrders(rewardPositionId));
        }

        List<Integer> orders = rewardOrders.get(rewardPositionId);
        Logger.log("ad", "reward platform orders:" + orders);

        if (orders != null && orders.size() > 0) {
            for (int i = 0, size = orders.size(); i < size; i++) {
                int platform = orders.get(i);
                if (platform == currentPlatformId) {
                    if (i + 1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Fallback chains differ by level: level 1 tries types 12, 11, 7 and then 1; level 2 tries 12,
     * 11 and then 7; level 4 tries only 12 and then 7. Slot mapping and caching work as in
     * getBannerPlatform, but on interstitialWeights and its scene tag.
     */
    public final synchronized int getInterstitialPlatform(int adNum, String sceneId) {
        List<AdSlot2> platforms = new ArrayList<>();

        AdSlot2 bp1 = getPlatformEntry(12, sceneId, 1);
        if (null == bp1) {
            bp1 = getPlatformEntry(11, sceneId, 1);
            if (null == bp1) {
                bp1 = getPlatformEntry(7, sceneId, 1);
                if (null == bp1) {
                    bp1 = getPlatformEntry(1, sceneId, 1);
                }
            }
        }
        if (bp1 != null) {
            platforms.add(bp1);
        }
        int weight1 = bp1 != null ? bp1.weight : 0;

        AdSlot2 bp2 = getPlatformEntry(12, sceneId, 2);
        if (null == bp2) {
            bp2 = getPlatformEntry(11, sceneId, 2);
            if (null == bp2) {
                bp2 = getPlatformEntry(7, sceneId, 2);
            }
        }
        if (bp2 != null) {
            platforms.add(bp2);
        }
        int weight2 = bp2 != null ? bp2.weight : 0;

        AdSlot2 bp3 = getPlatformEntry(12, sceneId, 4);
        if (null == bp3) {
            bp3 = getPlatformEntry(7, sceneId, 4);
        }
        if (bp3 != null) {
            platforms.add(bp3);
        }
        int weight3 = bp3 != null ? bp3.weight : 0;

        // Returns 1 when no level has a non-zero weight, leaving the interstitial table as it was.
        if (weight1 == 0 && weight2 == 0 && weight3 == 0) {
            Exception exception = new Exception("");
            Logger.log("ad", "\u63d2\u5c4f\u672a\u627e\u5230\u4efb\u4f55\u5e73\u53f0,\u8fd4\u56de\u9ed8\u8ba4GDT", exception);
            return 1;
        }

        // The slot index cycles from 1 to totalWeight, and a remainder of 0 maps to totalWeight.
        int totalWeight = weight1 + weight2 + weight3;
        int index = adNum % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The cached table is reused when it was built for this scene and holds this slot number,
        // and rebuilt otherwise.
        if (Objects.equals(interstitialWeightsScene, sceneId) && !interstitialWeights.isEmpty() && interstitialWeights.containsKey(index))
            return interstitialWeights.get(index);
        interstitialWeights.clear();
        interstitialWeightsScene = sceneId;

        int level = 0;
        if (platforms.size() == 0) {
            return 1;
        }

        // The lower sortOrder takes the earlier slots, exactly as in the banner table.
        Collections.sort(platforms, new Comparator<AdSlot2>() {
            @Override
            public final int compare(AdSlot2 platform0, AdSlot2 platform1) {
                if (platform0.sortOrder >= platform1.sortOrder) {
                    return 1;
                }
                return -1;
            }
        });

        // Example: weight 1 (sortOrder 0, id 4) and weight 2 (sortOrder 1, id 6) fill {1:4, 2:6,
        // 3:6}. With adNum 3 the remainder is 0, so slot 3 is used and 6 is returned.
        while (platforms.size() > level) {
            int filled;

            AdSlot2 bp = platforms.get(level);
            if (bp != null && bp.weight > 0) {
                filled = interstitialWeights.size();
                for (int i = 1; i <= bp.weight; i++) {
                    interstitialWeights.put(filled + i, bp.platformId);
                }
            }

            level++;
        }

        Logger.log("ad", "interstitial platform weight:" + interstitialWeights);

        if (!interstitialWeights.isEmpty() && interstitialWeights.containsKey(index))
            return interstitialWeights.get(index);

        return 1;
    }

    /**
     * Uses the same lazy build and forward walk as the other getNext methods, with the list from
     * buildRewardNativeOrders. Returns -1 when the current id is absent.
     */
    public final synchronized int getNextRewardNativePlatform(String rewardNativePositionId, int currentPlatformId) {
        if (0 == rewardNativeOrders.size() || !rewardNativeOrders.containsKey(rewardNativePositionId)) {
            rewardNativeOrders.put(rewardNativePositionId, buildRewardNativeOrders(rewardNativePositionId));
        }
        List<Integer> orders = rewardNativeOrders.get(rewardNativePositionId);
        Logger.log("ad", "rewardnative platform orders:" + orders);

        if (orders != null && orders.size() > 0) {
            for (int i = 0, size = orders.size(); i < size; i++) {
                int platform = orders.get(i);
                if (platform == currentPlatformId) {
                    if (i + 1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Reads levels 1, 2 and 4 from position type 8 only, with no fallback. Like the other
     * selectors, it is synchronized because it clears and refills the shared rewardWeights table.
     */
    public final synchronized int getRewardPlatform(int adNum, String groupType) {
        List<AdSlot2> platforms = new ArrayList<>();

        AdSlot2 bp1 = getPlatformEntry(8, groupType, 1);
        if (bp1 != null) {
            platforms.add(bp1);
        }
        int weight1 = bp1 != null ? bp1.weight : 0;

        AdSlot2 bp2 = getPlatformEntry(8, groupType, 2);
        if (bp2 != null) {
            platforms.add(bp2);
        }
        int weight2 = bp2 != null ? bp2.weight : 0;

        AdSlot2 bp3 = getPlatformEntry(8, groupType, 4);
        if (bp3 != null) {
            platforms.add(bp3);
        }
        int weight3 = bp3 != null ? bp3.weight : 0;

        // Returns 1 before the cache is consulted when all three levels are missing or have zero
        // weight.
        if (weight1 == 0 && weight2 == 0 && weight3 == 0) {
            Exception exception = new Exception("");
            Logger.log("ad", "\u6fc0\u52b1\u672a\u627e\u5230\u4efb\u4f55\u5e73\u53f0,\u8fd4\u56de\u9ed8\u8ba4GDT", exception);
            return 1;
        }

        int totalWeight = weight1 + weight2 + weight3;
        // The slot index runs from 1 to totalWeight. For example, weights 2,2,0 give
        // totalWeight 4, and adNum 8 maps to slot 4.
        int index = adNum % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }

        // The empty branch means the cached table was built for this scene and already holds this
        // slot. In that case the lookup at the end reads it without a rebuild.
        if (Objects.equals(rewardWeightsScene, groupType) && rewardWeights.size() > 0 && rewardWeights.containsKey(index)) {

        } else {
            // The scene tag is set even if the rebuild leaves the table empty. A later call for
            // the same scene then fails the size test and rebuilds again.
            rewardWeights.clear();
            rewardWeightsScene = groupType;

            int level = 0;
            if (platforms.size() == 0) {
                return 1;
            }

            // Entries are ordered by ascending sortOrder before slots are assigned, so slot 1 goes
            // to the lowest sortOrder with a positive weight.
            Collections.sort(platforms, new Comparator<AdSlot2>() {
                @Override
                public final int compare(AdSlot2 platform0, AdSlot2 platform1) {
                    if (platform0.sortOrder >= platform1.sortOrder) {
                        return 1;
                    }
                    return -1;
                }
            });

            while (platforms.size() > level) {
                int filled;

                AdSlot2 bp = platforms.get(level);
                if (bp != null && bp.weight > 0) {
                    filled = rewardWeights.size();
                    for (int i = 1; i <= bp.weight; i++) {
                        rewardWeights.put(filled + i, bp.platformId);
                    }
                }

                level++;
            }

            Logger.log("ad", "reward platform weight:" + rewardWeights);

            // Returning early keeps the final line from unboxing the null that get gives for a
            // missing key.
            if (rewardWeights.isEmpty() || !rewardWeights.containsKey(index))
                return 1;
        }

        // Reached only from the cache branch or after a rebuild that holds the slot, so get
        // returns a value here.
        return rewardWeights.get(index);
    }

    /**
     * Uses the same lazy build and forward walk as the other getNext methods, with
     * buildSplashOrders and this position id as the group key.
     */
    public final synchronized int getNextSplashPlatform(String splashPositionId, int currentPlatformId) {
        if (0 == splashOrders.size() || !splashOrders.containsKey(splashPositionId)) {
            splashOrders.put(splashPositionId, buildSplashOrders(splashPositionId));
        }

        List<Integer> orders = splashOrders.get(splashPositionId);
        Logger.log("ad", "splash platform orders:" + orders);

        if (orders != null && orders.size() > 0) {
            for (int i = 0, size = orders.size(); i < size; i++) {
                int platform = orders.get(i);
                if (platform == currentPlatformId) {
                    if (i + 1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Each of levels 1, 2 and 4 is taken from position type 8 first and then from 4.
     */
    public final synchronized int getRewardNativePlatform(int adNum, String sceneId) {
        // Slot mapping and caching follow getRewardPlatform, on rewardNativeWeights and
        // rewardNativeWeightsScene.
        List<AdSlot2> platforms = new ArrayList<AdSlot2>();

        AdSlot2 bp1 = getPlatformEntry(8, sceneId, 1);
        if (bp1 == null) {
            bp1 = getPlatformEntry(4, sceneId, 1);
        }
        if (bp1 != null) {
            platforms.add(bp1);
        }
        int weight1 = bp1 != null ? bp1.weight : 0;

        AdSlot2 bp2 = getPlatformEntry(8, sceneId, 2);
        if (bp2 == null) {
            bp2 = getPlatformEntry(4, sceneId, 2);
        }
        if (bp2 != null) {
            platforms.add(bp2);
        }
        int weight2 = bp2 != null ? bp2.weight : 0;

        AdSlot2 bp3 = getPlatformEntry(8, sceneId, 4);
        if (bp3 == null) {
            bp3 = getPlatformEntry(4, sceneId, 4);
        }
        if (bp3 != null) {
            platforms.add(bp3);
        }
        int weight3 = bp3 != null ? bp3.weight : 0;

        if (weight1 == 0 && weight2 == 0 && weight3 == 0) {
            Exception exception = new Exception("");
            Logger.log("ad", "\u9884\u52a0\u8f7d\u6fc0\u52b1\u672a\u627e\u5230\u4efb\u4f55\u5e73\u53f0,\u8fd4\u56de\u9ed8\u8ba4GDT", exception);
            return 1;
        }

        // Example: weights 4, 0 and 1 give totalWeight 5, so adNum 10 maps to slot 5 and adNum 6
        // maps to slot 1.
        int totalWeight = weight1 + weight2 + weight3;
        int index = adNum % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The empty branch means the cached slot of this scene is reused. Otherwise the table is
        // rebuilt before the lookup.
        if (Objects.equals(rewardNativeWeightsScene, sceneId) && rewardNativeWeights.size() > 0 && rewardNativeWeights.containsKey(index)) {

        } else {
            // Retagging with this scene means a later call for a different scene clears the table
            // again.
            rewardNativeWeights.clear();
            rewardNativeWeightsScene = sceneId;
            int level = 0;
            if (platforms.size() == 0) {
                return 1;
            }

            Collections.sort(platforms, new Comparator<AdSlot2>() {
                @Override
                public final int compare(AdSlot2 platform0, AdSlot2 platform1) {
                    if (platform0.sortOrder >= platform1.sortOrder) {
                        return 1;
                    }
                    return -1;
                }
            });

            while (platforms.size() > level) {
                int filled;

                AdSlot2 bp = platforms.get(level);
                if (bp != null && bp.weight > 0) {
                    filled = rewardNativeWeights.size();
                    for (int i = 1; i <= bp.weight; i++) {
                        rewardNativeWeights.put(filled + i, bp.platformId);
                    }
                }

                level++;
            }

            Logger.log("ad", "rewardnative platform weight:" + rewardNativeWeights);

            // Like the reward selector, this guards the final get against a missing key, returning
            // 1 instead of unboxing null.
            if (rewardNativeWeights.isEmpty() || !rewardNativeWeights.containsKey(index))
                return 1;
        }

        return rewardNativeWeights.get(index);
    }

    /**
     * Uses the same lazy build and forward walk as the other getNext methods, with the list from
     * buildNativeCustomOrders. Returns -1 when the current id is not found.
     */
    public final synchronized int getNextNativeCustomPlatform(String nativeCustomPositionId, int currentPlatformId) {
        if (0 == nativeCustomOrders.size() || !nativeCustomOrders.containsKey(nativeCustomPositionId)) {
            nativeCustomOrders.put(nativeCustomPositionId, buildNativeCustomOrders(nativeCustomPositionId));
        }
        List<Integer> orders = nativeCustomOrders.get(nativeCustomPositionId);
        Logger.log("ad", "native custom platform orders:" + orders);

        if (orders != null && orders.size() > 0) {
            for (int i = 0, size = orders.size(); i < size; i++) {
                int platform = orders.get(i);
                if (platform == currentPlatformId) {
                    if (i + 1 == orders.size()) {
                        return orders.get(0);
                    } else {
                        return orders.get(i + 1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Takes each of levels 1, 2 and 4 from position type 9, then 14, then 2. Slot mapping and
     * caching follow getRewardPlatform, on splashWeights and splashWeightsScene.
     */
    public final synchronized int getSplashPlatform(int adNum, String sceneId) {
        List<AdSlot2> platforms = new ArrayList<AdSlot2>();

        AdSlot2 bp1 = getPlatformEntry(9, sceneId, 1);
        if (bp1 == null) {
            bp1 = getPlatformEntry(14, sceneId, 1);
        }
        if (bp1 == null) {
            bp1 = getPlatformEntry(2, sceneId, 1);
        }
        if (bp1 != null) {
            platforms.add(bp1);
        }
        int weight1 = bp1 != null ? bp1.weight : 0;

        AdSlot2 bp2 = getPlatformEntry(9, sceneId, 2);
        if (bp2 == null) {
            bp2 = getPlatformEntry(14, sceneId, 2);
        }
        if (bp2 == null) {
            bp2 = getPlatformEntry(2, sceneId, 2);
        }
        if (bp2 != null) {
            platforms.add(bp2);
        }
        int weight2 = bp2 != null ? bp2.weight : 0;

        AdSlot2 bp3 = getPlatformEntry(9, sceneId, 4);
        if (bp3 == null) {
            bp3 = getPlatformEntry(14, sceneId, 4);
        }
        if (bp3 == null) {
            bp3 = getPlatformEntry(2, sceneId, 4);
        }
        if (bp3 != null) {
            platforms.add(bp3);
        }
        int weight3 = bp3 != null ? bp3.weight : 0;

        // Returns 1 without touching splashWeights when every level is missing or has zero weight.
        if (weight1 == 0 && weight2 == 0 && weight3 == 0) {
            Exception exception = new Exception("");
            Logger.log("ad", "\u5f00\u5c4f\u672a\u627e\u5230\u4efb\u4f55\u5e73\u53f0,\u8fd4\u56de\u9ed8\u8ba4GDT", exception);
            return 1;
        }

        // Example: weights 2, 3 and 0 make totalWeight 5, and adNum 5 maps to slot 5. That slot
        // belongs to whichever of the two weighted entries sorts later by sortOrder.
        int totalWeight = weight1 + weight2 + weight3;
        int index = adNum % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The empty branch reuses the cached slot. The table is rebuilt when it was built for
        // another scene or this slot number is missing.
        if (Objects.equals(splashWeightsScene, sceneId) && splashWeights.size() > 0 && splashWeights.containsKey(index)) {

        } else {
            // Clearing before the refill keeps slot numbers from an earlier scene from mixing with
            // this one.
            splashWeights.clear();
            splashWeightsScene = sceneId;
            int level = 0;
            if (platforms.size() == 0) {
                return 1;
            }

            Collections.sort(platforms, new Comparator<AdSlot2>() {
                @Override
                public final int compare(AdSlot2 platform0, AdSlot2 platform1) {
                    if (platform0.sortOrder >= platform1.sortOrder) {
                        return 1;
                    }
                    return -1;
                }
            });

            while (platforms.size() > level) {
                int filled;

                AdSlot2 bp = platforms.get(level);
                if (bp != null && bp.weight > 0) {
                    filled = splashWeights.size();
                    for (int i = 1; i <= bp.weight; i++) {
                        splashWeights.put(filled + i, bp.platformId);
                    }
                }

                level++;
            }

            Logger.log("ad", "splash platform weight:" + splashWeights);

            // Returns 1 when the slot is still missing, so the final get never unboxes null.
            if (splashWeights.isEmpty() || !splashWeights.containsKey(index))
                return 1;
        }

        return splashWeights.get(index);
    }

    /**
     * Each of levels 1, 2 and 4 is taken from position type 5 first and then from 13.
     */
    public final synchronized int getNativeCustomPlatform(int adNum, String sceneId) {
        // Caching follows the other selectors, on nativeCustomWeights and
        // nativeCustomWeightsScene. A call for another scene clears and rebuilds that table.
        List<AdSlot2> platforms = new ArrayList<AdSlot2>();

        AdSlot2 bp1 = getPlatformEntry(5, sceneId, 1);
        if (bp1 == null) {
            bp1 = getPlatformEntry(13, sceneId, 1);
        }
        if (bp1 != null) {
            platforms.add(bp1);
        }
        int weight1 = bp1 != null ? bp1.weight : 0;

        AdSlot2 bp2 = getPlatformEntry(5, sceneId, 2);
        if (bp2 == null) {
            bp2 = getPlatformEntry(13, sceneId, 2);
        }
        if (bp2 != null) {
            platforms.add(bp2);
        }
        int weight2 = bp2 != null ? bp2.weight : 0;

        AdSlot2 bp3 = getPlatformEntry(5, sceneId, 4);
        if (bp3 == null) {
            bp3 = getPlatformEntry(13, sceneId, 4);
        }
        if (bp3 != null) {
            platforms.add(bp3);
        }
        int weight3 = bp3 != null ? bp3.weight : 0;

        // Returns 1 early when neither position type 5 nor 13 gives any level a non-zero weight.
        if (weight1 == 0 && weight2 == 0 && weight3 == 0) {
            Exception exception = new Exception("");
            Logger.log("ad", "\u539f\u751f\u81ea\u672a\u627e\u5230\u4efb\u4f55\u5e73\u53f0,\u8fd4\u56de\u9ed8\u8ba4GDT", exception);
            return 1;
        }

        // The index cycles through 1..totalWeight. For example, weights 1, 1 and 1 give 3, so
        // adNum 3 maps to slot 3 and adNum 4 maps to slot 1.
        int totalWeight = weight1 + weight2 + weight3;
        int index = adNum % totalWeight;
        if (index == 0) {
            index = totalWeight;
        }
        // The empty branch reuses the cached slot. The table is rebuilt when it was built for
        // another scene or this slot number is missing.
        if (Objects.equals(nativeCustomWeightsScene, sceneId) && nativeCustomWeights.size() > 0 && nativeCustomWeights.containsKey(index)) {

        } else {
            nativeCustomWeights.clear();
            nativeCustomWeightsScene = sceneId;
            int level = 0;
            if (platforms.size() == 0) {
                return 1;
            }
            Collections.sort(platforms, new Comparator<AdSlot2>() {
                @Override
                public final int compare(AdSlot2 platform0, AdSlot2 platform1) {
                    if (platform0.sortOrder >= platform1.sortOrder) {
                        return 1;
                    }
                    return -1;
                }
            });

            // Each positive-weight entry takes the next run of slots after those already filled.
            // An entry with weight 0 or less takes none.
            while (platforms.size() > level) {
                int filled;

                AdSlot2 bp = platforms.get(level);
                if (bp != null && bp.weight > 0) {
                    filled = nativeCustomWeights.size();
                    for (int i = 1; i <= bp.weight; i++) {
                        nativeCustomWeights.put(filled + i, bp.platformId);
                    }
                }

                level++;
            }

            Logger.log("ad", "native custom platform weight:" + nativeCustomWeights);

            // Keeps the final get from unboxing null when the slot number is not in the rebuilt
            // table.
            if (nativeCustomWeights.isEmpty() || !nativeCustomWeights.containsKey(index))
                return 1;
        }
        // Returns the id from the cached or freshly built table for this scene.
        return nativeCustomWeights.get(index);
    }
}
