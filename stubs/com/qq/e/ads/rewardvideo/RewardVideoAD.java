// Stand-in for the platform-1 ad network SDK (not available here): a reward video served from the fill table and shown as a
// plain full-screen dialog that "plays" for the ad's videoDurationMs.
package com.qq.e.ads.rewardvideo;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.qq.e.comm.FillTable;
import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler handler = FillTable.main();
    private FillTable.Ad ad;
    private long expireTimestamp;
    private boolean shown;
    private Dialog dialog;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /** Answers onADLoad then onVideoCached, or onError. */
    public void loadAD() {
        FillTable.load(posId, 1, (ads, error) -> {
            if (error != null) {
                listener.onError(error);
                return;
            }
            ad = ads.get(0);
            shown = false;
            expireTimestamp = SystemClock.elapsedRealtime() + ad.expireMs;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    /** Show, exposure, then after the video: complete, reward, dialog dismissed, close. */
    public void showAD() {
        final String why = ad == null ? "not loaded" : shown ? "already shown"
                : SystemClock.elapsedRealtime() >= expireTimestamp ? "expired" : null;
        if (why != null) {
            handler.post(() -> listener.onError(new AdError(4014, why)));
            return;
        }
        shown = true;
        handler.post(() -> {
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setCancelable(false);
            View view = FillTable.view(context, ad);
            view.setOnClickListener(v -> listener.onADClick());
            dialog.setContentView(view);
            dialog.show();
            listener.onADShow();
            listener.onADExpose();
            handler.postDelayed(() -> {
                listener.onVideoComplete();
                listener.onReward();
                dialog.dismiss();
                listener.onADClose();
            }, ad.videoDurationMs);
        });
    }

    public boolean hasShown() {
        return shown;
    }

    /** SystemClock.elapsedRealtime() at load plus the ad's expireMs; 0 before a load. */
    public long getExpireTimestamp() {
        return expireTimestamp;
    }
}
