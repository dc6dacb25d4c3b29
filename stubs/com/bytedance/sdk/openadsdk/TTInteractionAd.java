// Stand-in for the platform-2 ad network SDK (not available here): an interstitial ad shown as a
// plain dialog with a close control.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTInteractionAd {
    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }

    private final FillTable.Ad ad;
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    TTInteractionAd(FillTable.Ad ad) {
        this.ad = ad;
    }

    /** Shows the dialog and posts onAdShow; a click on the ad answers onAdClicked, closing it onAdDismiss. */
    public void showInteractionAd(Activity activity) {
        // The interstitial here is a plain Dialog built from the ad's text and first image, with a
        // text close mark, not the network's rendered creative.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(activity);
        View adView = StandIn.adView(activity, ad);
        adView.setOnClickListener(x -> {
            if (listener != null) {
                listener.onAdClicked();
            }
            StandIn.download(downloadListener, ad);
        });
        root.addView(adView);
        TextView close = new TextView(activity);
        close.setText("\u2573");
        close.setOnClickListener(x -> dialog.dismiss());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onAdDismiss();
            }
        });
        dialog.show();
        StandIn.post(() -> {
            if (listener != null) {
                listener.onAdShow();
            }
        });
    }

    public void setAdInteractionListener(AdInteractionListener l) {
        listener = l;
    }

    public int getInteractionType() {
        return ad.interactionType;
    }

    public void setDownloadListener(TTAppDownloadListener l) {
        downloadListener = l;
    }
}
