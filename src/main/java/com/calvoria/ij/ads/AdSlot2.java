package com.calvoria.ij.ads;

import org.json.JSONObject;

/**
 * One configured slot: a platform's position id (platformCode) with its weight and display
 * settings.
 */
public final class AdSlot2 {
    public int platformId;
    public String platformName;
    public String platformCode;
    public int weight;
    public int sortOrder;
    public int closeFlag;
    // an ActivityInfo screen orientation; -1 follows the screen
    public int orientation = -1;

    /**
     * Every field falls back to a default when its key is missing, so a partial slot still builds;
     * a missing PlatformId gives 0.
     */
    public AdSlot2(JSONObject obj) {
        platformId = obj.optInt("PlatformId", 0);
        platformName = obj.optString("PlatformName", "");
        platformCode = obj.optString("PlatformCode", "");
        weight = obj.optInt("Weight", 0);
        sortOrder = obj.optInt("SortOrder", 0);
        closeFlag = obj.optInt("CloseFlag", 0);
        orientation = obj.optInt("Orientation", -1);
    }
}
