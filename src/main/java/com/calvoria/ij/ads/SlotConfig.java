/*
 * Parses one group's Slots array into slots keyed by PlatformId and looks them up by that id.
 */
package com.calvoria.ij.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The slots of one group, keyed by the slot's PlatformId in config order.
 */
public final class SlotConfig {
    public Map<Integer, AdSlot2> slots = new LinkedHashMap<>();

    public SlotConfig(JSONObject group) {
        JSONArray array = group.optJSONArray("Slots");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    AdSlot2 slot = new AdSlot2(obj);
                    // A repeated PlatformId replaces the earlier slot but keeps the first one's
                    // place in the order; a slot without PlatformId is keyed 0.
                    slots.put(slot.platformId, slot);
                }
            }
        }
    }

    public AdSlot2 getSlot(int platformId) {
        return slots.get(platformId);
    }
}
