// Stand-in for the platform-2 ad network SDK (not available here): a banner ad that shows the
// served ads in a plain view and can slide through them.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public final class TTBannerAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    private final Context context;
    private final List<FillTable.Ad> ads;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable slide = this::slide;
    private FrameLayout view;
    private int index, interval;
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    TTBannerAd(Context context, List<FillTable.Ad> ads) {
        this.context = context;
        this.ads = ads;
    }

    /** The banner view; a click answers onAdClicked(view, type). onAdShow is posted for each ad shown. */
    public View getBannerView() {
        if (view == null) {
            view = new FrameLayout(context);
            view.setOnClickListener(x -> {
                FillTable.Ad ad = ads.get(index);
                if (listener != null) {
                    listener.onAdClicked(view, ad.interactionType);
                }
                StandIn.download(downloadListener, ad);
            });
            show(index);
        }
        return view;
    }

    private void show(int i) {
        index = i;
        FillTable.Ad ad = ads.get(i);
        view.removeAllViews();
        view.addView(StandIn.adView(context, ad),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StandIn.post(() -> {
            if (listener != null) {
                listener.onAdShow(view, ad.interactionType);
            }
        });
    }

    /** When ms > 0 the banner moves to the next served ad every ms; 0 stops. */
    public void setSlideIntervalTime(int ms) {
        interval = ms;
        handler.removeCallbacks(slide);
        if (ms > 0) {
            handler.postDelayed(slide, ms);
        }
    }

    private void slide() {
        if (interval <= 0) {
            return;
        }
        int next = (index + 1) % ads.size();
        if (view != null) {
            show(next);
        } else {
            index = next;
        }
        handler.postDelayed(slide, interval);
    }

    public void setDownloadListener(TTAppDownloadListener l) {
        downloadListener = l;
    }

    public void setBannerInteractionListener(AdInteractionListener l) {
        listener = l;
    }
}
