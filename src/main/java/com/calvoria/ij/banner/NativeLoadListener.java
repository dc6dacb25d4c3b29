/*
 * Receives the native ad load callbacks for a SplashAdLoader2 and moves every outcome onto the
 * main thread through a Handler bound to the main Looper. An error or a no-fill is logged,
 * reported as an error when the loader's reporting flag is set, and then falls back to the
 * loader's splash ad. A successful load hands the list to NativeLoadedTask, and status changes are
 * ignored.
 */
package com.calvoria.ij.banner;

import android.os.Handler;
import android.os.Looper;

import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.AdReporter;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

final class NativeLoadListener implements NativeAD.NativeAdListener {
    /**
     * The loader whose fields and fallback every callback uses; NativeLoadedTask reaches it
     * through this field.
     */
    final SplashAdLoader2 loader;

    NativeLoadListener(SplashAdLoader2 loader) {
        this.loader = loader;
    }

    @Override
    public final void onADError(NativeADDataRef adData, AdError error) {
        Logger.log("ad", "没有原生自渲染，取splash");
        if (loader.isReport)
            AdReporter.reportError(loader.activity, 1, 9, loader.getNativePosId(loader.activity), error.getErrorMsg());
        // Posting to the main looper runs showSplashAd on the UI thread, whatever thread the SDK
        // calls back on; any exception is printed and dropped so the callback itself never fails.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    loader.showSplashAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public final void onADLoaded(List<NativeADDataRef> adDataRefs) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The list is passed as given, because NativeLoadedTask handles null and empty lists
        // itself.
        handler.post(new NativeLoadedTask(this, adDataRefs));
    }

    @Override
    public final void onADStatusChanged(NativeADDataRef adData) {

    }

    @Override
    public final void onNoAD(AdError error) {
        // Same path as onADError: a no-fill also falls back to the splash ad.
        Logger.log("ad", "没有原生自渲染，取splash");
        if (loader.isReport)
            AdReporter.reportError(loader.activity, 1, 9, loader.getNativePosId(loader.activity), error.getErrorMsg());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    loader.showSplashAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
