// Stand-in for the platform-1 ad network SDK (not available here): a banner showing the first ad filled for its position id;
// with setRefresh(n > 0) it loads again every n seconds.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.FillTable;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Handler handler = FillTable.main();
    private int refreshSeconds;
    private boolean destroyed;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadAD();
            handler.postDelayed(this, refreshSeconds * 1000L);
        }
    };

    /**
     * appId is ignored here; the SDK uses it to identify the app.
     */
    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (destroyed) {
            return;
        }
        FillTable.load(posId, 1, (ads, error) -> {
            if (destroyed) {
                return;
            }
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            View view = FillTable.view(getContext(), ads.get(0));
            view.setOnClickListener(v -> listener.onADClicked());
            removeAllViews();
            addView(view, -1, -1);
            listener.onADReceive();
            listener.onADExposure();
        });
    }

    /** Reloads every seconds s from now when s > 0; 0 stops. */
    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
        handler.removeCallbacks(refresh);
        if (seconds > 0 && !destroyed) {
            handler.postDelayed(refresh, seconds * 1000L);
        }
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(refresh);
        removeAllViews();
    }
}
