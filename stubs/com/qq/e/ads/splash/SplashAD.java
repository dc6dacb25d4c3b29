// Stand-in for the platform-1 ad network SDK (not available here): a splash ad served from the fill table. It shows for
// SHOW_MS: ticks 5000, 4000, ... 1000 ms left, one a second from presenting, then dismisses. It answers
// at once, so the fetchDelay timeout never runs out.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.FillTable;

public class SplashAD {
    private static final long SHOW_MS = 5000;

    private final Activity activity;
    private final View skipView;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = FillTable.main();
    private boolean dismissed;

    public SplashAD(Activity activity, View skipContainer, String appId, String posId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.skipView = skipContainer;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        FillTable.load(posId, 1, (ads, error) -> {
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            View view = FillTable.view(activity, ads.get(0));
            view.setOnClickListener(v -> listener.onADClicked());
            container.addView(view, new ViewGroup.LayoutParams(-1, -1));
            if (skipView != null) {
                skipView.setOnClickListener(v -> dismiss());
            }
            listener.onADPresent();
            listener.onADExposure();
            tick(SHOW_MS);
        });
    }

    private void tick(long left) {
        if (dismissed) {
            return;
        }
        if (left <= 0) {
            dismiss();
            return;
        }
        listener.onADTick(left);
        handler.postDelayed(() -> tick(left - 1000), 1000);
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        handler.removeCallbacksAndMessages(null);
        listener.onADDismissed();
    }
}
