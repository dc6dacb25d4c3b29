package com.calvoria.ij.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvoria.ij.ads.AdPlatformSelector;
import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.util.AdVideoParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The library's start: the host app calls {@link #init} once with its configuration; the ad
 * classes then look up their slots, position ids and app ids here.
 */
public final class ADShow {
    /**
     * Created eagerly, so getInstance and the static isReport always have an instance.
     */
    private static final ADShow INSTANCE = new ADShow();

    /**
     * Starts on an empty positions array, so lookups before init still have a selector to ask.
     */
    private AdPlatformSelector selector = new AdPlatformSelector(new JSONArray());
    private boolean report;
    private String reportUrl = "";
    private final Map<String, AdVideoParams> rewardNativeParams = new HashMap<>();

    private ADShow() {
    }

    public static ADShow getInstance() {
        return INSTANCE;
    }

    /**
     * Reads "Positions" into the platform selector, "Report" and "ReportUrl" for event reporting,
     * and writes each of "AppIds" to the default SharedPreferences as APPID&lt;platform&gt;.
     */
    public synchronized void init(Context context, JSONObject config) {
        JSONArray positions = config.optJSONArray("Positions");
        // Each init replaces the selector as a whole; earlier positions are not merged in.
        selector = new AdPlatformSelector(positions != null ? positions : new JSONArray());
        report = config.optBoolean("Report", false);
        reportUrl = config.optString("ReportUrl", "");
        JSONObject appIds = config.optJSONObject("AppIds");
        if (appIds != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (Iterator<String> it = appIds.keys(); it.hasNext(); ) {
                String platform = it.next();
                // The key is "APPID" plus the JSON key as written; getAppId builds it from an int,
                // so only decimal keys such as "3" ("APPID3") are ever read back.
                editor.putString("APPID" + platform, appIds.optString(platform, ""));
            }
            // apply writes to disk later, but the in-memory preferences change at once, so
            // getAppId sees the new values right away.
            editor.apply();
        }
    }

    public AdSlot2 getSlot(Context context, int positionType, String target, int platform) {
        return selector.getPlatformEntry(positionType, target, platform);
    }

    /**
     * The platform code of the configured slot, or "" when the position, group or platform is not
     * configured.
     */
    public String getPOSID(Context context, int positionType, String target, int platform) {
        AdSlot2 slot = getSlot(context, positionType, target, platform);
        return slot != null && slot.platformCode != null ? slot.platformCode : "";
    }

    public String getAppId(Context context, int positionType, String target, int platform) {
        // Only the platform picks the key; positionType and target do not, so all positions of one
        // platform share one app id.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("APPID" + platform, "");
    }

    public static boolean isReport(Context context) {
        // Reads the last init's Report value; false before any init.
        return INSTANCE.report;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    /**
     * Keeps the params of a native reward video under key until the video activity takes them.
     */
    public synchronized void putRewardNativeParams(String key, AdVideoParams params) {
        // A second put under the same key replaces the earlier params.
        rewardNativeParams.put(key, params);
    }

    /**
     * Takes the params kept under key, or null.
     */
    public synchronized AdVideoParams takeRewardNativeParams(String key) {
        // Remove hands the params over once; a second take of the same key returns null.
        return rewardNativeParams.remove(key);
    }
}
