// Stand-in for the platform-2 ad network SDK (not available here): the one in-memory fill table
// that every load of this stand-in answers from. Tests and examples fill it; nothing is fetched.
package com.bytedance.sdk.openadsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FillTable {
    /** The network's no-fill error code, answered for a code id with nothing filled. */
    public static final int NO_AD = 20001;

    /** One ad as plain data. imageMode: 2 large, 3 small, 4 three images, 5 video; interactionType: 4 download, 2 browser. */
    public static final class Ad {
        public String title;
        public String description;
        public List<String> imageUrls = new ArrayList<>();
        public String iconUrl;
        public int imageMode = 2;
        public int interactionType = 2;
        /** An express ad whose render() answers onRenderFail. */
        public boolean renderFail;

        public Ad() {
        }

        public Ad(String title, String description, String iconUrl, int imageMode, int interactionType, String... imageUrls) {
            this.title = title;
            this.description = description;
            this.iconUrl = iconUrl;
            this.imageMode = imageMode;
            this.interactionType = interactionType;
            this.imageUrls = new ArrayList<>(Arrays.asList(imageUrls));
        }
    }

    /** What one load gets: ads (null on error), or the error code and message, after delayMs. */
    record Result(List<Ad> ads, int code, String msg, long delayMs) {
    }

    private static final Map<String, Result> TABLE = new HashMap<>();
    private static final Map<String, Long> DELAYS = new HashMap<>();

    private FillTable() {
    }

    /** Loads for codeId serve these ads (up to the slot's ad count), replacing what was there. */
    public static synchronized void fill(String codeId, Ad... ads) {
        TABLE.put(codeId, new Result(new ArrayList<>(Arrays.asList(ads)), 0, null, 0));
    }

    /** Loads for codeId answer onError(code, msg). */
    public static synchronized void fail(String codeId, int code, String msg) {
        TABLE.put(codeId, new Result(null, code, msg, 0));
    }

    /** Loads for codeId answer after ms instead of on the next main-looper turn (a splash load times out if ms >= its timeout). */
    public static synchronized void delay(String codeId, long ms) {
        DELAYS.put(codeId, ms);
    }

    /** Empties the table and the delays. */
    public static synchronized void clear() {
        TABLE.clear();
        DELAYS.clear();
    }

    static synchronized Result serve(String codeId, int count) {
        Long d = DELAYS.get(codeId);
        long delay = d == null ? 0 : d;
        Result r = TABLE.get(codeId);
        if (r == null || (r.ads() != null && r.ads().isEmpty())) {
            return new Result(null, NO_AD, "no ad", delay);
        }
        if (r.ads() == null) {
            return new Result(null, r.code(), r.msg(), delay);
        }
        List<Ad> ads = r.ads();
        return new Result(new ArrayList<>(ads.subList(0, Math.min(ads.size(), Math.max(1, count)))), 0, null, delay);
    }
}
