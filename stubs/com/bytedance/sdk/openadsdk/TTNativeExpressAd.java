// Stand-in for the platform-2 ad network SDK (not available here): an express (template) ad that
// renders itself into a plain view.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    private final Context context;
    private final FillTable.Ad ad;
    private final float width, height;
    private ExpressAdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private View view;
    private boolean destroyed;
    int slideIntervalTime;

    TTNativeExpressAd(Context context, FillTable.Ad ad, float width, float height) {
        this.context = context;
        this.ad = ad;
        this.width = width;
        this.height = height;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener l) {
        listener = l;
    }

    /** Posts onRenderSuccess(view, w, h) then onAdShow, or onRenderFail(view, "render failed", -1) for a renderFail ad. */
    public void render() {
        // Rendering here only wraps the ad in a plain layout on the next looper turn, and width
        // and height are passed back as given rather than measured from a template.
        StandIn.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            View v = getView();
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            if (ad.renderFail) {
                listener.onRenderFail(v, "render failed", -1);
                return;
            }
            listener.onRenderSuccess(v, width, height);
            StandIn.post(() -> {
                if (!destroyed && listener != null) {
                    listener.onAdShow(v, ad.interactionType);
                }
            });
        });
    }

    private View getView() {
        if (view == null) {
            view = StandIn.adView(context, ad);
            view.setOnClickListener(x -> {
                if (listener != null) {
                    listener.onAdClicked(x, ad.interactionType);
                }
                StandIn.download(downloadListener, ad);
            });
        }
        return view;
    }

    public int getInteractionType() {
        return ad.interactionType;
    }

    public int getImageMode() {
        return ad.imageMode;
    }

    public void setSlideIntervalTime(int ms) {
        // The interval is only stored; nothing here rotates, unlike the real SDK, where a positive
        // interval slides a carousel banner.
        slideIntervalTime = ms;
    }

    public void setDownloadListener(TTAppDownloadListener l) {
        downloadListener = l;
    }

    /** Drops the listener; pending render answers are not delivered. */
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
