// Stand-in for the platform-2 ad network SDK (not available here): a self-rendered native ad.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TTNativeAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    private final FillTable.Ad ad;
    private Bitmap logo;
    private TTAppDownloadListener downloadListener;
    Activity downloadActivity;

    TTNativeAd(FillTable.Ad ad) {
        this.ad = ad;
    }

    public String getTitle() {
        return ad.title;
    }

    public String getDescription() {
        return ad.description;
    }

    public TTImage getIcon() {
        return new TTImage(ad.iconUrl);
    }

    public List<TTImage> getImageList() {
        List<TTImage> l = new ArrayList<>();
        if (ad.imageUrls != null) {
            for (String u : ad.imageUrls) {
                l.add(new TTImage(u));
            }
        }
        return l;
    }

    public int getImageMode() {
        return ad.imageMode;
    }

    public int getInteractionType() {
        return ad.interactionType;
    }

    /** A small plain grey bitmap. */
    public Bitmap getAdLogo() {
        if (logo == null) {
            logo = Bitmap.createBitmap(32, 14, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.GRAY);
        }
        return logo;
    }

    public void setActivityForDownloadApp(Activity activity) {
        downloadActivity = activity;
    }

    public void setDownloadListener(TTAppDownloadListener l) {
        downloadListener = l;
    }

    /**
     * A click on a view of clickViews answers onAdClicked, on a view of creativeViews
     * onAdCreativeClick (a view in both gets both, in that order); a download-type ad then runs the
     * download callbacks. onAdShow is posted now.
     */
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
            AdInteractionListener l) {
        // The container argument is ignored and no visibility is checked, so onAdShow fires even
        // if the views never reach the screen; the real SDK watches the container for exposure.
        Set<View> views = new LinkedHashSet<>();
        if (clickViews != null) {
            views.addAll(clickViews);
        }
        if (creativeViews != null) {
            views.addAll(creativeViews);
        }
        for (View v : views) {
            boolean click = clickViews != null && clickViews.contains(v);
            boolean creative = creativeViews != null && creativeViews.contains(v);
            v.setOnClickListener(x -> {
                if (l != null && click) {
                    l.onAdClicked(x, this);
                }
                if (l != null && creative) {
                    l.onAdCreativeClick(x, this);
                }
                StandIn.download(downloadListener, ad);
            });
        }
        if (l != null) {
            StandIn.post(() -> l.onAdShow(this));
        }
    }
}
