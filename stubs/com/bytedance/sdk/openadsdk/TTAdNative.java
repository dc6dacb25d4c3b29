// Stand-in for the platform-2 ad network SDK (not available here): ad loading. Every load is
// answered from FillTable through its listener, posted to the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class TTAdNative {
    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadNativeAd(AdSlot slot, NativeAdListener l) {
        load(slot, l::onError, ads -> {
            List<TTNativeAd> out = new ArrayList<>();
            for (FillTable.Ad a : ads) {
                out.add(new TTNativeAd(a));
            }
            l.onNativeAdLoad(out);
        });
    }

    /**
     * All three express loads take this one path, so banner, interstitial and feed express
     * requests all come back as the same plain-view TTNativeExpressAd, where the real SDK renders
     * a different template for each.
     */
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    public void loadBannerAd(AdSlot slot, BannerAdListener l) {
        load(slot, l::onError, ads -> l.onBannerAdLoad(new TTBannerAd(context, ads)));
    }

    public void loadInteractionAd(AdSlot slot, InteractionAdListener l) {
        load(slot, l::onError, ads -> l.onInteractionAdLoad(new TTInteractionAd(ads.get(0))));
    }

    /** Answers onTimeout() after timeout ms when the table's delay for the code id is that long or longer. */
    public void loadSplashAd(AdSlot slot, SplashAdListener l, int timeout) {
        FillTable.Result r = FillTable.serve(slot.getCodeId(), slot.getAdCount());
        // The timeout depends only on the fill table's delay for the code id. For example, a delay
        // of 3000 with a timeout of 2000 answers onTimeout at 2000 ms and never loads. The real
        // SDK times out on the actual fetch.
        if (timeout > 0 && r.delayMs() >= timeout) {
            StandIn.postDelayed(l::onTimeout, timeout);
        } else {
            answer(r, l::onError, ads -> l.onSplashAdLoad(new TTSplashAd(context, ads.get(0))));
        }
    }

    private void loadExpress(AdSlot slot, NativeExpressAdListener l) {
        load(slot, l::onError, ads -> {
            List<TTNativeExpressAd> out = new ArrayList<>();
            for (FillTable.Ad a : ads) {
                out.add(new TTNativeExpressAd(context, a, slot.expressWidth, slot.expressHeight));
            }
            l.onNativeExpressAdLoad(out);
        });
    }

    private interface ErrorCallback {
        void onError(int code, String message);
    }

    private static void load(AdSlot slot, ErrorCallback err, Consumer<List<FillTable.Ad>> ok) {
        answer(FillTable.serve(slot.getCodeId(), slot.getAdCount()), err, ok);
    }

    private static void answer(FillTable.Result r, ErrorCallback err, Consumer<List<FillTable.Ad>> ok) {
        StandIn.postDelayed(() -> {
            if (r.ads() == null) {
                err.onError(r.code(), r.msg());
            } else {
                ok.accept(r.ads());
            }
        }, r.delayMs());
    }
}
