/*
 * Runs on the main thread after a native load and either renders the first usable native ad into
 * the loader's container or falls back to the splash ad. It reads and writes the loader's state
 * through the listener's loader field. It stores the chosen ad in nativeAdData, builds an
 * AdNativeSplash view from the loader's stretch flag, skip view and listener, and wires clicks to
 * a NativeClickListener. It then signals exposure and notifies success. Show and exposure reports
 * are sent only when the loader's reporting flag is set.
 */
package com.calvoria.ij.banner;

import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

final class NativeLoadedTask implements Runnable {
    final NativeLoadListener owner;
    /**
     * Raw SDK result, which may be null or empty; both cases are treated as no ad.
     */
    final List<NativeADDataRef> ads;

    NativeLoadedTask(NativeLoadListener loadListener, List<NativeADDataRef> nativeADDataRefs) {
        owner = loadListener;
        ads = nativeADDataRefs;
    }

    @Override
    public final void run() {
        // Null or empty list means there is nothing to render, so go straight to the splash
        // fallback; exceptions are printed and swallowed.
        if (this.ads == null || this.ads.size() == 0) {
            try {
                owner.loader.showSplashAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Scans in order and keeps the first entry whose pattern type is not 2; for example,
            // types [2, 1, 3] select index 1 and stop there.
            for (int i = 0; i < this.ads.size(); i++) {
                if (this.ads.get(i).getAdPatternType() != 2) {
                    owner.loader.nativeAdData = this.ads.get(i);
                    break;
                }
            }
            // The field starts null, so if every entry had type 2 it is still null here and the
            // splash ad is used instead.
            if (owner.loader.nativeAdData == null) {
                try {
                    owner.loader.showSplashAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The show report is sent before the view is built; the exposure report follows
                // only after onExposured at the end.
                if (owner.loader.isReport)
                    AdReporter.reportShow(owner.loader.activity, 1, 9, owner.loader.getNativePosId(owner.loader.activity));
                if (owner.loader.adContainer != null) {
                    // Clears whatever is already in the container so the native view becomes its
                    // only child.
                    owner.loader.adContainer.removeAllViews();
                }
                AdNativeSplash adNativeSplash = new AdNativeSplash(owner.loader.activity);
                // The native view fills the container in both directions.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                owner.loader.adContainer.addView(adNativeSplash, layoutParams);
                adNativeSplash.setImageScaleType(owner.loader.isStretch);
                adNativeSplash.setSkipView(owner.loader.skipContainer);
                adNativeSplash.setListener(owner.loader.listener);
                adNativeSplash.setImage(owner.loader.nativeAdData.getImgUrl());
                adNativeSplash.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                // The click listener is an inner instance of the loader, so a click reaches the
                // SDK, the loader's listener and the click report.
                adNativeSplash.setOnClick(owner.loader.new NativeClickListener(owner.loader.nativeAdData));
                if (owner.loader.skipContainer != null) {
                    owner.loader.skipContainer.setVisibility(View.VISIBLE);
                }
                // Exposure is signalled on the container only after the view and the skip view are
                // in place.
                owner.loader.nativeAdData.onExposured(owner.loader.adContainer);
                // Success is sent only when both a listener and an activity are present.
                if (owner.loader.listener != null && owner.loader.activity != null) {
                    owner.loader.listener.onSuccess();
                }
                if (owner.loader.isReport)
                    AdReporter.reportExposure(owner.loader.activity, 1, 9, owner.loader.getNativePosId(owner.loader.activity));
            }
        }
    }
}
