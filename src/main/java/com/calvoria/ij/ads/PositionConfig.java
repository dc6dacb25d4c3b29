package com.calvoria.ij.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Data" of one position: its groups keyed by GroupType, the target that the ad classes
 * name.
 */
public final class PositionConfig {
    public Map<String, SlotConfig> groups = new HashMap<>();

    public PositionConfig(JSONObject data) {
        JSONArray array = data.optJSONArray("Groups");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.optJSONObject(i);
                if (group != null) {
                    // Groups without GroupType all land under "", and a later group of the same
                    // type replaces the earlier one.
                    groups.put(group.optString("GroupType", ""), new SlotConfig(group));
                }
            }
        }
    }

    /**
     * Null when the type is not configured.
     */
    public SlotConfig getGroup(String groupType) {
        return groups.get(groupType);
    }
}
