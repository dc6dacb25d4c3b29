// Stand-in for the platform-1 ad network SDK (not available here): the in-memory fill table that
// every stand-in loader serves its ads from. Tests and examples fill it; nothing else does.
package com.qq.e.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.util.ImageLoader;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public final class FillTable {
    /** The network's no-ad error code, answered for a position id with nothing filled. */
    public static final int NO_AD = 5004;

    private static final Map<String, List<Ad>> FILLS = new HashMap<>();
    private static final Map<String, AdError> ERRORS = new HashMap<>();

    private FillTable() {
    }

    /** One ad to serve: plain data, set through the fields or the fluent setters. */
    public static final class Ad {
        public String title = "";
        public String desc = "";
        public String imgUrl;
        public String iconUrl;
        public List<String> imgList = new ArrayList<>();
        /** 2 = video. */
        public int patternType = 1;
        /** A download-type (app) ad. */
        public boolean app;
        public int appStatus;
        public long videoDurationMs = 5000;
        /** How long a loaded reward video stays valid. */
        public long expireMs = 30 * 60 * 1000L;

        public Ad(String title) {
            this.title = title;
        }

        public Ad desc(String v) { desc = v; return this; }
        public Ad img(String v) { imgUrl = v; return this; }
        public Ad icon(String v) { iconUrl = v; return this; }
        public Ad imgs(String... v) { imgList = new ArrayList<>(Arrays.asList(v)); return this; }
        public Ad pattern(int v) { patternType = v; return this; }
        /** Makes it a video ad (pattern type 2) of this duration. */
        public Ad video(long durationMs) { patternType = 2; videoDurationMs = durationMs; return this; }
        /** Makes it a download-type ad with this app status. */
        public Ad app(int status) { app = true; appStatus = status; return this; }
        public Ad expire(long ms) { expireMs = ms; return this; }
    }

    /** Base of the stand-in ad data types: the getters of the ad they wrap. */
    public static class Data {
        public final Ad ad;

        protected Data(Ad ad) {
            this.ad = ad;
        }

        public int getAdPatternType() { return ad.patternType; }
        public String getTitle() { return ad.title; }
        public String getDesc() { return ad.desc; }
        public String getImgUrl() { return ad.imgUrl; }
        public String getIconUrl() { return ad.iconUrl; }
        public List<String> getImgList() { return ad.imgList; }
    }

    /** How a load is answered: ads (non-empty) or an error, never both. */
    public interface Answer {
        void on(List<Ad> ads, AdError error);
    }

    /** The ads to serve for this position id (replaces earlier fills or failures of it). */
    public static synchronized void fill(String posId, Ad... ads) {
        ERRORS.remove(posId);
        FILLS.put(posId, new ArrayList<>(Arrays.asList(ads)));
    }

    /** Loads for this position id answer this error. */
    public static synchronized void fail(String posId, int code, String msg) {
        FILLS.remove(posId);
        ERRORS.put(posId, new AdError(code, msg));
    }

    public static synchronized void clear() {
        FILLS.clear();
        ERRORS.clear();
    }

    /** Takes up to count filled ads now and answers them (or the error) posted to the main looper. */
    public static void load(String posId, int count, final Answer answer) {
        final List<Ad> ads = new ArrayList<>();
        AdError error;
        synchronized (FillTable.class) {
            error = ERRORS.get(posId);
            List<Ad> filled = FILLS.get(posId);
            if (filled != null) {
                ads.addAll(filled.subList(0, Math.min(Math.max(count, 1), filled.size())));
            }
        }
        if (error == null && ads.isEmpty()) {
            error = new AdError(NO_AD, "no ad");
        }
        final AdError e = error;
        main().post(() -> answer.on(e == null ? ads : null, e));
    }

    /** Loads like load(), each ad wrapped: the list goes to loaded, an error to noAd. */
    public static <T> void loadEach(String posId, int count, Function<Ad, T> wrap, Consumer<List<T>> loaded, Consumer<AdError> noAd) {
        load(posId, count, (ads, error) -> {
            if (error != null) {
                noAd.accept(error);
                return;
            }
            List<T> list = new ArrayList<>();
            for (Ad ad : ads) {
                list.add(wrap.apply(ad));
            }
            loaded.accept(list);
        });
    }

    public static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** A plain view of the ad: its image (or first image, or icon) above its title. */
    public static View view(Context context, Ad ad) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(image, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView title = new TextView(context);
        title.setText(ad.title);
        layout.addView(title, new LinearLayout.LayoutParams(-1, -2));
        String url = ad.imgUrl != null ? ad.imgUrl : !ad.imgList.isEmpty() ? ad.imgList.get(0) : ad.iconUrl;
        ImageLoader.getInstance(context).load(url, image);
        return layout;
    }
}
