/*
 * Shows a banner ad in an Activity, preferring a self-rendered native ad and falling back to the
 * SDK's UnifiedBannerView. Each constructor sets up a container and a default height, then
 * loadNative picks a path: a non-empty native position id goes to loadNativeAd, otherwise
 * loadBanner posts loadAd onto the container. The nativeLoading flag records which path is active
 * and steers loadAd, setVisible and the reported type (10 for native, 0 for the unified banner).
 * Native ads refresh through foregroundChecker and handler, which reload only while the app's
 * process is foreground or visible; the unified view refreshes itself through setRefresh.
 * firstAttempt marks the first load after loadAd; while it is set, native failures fall back to
 * the unified banner and a unified no-ad result is passed to the listener.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.ImageLoader;
import com.calvoria.ij.util.Logger;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as activity, bannerView, bannerContainer, refresh, autoShow and listener are
 * inherited from ABanner. bannerView holds either a UnifiedBannerView or an AdNativeBanner, and
 * most methods branch on which one it is.
 */
public final class AdBanner extends ABanner {
    /**
     * Both position ids are filled lazily by their getters and cached once non-empty, so an empty
     * lookup is repeated on the next call.
     */
    private String bannerPosId = "";
    private String nativePosId = "";
    private NativeAD nativeAd;
    /**
     * The ad shown on the native path. It is reset to null at the start of each non-empty load
     * result and captured by the click and close listeners.
     */
    private NativeADDataRef nativeAdData = null;
    /**
     * Number of ads requested per native load; each returned list is scanned for its first usable
     * entry.
     */
    private int adCount = 1;
    /**
     * True while the native path is active. loadNativeAd sets it and loadBanner clears it, and
     * loadAd reads it to choose between reloading native data and rebuilding a unified view.
     */
    private boolean nativeLoading = false;
    /**
     * Set by loadAd and cleared once an ad loads or a unified no-ad is reported, so it separates
     * the first load from later refreshes.
     */
    private boolean firstAttempt = true;
    // what: -1/0 = app not in foreground (or check failed), reschedule; 1 = foreground, reload native ad
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the looper of the thread that built this object, so
            // the background check in foregroundChecker returns its answer here and the reload
            // runs on that thread. When a UnifiedBannerView is shown, nothing is rescheduled,
            // because that view refreshes itself and the native loop stops.
            switch (msg.what) {
                case -1:
                case 0:
                    if (bannerView != null) {
                        if (bannerView instanceof UnifiedBannerView) {
                        } else {
                            try {
                                handler.removeCallbacks(foregroundChecker);
                                // A refresh of 0 ends the loop here.
                                if (refresh > 0) handler.postDelayed(foregroundChecker, refresh * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            handler.removeCallbacks(foregroundChecker);
                            if (refresh > 0) handler.postDelayed(foregroundChecker, refresh * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    // The activity is checked again because time has passed while the check ran on
                    // its own thread.
                    if (nativeAd != null && ActivityUtil.isRunning(activity)) {
                        nativeAd.loadAD(adCount);
                    }
                    break;
            }
        }
    };
    /**
     * Each run checks that the activity is still alive. For the native path only, it then asks
     * ActivityManager on a new thread whether this package's process is foreground or visible, and
     * the answer comes back as a message to handler. If the activity is finishing or destroyed, or
     * nativeAd is null, nothing is posted and the loop stops until something schedules it again.
     */
    private Runnable foregroundChecker = new Runnable() {
        @Override
        public void run() {
            boolean isStop = activity == null || activity.isFinishing();
            // isDestroyed needs API 17, so older devices rely on isFinishing alone.
            if (!isStop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                isStop = activity.isDestroyed();
            if (nativeAd != null) {
                if (!isStop) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                                // Only the entry whose process name equals the package name
                                // counts; if none matches, no message is sent and the loop stops.
                                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                                    if (appProcess.processName.equals(activity.getPackageName())) {
                                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                                || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                            handler.sendEmptyMessage(1);
                                            Logger.log("ad", "loop banner FOREGROUND");
                                        } else {
                                            handler.sendEmptyMessage(0);
                                            Logger.log("ad", "loop banner BACKGROUND");
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure is treated like the background case, so the check is
                                // rescheduled rather than dropped.
                                handler.sendEmptyMessage(-1);
                                Logger.log("ad", "loop banner err:" + e);
                            }
                        }
                    }).start();
                }
            }
        }

    };

    private AdBanner() {
    }

    /**
     * Finds the container by id in the activity. Height example: a container whose layout height
     * is 120 px keeps 120, while MATCH_PARENT (-1) or WRAP_CONTENT (-2) is not positive and leaves
     * 50 dp converted to pixels.
     */
    public AdBanner(Activity activity, int containerId, boolean autoShow, String target, ADListener listener) throws Exception {
        // The field initializers have already run, so handler exists and its pending check is
        // cancelled before any field here is assigned.
        try {
            destroyBanner();
        } catch (Exception e) {
            Logger.log("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DensityUtil.dip2px(activity, 50.0F);
        if (this.activity != null) {
            try {
                bannerContainer = this.activity.findViewById(containerId);
                // A missing id leaves bannerContainer null, which checkPrecondition reports later.
                // An exception here, such as from a container without layout params, is rethrown
                // as an init failure.
                if (bannerContainer != null) {
                    int height = bannerContainer.getLayoutParams().height;
                    if (height > 0) defaultHeight = height;
                }
            } catch (Exception e) {
                Logger.log("ad", "initBanner", e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        loadNative();
    }

    /**
     * Uses the given container as it is. Unlike the id variant, a container without layout params
     * keeps the 50 dp height instead of failing.
     */
    public AdBanner(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener) throws Exception {
        try {
            destroyBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.target = target;
        this.listener = listener;
        defaultHeight = DensityUtil.dip2px(activity, 50.0F);
        if (this.bannerContainer != null && this.bannerContainer.getLayoutParams() != null) {
            int height = this.bannerContainer.getLayoutParams().height;
            if (height > 0) defaultHeight = height;
        }
        loadNative();
    }

    /**
     * Builds its own FrameLayout and adds it over the activity content, pinned to the top or
     * bottom and centred horizontally. For any position other than TOP, the topMargin argument
     * becomes the bottom margin, and the height is always the 50 dp default.
     */
    public AdBanner(Activity activity, BannerPosition position, int topMargin, boolean autoShow, String target,
                    ADListener listener) throws Exception {
        try {
            destroyBanner();
        } catch (Exception e) {
            Logger.log("ad", "initBanner.destory", e);
        }
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DensityUtil.dip2px(activity, 50.0F);
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            if (position == BannerPosition.TOP) {
                params.topMargin = topMargin;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                params.bottomMargin = topMargin;
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(bannerContainer, params);
            isWindow = true;
        }
        loadNative();
    }


    /**
     * An empty color becomes fully transparent. A color that Color.parseColor rejects is still
     * stored, but each later attempt to apply it fails silently in the same way.
     */
    @Override
    public void setBackgroupColor(String color) {
        if (ActivityUtil.isEmpty(color)) {
            color = "#00000000";
        }
        this.defaultBgColor = color;
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void loadAd() {
        if (handler != null) {
            handler.removeCallbacks(foregroundChecker);
        }
        firstAttempt = true;
        if (!nativeLoading) {
            if (bannerView != null) {
                // Calling setRefresh(0) before destroy stops the old view's own refresh cycle.
                if (bannerView instanceof UnifiedBannerView) {
                    ((UnifiedBannerView) bannerView).setRefresh(0);
                    ((UnifiedBannerView) bannerView).destroy();
                }
            }
            if (bannerContainer.getChildCount() > 0) {
                bannerContainer.removeAllViews();
            }
            String posId = getBannerPosId(activity);
            // Without a banner position id, a fixed id is passed so that a view is still built and
            // requested.
            if (ActivityUtil.isEmpty(posId)) posId = "11111111";
            bannerView = new UnifiedBannerView(activity, ADShow.getInstance().getAppId(activity, 0, target, 1), posId, new UnifiedBannerListener());
            ((UnifiedBannerView) bannerView).setRefresh(refresh);
            bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
            // The request is reported with type 0, matching the position type passed to getPOSID.
            if (isReport) AdReporter.reportRequest(activity, 1, 0, posId);
            ((UnifiedBannerView) bannerView).loadAD();
        } else {
            if (nativeAd != null) {
                if (isReport) AdReporter.reportRequest(activity, 1, 10, getNativePosId(activity));
                nativeAd.loadAD(adCount);
            }
        }
    }

    @Override
    public void removeBanner() {
        try {
            destroyBanner();
        } catch (Exception e) {
            Logger.log("ad", "remove banner", e);
        }
    }

    @Override
    public void setSubtitleColor(String color) {
        this.subtitleColor = color;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                AdNativeBanner banner = (AdNativeBanner) bannerView;
                banner.setSubtitleColor(color);
            }
        }
    }

    @Override
    public void setSubtitleFontSize(float size) {
        this.subtitleFontSize = size;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                AdNativeBanner banner = (AdNativeBanner) bannerView;
                banner.setSubtitleFontSize(size);
            }
        }
    }

    @Override
    public void setTitleColor(String color) {
        this.titleColor = color;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                AdNativeBanner banner = (AdNativeBanner) bannerView;
                banner.setTitleColor(color);
            }
        }
    }

    @Override
    public void setTitleFontSize(float size) {
        this.titleFontSize = size;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                AdNativeBanner banner = (AdNativeBanner) bannerView;
                banner.setTitleFontSize(size);
            }
        }
    }

    /**
     * Also stores isShow in autoShow, so later successful loads keep the same visibility. Each
     * call with true reports one show, typed by nativeLoading.
     */
    @Override
    public void setVisible(boolean isShow) {
        this.autoShow = isShow;
        if (this.isReport && isShow) {
            if (nativeLoading) {
                AdReporter.reportShow(activity, 1, 10, getNativePosId(activity));
            } else {
                AdReporter.reportShow(activity, 1, 0, getBannerPosId(activity));
            }
        }
        if (bannerContainer != null)
            bannerContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setRefresh(int second) {
        refresh = second;
        // Clamps the value to 0 or to the range 30 to 120 seconds. For example, 10 becomes 30, -5
        // becomes 30, 200 becomes 120, and 0 stays 0 to turn refreshing off.
        if (refresh < 30 && refresh != 0) refresh = 30;
        if (refresh > 120) refresh = 120;
        // The unified view takes the interval directly, while for a native banner the check loop
        // is restarted with the new delay. With no view yet, the value is only stored for the next
        // load.
        if (bannerView != null) {
            if (bannerView instanceof UnifiedBannerView) {
                ((UnifiedBannerView) bannerView).setRefresh(refresh);
            } else {
                handler.removeCallbacks(foregroundChecker);
                if (refresh > 0) handler.postDelayed(foregroundChecker, refresh * 1000);
            }
        }
    }

    @Override
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
        if (bannerView != null) {
            try {
                // The close button belongs to AdNativeBanner, so a unified view is left alone.
                if (!(bannerView instanceof UnifiedBannerView)) {
                    updateCloseButton((AdNativeBanner) bannerView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("ad", "banner setShowClose:", e);
            }
        }
    }

    /**
     * Shows the banner's close button by showClose. When the button is hidden, its click listener
     * is also removed.
     */
    private void updateCloseButton(AdNativeBanner banner) {
        banner.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
        // The listener captures nativeAdData as it is at the time of this call.
        banner.closeButton.setOnClickListener(showClose ? new CloseClickListener(banner, nativeAdData) : null);
    }

    /**
     * Resolves the unified banner position id once and caches it. On success it also overwrites
     * showClose from the slot's closeFlag, where 1 means shown. Because getNativePosId does the
     * same, whichever id was resolved last decides showClose.
     */
    private String getBannerPosId(Context context) {
        if (TextUtils.isEmpty(bannerPosId)) {
            bannerPosId = ADShow.getInstance().getPOSID(context, 0, target, 1);
            if (TextUtils.isEmpty(bannerPosId))
                Logger.log("ad", "广告条ID空", new Exception("1->0-> null"));
            else {
                AdSlot2 slot = ADShow.getInstance().getSlot(context, 0, target, 1);
                // Each id path reads the close button setting from its own slot type.
                if (slot != null) showClose = slot.closeFlag == 1;
            }
        }
        return bannerPosId;
    }

    /**
     * Uses the same caching as getBannerPosId, with position type 10. An empty result is only
     * logged, because loadNative then falls back to the unified banner.
     */
    private String getNativePosId(Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 10, target, 1);
            if (TextUtils.isEmpty(nativePosId))
                Logger.info("ad", "广告条ID空 1->10-> null");
            else {
                AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 1);
                if (slot != null) showClose = slot.closeFlag == 1;
            }
        }
        return nativePosId;
    }

    /**
     * Called at the end of every constructor: it reads the reporting flag, then takes the native
     * path when a native id exists and the unified banner otherwise.
     */
    private void loadNative() throws Exception {
        isReport = ADShow.isReport(activity);
        String posId = getNativePosId(activity);
        if (posId != null && posId.length() > 0) {
            loadNativeAd(posId);
        } else {
            loadBanner();
        }
    }

    /**
     * Marks the native path, checks the activity and container, and builds the NativeAD whose
     * listener handles display, retries and fallback. It then sends the first request.
     */
    private void loadNativeAd(String posId) throws Exception {
        this.nativeLoading = true;
        checkPrecondition();
        nativeAd = new NativeAD(activity, ADShow.getInstance().getAppId(activity, 10, target, 1), posId,
                new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        // An empty list counts neither as a failure nor as a fallback case; the
                        // check loop simply tries again in 30 seconds.
                        if (list == null || list.size() == 0) {
                            try {
                                handler.removeCallbacks(foregroundChecker);
                                handler.postDelayed(foregroundChecker, 30 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // An earlier ad is dropped first, so a list with no fitting ad always takes
                        // the retry or fallback below.
                        nativeAdData = null;
                        for (int i = 0; i < list.size(); i++) {
                            // Pattern type 2 is skipped here; the log in the fallback calls it
                            // video.
                            if (list.get(i).getAdPatternType() != 2) {
                                nativeAdData = list.get(i);
                                break;
                            }
                        }
                        // If no ad fits and this is a refresh with refreshing on, the native
                        // request is repeated at once. On the first attempt, or with refresh 0,
                        // the code falls back to the unified banner.
                        if (nativeAdData == null) {
                            try {
                                handler.removeCallbacks(foregroundChecker);
                                if (!firstAttempt && refresh != 0) {
                                    nativeAd.loadAD(adCount);
                                } else {
                                    Logger.info("ad", "获取到原生自渲染video，取原生banner");
                                    loadBanner();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // From here the ad is displayed, and later failures count as refreshes.
                        firstAttempt = false;
                        if (isReport) AdReporter.reportLoaded(activity, 1, 10, getNativePosId(activity));
                        if (bannerContainer != null) bannerContainer.removeAllViews();
                        List<String> urlList = new ArrayList<>();
                        // One image is chosen in this order: the icon URL, else the main image
                        // URL, else every entry of the image list.
                        if (!ActivityUtil.isEmpty(nativeAdData.getIconUrl())) {
                            urlList.add(nativeAdData.getIconUrl());
                        } else if (!ActivityUtil.isEmpty(nativeAdData.getImgUrl())) {
                            urlList.add(nativeAdData.getImgUrl());
                        } else {
                            urlList.addAll(nativeAdData.getImgList());
                        }
                        AdNativeBanner banner = new AdNativeBanner(activity);
                        banner.setHeight(defaultHeight);
                        banner.setImages(urlList);
                        banner.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        banner.setTitle(nativeAdData.getTitle());
                        banner.setText(nativeAdData.getDesc());
                        banner.setTitleFontSize(titleFontSize);
                        banner.setSubtitleFontSize(subtitleFontSize);
                        banner.setTitleColor(titleColor);
                        banner.setSubtitleColor(subtitleColor);
                        // Close button visibility follows showClose, which the id lookups may have
                        // set from the slot.
                        updateCloseButton(banner);
                        try {
                            // The background image named by defaultBgImage fills the large image
                            // view. If it cannot be found, the error is logged and the banner is
                            // shown without it.
                            int id = ImageLoader.getInstance(activity).getDrawableId(defaultBgImage);
                            banner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            banner.setBigImage(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Exposure is recorded on the banner view before the view is attached to
                        // the container.
                        nativeAdData.onExposured(banner);
                        banner.setOnClickListener(new NativeClickListener(nativeAdData));
                        bannerView = banner;
                        try {
                            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                        } catch (Exception e) {
                        }
                        bannerContainer.addView(banner, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
                        // Schedules the next refresh check; with a refresh of 0 the current ad
                        // simply stays in place.
                        handler.removeCallbacks(foregroundChecker);
                        if (refresh > 0) handler.postDelayed(foregroundChecker, refresh * 1000);
                        if (listener != null && activity != null)
                            listener.onSuccess();
                        // With autoShow set, the container becomes visible and a show is reported.
                        if (autoShow) AdBanner.this.setVisible(true);
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                    }

                    @Override
                    public void onNoAD(AdError adError) {
                        // The pending check is cancelled first, so only the branch below can
                        // schedule the next one.
                        handler.removeCallbacks(foregroundChecker);
                        Logger.info("ad", "原生自渲染onNoAD:" + adError.getErrorCode() + ";" + adError.getErrorMsg());
                        if (isReport) AdReporter.reportError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
                        try {
                            // Example: with refresh 60 and an ad already shown, a no-ad result
                            // retries in 30 seconds. On the first attempt, or with refresh 0, the
                            // code falls back instead.
                            if (!firstAttempt && refresh != 0) {
                                handler.postDelayed(foregroundChecker, 30 * 1000);
                            } else {
                                Logger.info("ad", "没有原生自渲染，取原生banner");
                                loadBanner();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                        handler.removeCallbacks(foregroundChecker);
                        if (isReport) AdReporter.reportError(activity, 1, 10, getNativePosId(activity), adError.getErrorMsg());
                        int errorCode = adError.getErrorCode();
                        // Only these five codes can be retried. A retry waits 30 minutes for 5005,
                        // 1 minute for 5009 and 30 seconds for the others. Any other code, and any
                        // code on the first attempt or with refresh 0, falls back to the unified
                        // banner.
                        if (errorCode == 5005 || errorCode == 5004 || errorCode == 5009 || errorCode == 3001 || errorCode == 3003) {
                            if (!firstAttempt && refresh != 0) {
                                int seconds = 30;
                                if (errorCode == 5005) {
                                    seconds = 30 * 60;
                                } else if (errorCode == 5009) {
                                    seconds = 1 * 60;
                                }
                                handler.postDelayed(foregroundChecker, seconds * 1000);
                                return;
                            }
                        }
                        Logger.info("ad", "没有原生自渲染，取原生banner");
                        try {
                            loadBanner();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The listener hears of the native error only when the fallback itself
                            // throws.
                            if (listener != null && activity != null)
                                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                    }
                });
        if (nativeAd == null) {
            loadBanner();
            return;
        }
        // Reported with type 10, the native position type.
        if (isReport) AdReporter.reportRequest(activity, 1, 10, getNativePosId(activity));
        nativeAd.loadAD(adCount);
    }

    /**
     * Switches to the unified path: it clears nativeLoading, checks the activity and container,
     * stops the native check loop and hides the container unless autoShow is set. loadAd runs 100
     * ms later through the container's posted queue, not within this call. An exception while
     * scheduling tears down any current view and is rethrown as an init failure.
     */
    private void loadBanner() throws Exception {
        nativeLoading = false;
        checkPrecondition();
        try {
            if (handler != null) {
                handler.removeCallbacks(foregroundChecker);
            }
            if (!autoShow) setVisible(false);

            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            }, 100L);
        } catch (Exception e) {
            Logger.log("ad", "init", e);
            if (bannerView != null) {
                destroyBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
     * Stops the native loop, stops and destroys a unified view, and empties the container; an
     * AdNativeBanner is only detached. nativeAd, nativeLoading and the cached ids are left as they
     * are, so a later loadAd rebuilds on the same path.
     */
    private void destroyBanner() {
        if (handler != null) handler.removeCallbacks(foregroundChecker);
        if (bannerView != null) {
            if (bannerView instanceof UnifiedBannerView) {
                ((UnifiedBannerView) bannerView).setRefresh(0);
                ((UnifiedBannerView) bannerView).destroy();
            }
        }
        if (bannerContainer != null) bannerContainer.removeAllViews();
    }

    /**
     * Both failures notify the listener with code -1 before throwing, so the listener has already
     * heard of the failure by the time the exception reaches the caller.
     */
    private void checkPrecondition() throws Exception {
        if (!ActivityUtil.isRunning(activity)) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            Logger.log("ad", "adbanner.precondition", e);
            throw e;
        }
        if (bannerContainer == null) {
            if (listener != null) listener.onError(new ADError(-1, "广告位置容器不能为null"));
            Exception e = new Exception("广告位置容器不能为null");
            Logger.log("ad", "adbanner.precondition", e);
            throw e;
        }
    }


    /**
     * Reports the click with type 10 and forwards it to the ad data captured when the banner was
     * built, so each banner's clicks reach its own ad.
     */
    final class NativeClickListener implements View.OnClickListener {
        private NativeADDataRef adData;

        NativeClickListener(NativeADDataRef data) {
            this.adData = data;
        }

        @Override
        public void onClick(View v) {
            if (isReport) AdReporter.reportClick(activity, 1, 10, getNativePosId(activity));
            if (adData != null) adData.onClicked(v);
        }
    }

    /**
     * Callbacks from UnifiedBannerView. They report events with type 0 and pass the outcome on to
     * the listener.
     */
    final class UnifiedBannerListener implements UnifiedBannerADListener {
        @Override
        public void onADReceive() {
            firstAttempt = false;
            if (isReport) AdReporter.reportLoaded(activity, 1, 0, getBannerPosId(activity));
            // Success is passed on, and autoShow applied, only when there is a listener and a
            // view.
            if (listener != null && bannerView != null) {
                listener.onSuccess();
                if (autoShow) AdBanner.this.setVisible(true);
            }
        }

        @Override
        public void onADOpenOverlay() {

        }

        @Override
        public void onADCloseOverlay() {

        }

        @Override
        public void onADClosed() {
            // Only the listener is told; this callback does not remove the view from the
            // container.
            if (listener != null) listener.onClose();
        }

        @Override
        public void onADExposure() {

        }

        @Override
        public void onADClicked() {
            if (isReport) AdReporter.reportClick(activity, 1, 0, getBannerPosId(activity));
        }

        @Override
        public void onADLeftApplication() {

        }

        @Override
        public void onNoAD(AdError adError) {
            if (isReport) AdReporter.reportError(activity, 1, 0, getBannerPosId(activity), adError.getErrorMsg());
            // Only the first failure after loadAd reaches the listener. Later no-ad results from
            // the view's own refresh are reported and logged but not forwarded.
            if (listener != null && firstAttempt) {
                firstAttempt = false;
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
            Logger.log("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
        }
    }

    /**
     * Handles the close button on native banners: it tells the listener, then tears the banner
     * down through destroyBanner.
     */
    final class CloseClickListener implements View.OnClickListener {
        private NativeADDataRef adData;
        private ViewGroup container;

        CloseClickListener(ViewGroup container, NativeADDataRef data) {
            this.container = container;
            this.adData = data;
        }

        @Override
        public void onClick(View v) {
            try {
                if (listener != null) listener.onClose();
                destroyBanner();
            } catch (Exception e) {
                Logger.log("ad", "adnativecustombanner.closedClick", e);
                // If the listener or the first teardown throws, destroyBanner is attempted once
                // more here.
                try {
                    destroyBanner();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
