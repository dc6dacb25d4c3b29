// Stand-in for the platform-2 ad network SDK (not available here): a splash ad in a plain full
// view with a skip control and a countdown.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TTSplashAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    /** Seconds the splash counts down once attached before onAdTimeOver. */
    static final int COUNTDOWN_SECONDS = 5;

    private final Context context;
    private final FillTable.Ad ad;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private FrameLayout view;
    private TextView skip;
    private int left = COUNTDOWN_SECONDS;
    private long nextTick;
    private boolean shown, done;

    TTSplashAd(Context context, FillTable.Ad ad) {
        this.context = context;
        this.ad = ad;
    }

    /**
     * Once attached to a window: posts onAdShow and counts down 5 s (one tick a second) to
     * onAdTimeOver; the skip control answers onAdSkip, a click elsewhere onAdClicked(view, type)
     * and, for a download-type ad, the download callbacks.
     */
    public View getSplashView() {
        if (view != null) {
            return view;
        }
        // The splash is a plain layout of the ad's text and first image, with a text skip label
        // that counts down; the real SDK draws the network's own creative and skip control.
        view = new FrameLayout(context);
        view.addView(StandIn.adView(context, ad), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnClickListener(x -> {
            if (listener != null) {
                listener.onAdClicked(view, ad.interactionType);
            }
            StandIn.download(downloadListener, ad);
        });
        skip = new TextView(context);
        skip.setText("Skip " + left);
        skip.setOnClickListener(x -> finish(true));
        view.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (done) {
                    return;
                }
                if (!shown) {
                    shown = true;
                    StandIn.post(() -> {
                        if (listener != null) {
                            listener.onAdShow(view, ad.interactionType);
                        }
                    });
                }
                handler.removeCallbacks(tick);
                nextTick = SystemClock.uptimeMillis() + 1000;
                handler.postAtTime(tick, nextTick);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(tick);
            }
        });
        return view;
    }

    private void tick() {
        if (--left <= 0) {
            finish(false);
        } else {
            skip.setText("Skip " + left);
            nextTick += 1000;
            handler.postAtTime(tick, nextTick);
        }
    }

    private void finish(boolean skipped) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacks(tick);
        if (listener != null) {
            if (skipped) {
                listener.onAdSkip();
            } else {
                listener.onAdTimeOver();
            }
        }
    }

    public void setSplashInteractionListener(AdInteractionListener l) {
        listener = l;
    }

    public void setDownloadListener(TTAppDownloadListener l) {
        downloadListener = l;
    }

    public int getInteractionType() {
        return ad.interactionType;
    }
}
