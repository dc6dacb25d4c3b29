/*
 * Shows a launch-screen ad in a caller-supplied container and reports the outcome to an
 * ADSplashListener. It first requests native self-rendered ads for the position id of kind 9. It
 * takes the first usable entry and draws it through AdNativeSplash. If there is no id, no ad, only
 * unusable entries, or a render error, it falls back to the SDK's full-screen SplashAD for the
 * kind 2 id. Shared fields such as adData and the cached ids let the SDK callbacks, the
 * main-thread tasks and the reporting calls read the same state across the whole flow.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

import java.util.ArrayList;
import java.util.List;

public final class SplashAdLoader extends ASplash {

    /**
     * Created only in showSplashFallback; the SplashAdCallback methods test it for null before
     * forwarding to the listener.
     */
    private SplashAD splashAd;
    /**
     * Replaced by each native load request; the listener given at creation receives that request's
     * results.
     */
    private NativeUnifiedAD nativeAd;

    /**
     * Set by the onADLoaded callbacks and read by renderNativeSplash, which runs only after this
     * has been set.
     */
    NativeUnifiedADData adData = null;
    /**
     * Passed unchanged to the SplashAD constructor as its fetch delay argument.
     */
    private int fetchDelay = 0;

    private SplashAdLoader() {
    }

    /**
     * Lazy cache for the splash position id; it stays empty until a lookup returns a non-empty
     * value.
     */
    private String splashPosId = "";
    private String nativePosId = "";

    /**
     * Validates state, then starts the native request at once. Results arrive later through
     * callbacks, which either render the native ad or fall back to SplashAD.
     */
    public SplashAdLoader(Activity activity, ViewGroup adContainer, View skipContainer, int fetchDelay, boolean isStretch, String target, ADSplashListener listener) {
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.fetchDelay = fetchDelay;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        // Throws, without declaring it, an Exception if the activity isn't running or the
        // container is null. The listener gets onError before the throw.
        checkPrecondition();
        // Cached here because every callback and reporting branch below checks isReport.
        isReport = ADShow.isReport(activity);
        // This local shadows the field; getNativePosId also stores the looked-up value into the
        // field for later calls.
        String nativePosId = getNativePosId(activity);
        if (nativePosId != null && nativePosId.length() > 0) {
            checkPrecondition();

            // The anonymous listener captures this instance. Its callbacks write adData and post
            // render or fallback work to the main thread.
            nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), nativePosId, new NativeADUnifiedListener() {
                // When the native request returns nothing, an error is reported if enabled and
                // SplashAD is tried instead.
                @Override
                public void onNoAD(com.qq.e.comm.util.AdError adError) {

                    com.calvoria.ij.util.Logger.log("ad", "没有原生自渲染，取splash");

                    if (isReport)
                        com.calvoria.ij.util.AdReporter.reportError(activity, 1, 9, getNativePosId(activity), adError.getErrorMsg());
                    // Posting to the main looper runs the fallback, which touches views, on the UI
                    // thread whatever thread delivered the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showSplashFallback();
                        }
                    });
                }

                @Override
                public void onADLoaded(List<NativeUnifiedADData> list) {
                    // An empty or null list goes to the last branch and falls back the same way as
                    // onNoAD.
                    if (list != null && list.size() != 0) {
                        // Picks the first entry whose pattern type is not 2; for example, with
                        // types [2, 1, 3] it takes index 1. If none qualifies, adData keeps its
                        // previous value, which is null on a first load.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getAdPatternType() != 2) {
                                adData = list.get(i);
                                break;
                            }
                        }
                        if (adData == null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showSplashFallback();
                                }
                            });
                        } else {

                            if (isReport)
                                com.calvoria.ij.util.AdReporter.reportLoaded(activity, 1, 9, getNativePosId(activity));

                            // Only this branch reports "loaded" for the native kind; the fallbacks
                            // don't.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    renderNativeSplash();
                                }
                            });
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showSplashFallback();
                            }
                        });
                    }
                }
            });


            // The variable was just assigned a new object, so the else branch is reached only if
            // that assignment yields null.
            if (nativeAd != null) {
                if (isReport)
                    com.calvoria.ij.util.AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));

                // Starts the asynchronous request; the request is reported first, so a request
                // event precedes any error or loaded event.
                nativeAd.loadData(3);
            } else
                showSplashFallback();
        } else
            showSplashFallback();
    }


    /**
     * Returns the cached id or looks it up with kind 2. An empty result is logged and not cached,
     * so the next call tries the lookup again.
     */
    private String getSplashPosId(Context context) {

        if (TextUtils.isEmpty(splashPosId)) {
            splashPosId = ADShow.getInstance().getPOSID(context, 2, target, 1);
            if (TextUtils.isEmpty(splashPosId)) {
                com.calvoria.ij.util.Logger.error("ad", "开屏ID空", new Exception("1->2-> null"));
            }
        }
        return splashPosId;
    }

    /**
     * Same flow as the constructor's native request.
     */
    private void loadNativeAd() {


        // Refreshes isReport from ADShow before the request, as the constructor does.
        isReport = ADShow.isReport(activity);
        String nativePosId = getNativePosId(activity);
        if (nativePosId != null && nativePosId.length() > 0) {
            checkPrecondition();

            nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), nativePosId, new NativeADUnifiedListener() {
                @Override
                public void onNoAD(com.qq.e.comm.util.AdError adError) {

                    com.calvoria.ij.util.Logger.log("ad", "没有原生自渲染，取splash");

                    if (isReport)
                        com.calvoria.ij.util.AdReporter.reportError(activity, 1, 9, getNativePosId(activity), adError.getErrorMsg());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showSplashFallback();
                        }
                    });
                }

                @Override
                public void onADLoaded(List<NativeUnifiedADData> list) {
                    if (list != null && list.size() != 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getAdPatternType() != 2) {
                                adData = list.get(i);
                                break;
                            }
                        }
                        if (adData == null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showSplashFallback();
                                }
                            });
                        } else {

                            if (isReport)
                                com.calvoria.ij.util.AdReporter.reportLoaded(activity, 1, 9, getNativePosId(activity));

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    renderNativeSplash();
                                }
                            });
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showSplashFallback();
                            }
                        });
                    }
                }
            });


            // The same guard as in the constructor, with the branches swapped.
            if (nativeAd == null) {
                showSplashFallback();
            } else {
                if (isReport)
                    com.calvoria.ij.util.AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));
                nativeAd.loadData(3);
            }
        } else
            showSplashFallback();
    }

    /**
     * Runs the native request with an explicit id, skipping the id lookup and emptiness check.
     * Reporting still uses the id from getNativePosId, not posId.
     */
    private void loadNativeAdById(String posId) {
        checkPrecondition();

        // The callback logic matches the constructor's listener: first non-pattern-2 entry, then
        // render, or fall back to SplashAD.
        nativeAd = new NativeUnifiedAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), posId, new NativeADUnifiedListener() {
            @Override
            public void onNoAD(com.qq.e.comm.util.AdError adError) {

                com.calvoria.ij.util.Logger.log("ad", "没有原生自渲染，取splash");
                if (isReport)
                    com.calvoria.ij.util.AdReporter.reportError(activity, 1, 9, getNativePosId(activity), adError.getErrorMsg());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSplashFallback();
                    }
                });
            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                if (list != null && list.size() != 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getAdPatternType() != 2) {
                            adData = list.get(i);
                            break;
                        }
                    }
                    if (adData == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showSplashFallback();
                            }
                        });
                    } else {

                        if (isReport)
                            com.calvoria.ij.util.AdReporter.reportLoaded(activity, 1, 9, getNativePosId(activity));

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                renderNativeSplash();
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showSplashFallback();
                        }
                    });
                }
            }
        });

        // isReport is not refreshed here; it keeps whatever value the last constructor or
        // loadNativeAd call set.
        if (nativeAd == null) {
            showSplashFallback();
        } else {
            if (isReport)
                com.calvoria.ij.util.AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));
            nativeAd.loadData(3);
        }
    }

    /**
     * Package-private lazy lookup with kind 9. As with the splash id, an empty result is logged
     * and looked up again on the next call.
     */
    String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                com.calvoria.ij.util.Logger.log("ad", "开屏原生ID空 1->9-> null");
            }
        }
        return nativePosId;
    }

    /**
     * Swaps the container over to an SDK SplashAD. It can be reached from any native failure path
     * and from the nativeListener error callback.
     */
    void showSplashFallback() {

        // runOnUiThread runs at once when already on the UI thread, as in the main-looper posts.
        // In that case old views are cleared before fetchAndShowIn adds new ones.
        if (adContainer != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }
        // Reporting in SplashAdCallback reads the same cached id.
        String posId = getSplashPosId(activity);
        // An empty id stops here; the listener, if any, is told.
        if (com.calvoria.ij.util.ActivityUtil.isEmpty(posId)) {
            if (listener != null) listener.onError(new ADError(-1, "开屏ID空"));
            return;
        }
        // From here on, results come through SplashAdCallback rather than the native listener.
        splashAd = new SplashAD(activity, skipContainer, ADShow.getInstance().getAppId(activity, 2, target, 1), posId, new SplashAdCallback(), fetchDelay);
        // Loads and shows in one call; the SDK delivers onNoAD or onADPresent to SplashAdCallback
        // afterwards.
        splashAd.fetchAndShowIn(adContainer);
    }

    /**
     * Runs on the main thread after adData is set. adContainer is non-null here because every load
     * path ran checkPrecondition first.
     */
    private void renderNativeSplash() {

        if (adContainer != null)
            adContainer.removeAllViews();

        // The SDK's NativeAdContainer wraps the custom view so bindAdToView can attach to it.
        NativeAdContainer container = new NativeAdContainer(activity);
        AdNativeSplash nativeSplashView = new AdNativeSplash(activity);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adContainer.addView(container, lp);

        // The image scale, skip view and listener are set on the view before any image is set.
        nativeSplashView.setImageScaleType(isStretch);
        nativeSplashView.setSkipView(skipContainer);
        nativeSplashView.setListener(listener);
        // Prefers the single image URL and falls back to the first entry of the image list. If
        // both are missing, no image is set.
        if (!com.calvoria.ij.util.ActivityUtil.isEmpty(adData.getImgUrl()))
            nativeSplashView.setImage(adData.getImgUrl());
        else if (adData.getImgList() != null && adData.getImgList().size() > 0)
            nativeSplashView.setImage(adData.getImgList().get(0));

        // Only the splash view itself is registered as clickable, so clicks go through
        // nativeListener.onADClicked.
        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(nativeSplashView);

        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(nativeSplashView, lp2);
        // Binding comes after the view is in the container, so the SDK binds to views already
        // placed in the hierarchy.
        adData.bindAdToView(activity, container, null, clickableViews);
        // The event listener is attached after binding; exposure, click and error events then flow
        // to nativeListener.
        adData.setNativeAdEventListener(nativeListener);

        // onSuccess fires as soon as binding is done, before the SDK reports exposure.
        if (listener != null && activity != null) {

            listener.onSuccess();
        }
    }


    /**
     * A field initializer, so it exists before the constructor body starts any request that could
     * reach renderNativeSplash.
     */
    NativeADEventListener nativeListener = new NativeADEventListener() {
        @Override
        public void onADExposed() {
            if (isReport)
                com.calvoria.ij.util.AdReporter.reportExposure(activity, 1, 9, getNativePosId(activity));
        }

        @Override
        public void onADClicked() {
            if (listener != null)
                listener.onClicked();
            if (isReport)
                com.calvoria.ij.util.AdReporter.reportClick(activity, 1, 9, getNativePosId(activity));

        }

        // A render-time error for the native ad falls back to SplashAD, which replaces the native
        // view because showSplashFallback clears the container.
        @Override
        public void onADError(com.qq.e.comm.util.AdError adError) {

            com.calvoria.ij.util.Logger.log("ad", "没有原生自渲染，取splash");
            if (isReport)
                com.calvoria.ij.util.AdReporter.reportError(activity, 1, 9, getNativePosId(activity), adError.getErrorMsg());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from the fallback is printed and swallowed, so it doesn't
                    // escape the posted main-thread task.
                    try {
                        showSplashFallback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged() {

        }
    };


    /**
     * Checks that the activity is running and the container is non-null, in that order. Each
     * failure calls onError, logs, and throws the checked Exception unchecked, which aborts the
     * caller.
     */
    private void checkPrecondition() {
        if (!com.calvoria.ij.util.ActivityUtil.isRunning(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            com.calvoria.ij.util.Logger.error("ad", "adsplash.precondition", e);
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(e);
        }

        if (adContainer == null) {
            if (listener != null)
                listener.onError(new ADError(-1, "广告容器不能为null"));
            Exception e = new Exception("广告容器不能为null");
            com.calvoria.ij.util.Logger.error("ad", "adsplash.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Inner class so it can read listener, splashAd, activity and isReport from the enclosing
     * loader.
     */
    final class SplashAdCallback implements SplashADListener {

        @Override
        public void onADClicked() {
            // Forwarding requires a non-null splashAd, which showSplashFallback assigns before
            // fetching.
            if (listener != null && splashAd != null)
                listener.onClicked();

            if (isReport)
                com.calvoria.ij.util.AdReporter.reportClick(activity, 1, 2, getSplashPosId(activity));
        }

        @Override
        public void onADDismissed() {
            if (listener != null && splashAd != null)
                listener.onDismissed();
        }

        @Override
        public void onADExposure() {
            if (isReport)
                com.calvoria.ij.util.AdReporter.reportExposure(activity, 1, 2, getSplashPosId(activity));
        }

        /**
         * For the splash kind, "loaded" is reported on presentation, not on fetch. The skip view
         * is shown only now, once the ad is on screen.
         */
        @Override
        public void onADPresent() {

            if (isReport)
                com.calvoria.ij.util.AdReporter.reportLoaded(activity, 1, 2, getSplashPosId(activity));
            if (listener != null && splashAd != null)
                listener.onSuccess();

            if (skipContainer != null)
                skipContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onADTick(long millisUntilFinished) {
            if (listener != null && splashAd != null)
                listener.onTick(millisUntilFinished);
        }

        /**
         * Nothing follows SplashAD, so this is the end of the chain. The SDK error code and
         * message are passed to the listener as an ADError.
         */
        @Override
        public void onNoAD(com.qq.e.comm.util.AdError adError) {
            com.calvoria.ij.util.Logger.error("ad", "adsplash.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport)
                com.calvoria.ij.util.AdReporter.reportError(activity, 1, 2, getSplashPosId(activity), adError.getErrorMsg());
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }
    }
}
