/*
 * Shows a launch-screen ad in a caller's container, trying a native ad first and falling back to a
 * standard splash ad. The constructor checks the activity and container, reads the reporting flag,
 * resolves the native position ID and starts a native load, whose outcome NativeLoadListener and
 * NativeLoadedTask handle; without a native ID it calls showSplashAd directly. showSplashAd clears
 * the container, resolves the splash ID and fetches the splash ad, whose events SplashListener
 * forwards to the caller's listener and to the reporter. Both position IDs are looked up lazily
 * and cached. The inherited activity, container, skip view, listener, target, stretch and
 * reporting fields are shared with the native classes.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.ActivityUtil;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public final class SplashAdLoader2 extends ASplash {
    private SplashAD splashAd;
    private NativeAD nativeAd;
    /**
     * The native ad chosen by NativeLoadedTask; it stays null until an entry qualifies, and a null
     * here after a load leads to the splash fallback.
     */
    NativeADDataRef nativeAdData = null;
    /**
     * Passed unchanged to the SplashAD constructor as its last argument.
     */
    private int fetchDelay = 0;
    /**
     * An empty value means not yet resolved, so the getter queries ADShow again on each call until
     * it gets a non-empty ID.
     */
    private String splashPosId = "";
    private String nativePosId = "";


    private SplashAdLoader2() {


    }

    /**
     * 创建开屏广告：先尝试加载原生自渲染广告，失败时改用开屏广告
     *
     * @param activity       用来展示广告的Activity
     * @param adContainer    广告容器，不能为null
     * @param skipContainer  跳过按钮视图，广告展示后设为可见
     * @param fetchDelay     传给开屏广告的超时参数
     * @param isStretch      原生广告图片是否拉伸填充整个广告区域
     * @param target         用于查询应用ID与广告位ID的目标
     * @param adListener     开屏广告事件的监听器
     */
    public SplashAdLoader2(Activity activity, ViewGroup adContainer, View skipContainer,
                           int fetchDelay, boolean isStretch, String target, ADSplashListener adListener) {
        // The fields are assigned before checkPreconditions because it reads the activity,
        // container and listener; a failed check calls the listener's onError and then throws out
        // of the constructor.
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.fetchDelay = fetchDelay;
        this.target = target;
        this.listener = adListener;
        this.isStretch = isStretch;
        checkPreconditions();

        // The reporting flag is set before any request, because every report call below depends on
        // it.
        isReport = ADShow.isReport(this.activity);
        String nativePosId = getNativePosId(activity);
        if (nativePosId != null && nativePosId.length() > 0) {
            checkPreconditions();
            nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), nativePosId, new NativeLoadListener(this));
            if (this.nativeAd != null) {
                if (isReport)
                    AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));
                this.nativeAd.loadAD(3);
            } else {
                showSplashAd();
            }
        } else {
            // A null or empty native ID skips the native attempt and requests the splash ad
            // straight away.
            showSplashAd();
        }
    }


    /**
     * Resolves the splash ID through ADShow once and caches it. An empty result is logged as an
     * error and returned as is, so showSplashAd checks it before making a request.
     */
    private String loadSplashPosId(Context context) {
        if (TextUtils.isEmpty(splashPosId)) {
            splashPosId = ADShow.getInstance().getPOSID(context, 2, target, 1);
            if (TextUtils.isEmpty(splashPosId)) {
                Logger.error("ad", "开屏ID空", new Exception("1->2-> null"));
            }
        }
        return splashPosId;
    }

    /**
     * Repeats the constructor's native path using the current fields: it refreshes the reporting
     * flag, resolves the native ID, then loads a native ad or falls back to the splash ad.
     */
    private void loadNativeAd() {
        isReport = ADShow.isReport(activity);
        String nativePosId = getNativePosId(activity);
        if (nativePosId != null && nativePosId.length() > 0) {
            checkPreconditions();
            nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), nativePosId, new NativeLoadListener(this));
            if (this.nativeAd == null) {
                showSplashAd();
            } else {
                if (isReport)
                    AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));
                this.nativeAd.loadAD(3);
            }
        } else {
            showSplashAd();
        }
    }

    /**
     * Starts a native load for the given ID; the request report still passes the cached ID from
     * getNativePosId.
     */
    private void loadNativeAdWithId(String posId) {
        checkPreconditions();
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 9, target, 1), posId, new NativeLoadListener(this));
        if (this.nativeAd == null) {
            showSplashAd();
        } else {
            if (isReport)
                AdReporter.reportRequest(activity, 1, 9, getNativePosId(activity));
            this.nativeAd.loadAD(3);
        }
    }

    /**
     * Package-private so the listener, the task and the click handler all report with the same
     * cached ID. An empty lookup is only logged, not raised as an error, and the empty value is
     * returned.
     */
    final String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 9, target, 1);
            if (TextUtils.isEmpty(nativePosId)) {
                Logger.log("ad", "开屏原生ID空 1->9-> null");
            }
        }
        return nativePosId;
    }

    /**
     * The fallback entry point, called by the constructor and by every native failure path.
     * runOnUiThread runs the clearing at once on the UI thread but only posts it from any other
     * thread, so there it can run after the request below.
     */
    final void showSplashAd() {
        if (this.adContainer != null && this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    adContainer.removeAllViews();
                }
            });
        }
        String posId = loadSplashPosId(this.activity);
        // An empty splash ID ends here and no request is made; the listener, if any, is told.
        if (ActivityUtil.isEmpty(posId)) {
            if (listener != null) listener.onError(new ADError(-1, "开屏ID空"));
            return;
        }
        // The skip view and fetchDelay go to the SDK, which shows the ad in the container;
        // SplashListener receives its events.
        splashAd = new SplashAD(activity, skipContainer, ADShow.getInstance().getAppId(activity, 2, target, 1), posId, new SplashListener(), fetchDelay);
        splashAd.fetchAndShowIn(adContainer);
    }

    /**
     * Checks first that the activity is running and then that the container is non-null. On the
     * first failure it calls the listener's onError, logs the exception and rethrows it through
     * sneakyThrow, so callers need no throws clause.
     */
    private void checkPreconditions() {
        try {
            if (!ActivityUtil.isRunning(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                Logger.error("ad", "adsplash.precondition", e);
                throw e;
            } else if (this.adContainer == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                Logger.error("ad", "adsplash.precondition", e);
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original Throwable is thrown unchanged;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Forwards splash SDK events. Dismiss, success, click and tick reach the listener only when
     * splashAd is set, and every report passes the cached splash ID.
     */
    final class SplashListener implements SplashADListener {

        @Override
        public final void onADDismissed() {
            if (SplashAdLoader2.this.listener != null && SplashAdLoader2.this.splashAd != null) {
                SplashAdLoader2.this.listener.onDismissed();
            }
        }

        @Override
        public final void onADPresent() {
            // The order is: report the show, notify success, then reveal the skip view.
            if (SplashAdLoader2.this.isReport) {
                AdReporter.reportShow(SplashAdLoader2.this.activity, 1, 2, loadSplashPosId(SplashAdLoader2.this.activity));
            }
            if (SplashAdLoader2.this.listener != null && SplashAdLoader2.this.splashAd != null) {
                SplashAdLoader2.this.listener.onSuccess();
            }
            if (SplashAdLoader2.this.skipContainer != null) {
                // The skip view appears only after the ad is on screen.
                SplashAdLoader2.this.skipContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onADClicked() {
            if (SplashAdLoader2.this.listener != null && SplashAdLoader2.this.splashAd != null) {
                SplashAdLoader2.this.listener.onClicked();
            }
            if (SplashAdLoader2.this.isReport) {
                AdReporter.reportClick(SplashAdLoader2.this.activity, 1, 2, loadSplashPosId(SplashAdLoader2.this.activity));
            }
        }

        @Override
        public final void onADTick(long millisUntilFinished) {
            if (SplashAdLoader2.this.listener != null && SplashAdLoader2.this.splashAd != null) {
                SplashAdLoader2.this.listener.onTick(millisUntilFinished);
            }
        }

        @Override
        public final void onNoAD(AdError error) {
            // No splash ad is available at this point: the error is logged, reported, and passed
            // to the listener as an ADError with the SDK's code and message, and nothing further
            // is tried.
            Logger.error("ad", "adsplash.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (SplashAdLoader2.this.isReport) {
                AdReporter.reportError(SplashAdLoader2.this.activity, 1, 2, loadSplashPosId(SplashAdLoader2.this.activity), error.getErrorMsg());
            }
            if (SplashAdLoader2.this.listener != null) {
                SplashAdLoader2.this.listener.onError(new ADError(error.getErrorCode(),
                        error.getErrorMsg()));
            }
        }

        @Override
        public final void onADExposure() {
            // Exposure is only reported; the listener is not told.
            if (SplashAdLoader2.this.isReport) {
                AdReporter.reportExposure(SplashAdLoader2.this.activity, 1, 2, loadSplashPosId(SplashAdLoader2.this.activity));
            }
        }
    }

    /**
     * Click handler for the native view. It passes the clicked view to the chosen ad's onClicked,
     * then notifies the listener, then reports the click with the native ID.
     */
    final class NativeClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        NativeClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        @Override
        public final void onClick(View view) {
            if (this.adData != null) {
                this.adData.onClicked(view);
            }
            if (SplashAdLoader2.this.listener != null) {
                SplashAdLoader2.this.listener.onClicked();
            }
            if (SplashAdLoader2.this.isReport) {
                AdReporter.reportClick(SplashAdLoader2.this.activity, 1, 9, getNativePosId(SplashAdLoader2.this.activity));
            }
        }
    }
}
