// Stand-in for the platform-2 ad network SDK (not available here): shared helpers of the stand-in
// (posting to the main looper, the plain view of an ad, the simulated app download).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.util.ImageLoader;

final class StandIn {
    private StandIn() {
    }

    static void post(Runnable r) {
        postDelayed(r, 0);
    }

    static void postDelayed(Runnable r, long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(r, Math.max(0, ms));
    }

    /** A vertical layout: the first image (or the icon), the title, the description. */
    static LinearLayout adView(Context c, FillTable.Ad ad) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        String url = ad.imageUrls != null && !ad.imageUrls.isEmpty() ? ad.imageUrls.get(0) : ad.iconUrl;
        if (url != null && !url.isEmpty()) {
            ImageView iv = new ImageView(c);
            l.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            ImageLoader.getInstance(c).load(url, iv);
        }
        TextView t = new TextView(c);
        t.setText(ad.title);
        l.addView(t);
        if (ad.description != null) {
            TextView d = new TextView(c);
            d.setText(ad.description);
            l.addView(d);
        }
        return l;
    }

    /** For a download-type ad: posts onDownloadActive, then onDownloadFinished. */
    static void download(TTAppDownloadListener l, FillTable.Ad ad) {
        if (l == null || ad.interactionType != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        String file = ad.title + ".apk";
        post(() -> l.onDownloadActive(100, 50, file, ad.title));
        post(() -> l.onDownloadFinished(100, file, ad.title));
    }
}
