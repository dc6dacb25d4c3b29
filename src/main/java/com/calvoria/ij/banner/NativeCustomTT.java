/*
 * Loads native ads from the ad SDK into a container view and shows them, either as self-rendered
 * ads filled into this package's layout views or as express (template) ads that the SDK renders
 * itself. A constructor stores sizes and flags, creates the TTAdNative loader and calls
 * chooseAdType. chooseAdType picks the self-rendered kind when a native position id is found and
 * otherwise the express kind, then posts loadAd 100 ms later. Load results reach NativeAdListener
 * or ExpressAdListener, which pass the list to showNativeAds or showExpressAds; a failed
 * self-rendered load falls back to express. adType, both ad lists and the downloading flag are
 * shared by these callbacks, the close listeners and destroy.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses fields it does not declare (width, height, margins, activity, container, autoShow,
 * canClosed, listener, target, isReport, isWindow), which come from ANativeCustom; the
 * constructors fill them before any load is scheduled.
 */
public final class NativeCustomTT extends ANativeCustom {
    /**
     * Cached position id for self-rendered ads. It stays empty until getNativeAdId resolves it,
     * and an empty result is looked up again on the next call.
     */
    private String nativePosId = "";
    /**
     * Cached position id for express ads; it is filled lazily by getExpressAdId in the same way as
     * the native one.
     */
    private String expressPosId = "";
    /**
     * Self-rendered ads currently on screen. NativeCloseClickListener removes entries from this
     * list, and emptying it tears the whole view down.
     */
    private List<TTNativeAd> nativeAds = new ArrayList<>();
    /**
     * Express ads currently on screen; releaseAds destroys each one before clearing the list, and
     * ExpressCloseClickListener removes entries on close.
     */
    private List<TTNativeExpressAd> expressAds = new ArrayList<>();
    /**
     * Number of ads asked for in each AdSlot. The constructors turn values of zero or less into 1,
     * but loadAd(count) stores its argument unchanged.
     */
    private int adCount = 1;
    /**
     * Stays -1 until chooseAdType sets it to 1 (self-rendered) or 2 (express). Every branch tests
     * only adType == 1, so any other value, -1 included, takes the express path.
     */
    private int adType = -1;
    /**
     * Written by AppDownloadListener and read by the click handlers of both ad kinds, so one
     * running download affects the toast for every ad of this instance.
     */
    private boolean downloading = false;
    /**
     * Created at the end of a constructor and left null when the AppId check returns early; loadAd
     * then does nothing, and the show methods send neither onSuccess nor onError.
     */
    private TTAdNative adNative;


    @Deprecated
    public NativeCustomTT(final Activity activity,
                          final int width,
                          final int height,
                          final int leftMargin,
                          final int topMargin,
                          final boolean visible,
                          final boolean canClosed,
                          final int adNum,
                          final String target,
                          final ADNativeCustomListener listener) {
        try {
            // Runs destroy on the fresh object before any field is set, so it only touches the
            // default field values. A failure here is printed and never stops construction.
            destroy();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = visible;
        // Clamps the count to at least one, e.g. 0 or -2 becomes 1 and 3 stays 3.
        this.adCount = adNum <= 0 ? 1 : adNum;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;


        // isReport decides whether every request, load, show, click and error below is sent
        // through AdReporter.
        isReport = ADShow.isReport(activity);

        if (this.activity != null) {
            // The margins are given in dp and converted to px.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = DensityUtil.dip2px(activity, topMargin);
            layoutParams.leftMargin = DensityUtil.dip2px(activity, leftMargin);
            layoutParams.gravity = Gravity.CENTER;
            // The container is a white FrameLayout laid over the activity's content. isWindow
            // marks it, so destroy detaches it again and the show methods wrap ads in a
            // ScrollView.
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, layoutParams);
            isWindow = true;
        }

        // When the APPID1 preference is empty and a listener exists, the error is reported and
        // construction stops before the loader is created. With no listener, construction
        // continues.
        if (activity != null && ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
                && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }

        isReport = ADShow.isReport(activity);


        // The loader is bound to this activity. chooseAdType then runs checkPreconditions, and an
        // exception thrown there is not caught in this constructor.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        chooseAdType(container);
    }

    /**
     * The caller supplies the container, and margins play no part. This constructor never sets
     * isWindow, so the container is not created or added to the activity here.
     */
    public NativeCustomTT(final Activity activity,
                          final int width,
                          final int height,
                          final ViewGroup container,
                          final boolean visible,
                          final boolean canClosed,
                          final int adNum,
                          final String target,
                          final ADNativeCustomListener listener) {
        try {
            destroy();
        } catch (final Exception e) {
            // Unlike the deprecated constructor, this one logs a destroy failure through Logger
            // instead of printing it.
            Logger.error("ad", "initNativeCustomTT.destory", e);
        }
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = visible;
        // Stored before chooseAdType, which needs a non-null container for checkPreconditions and
        // for posting the delayed load.
        this.container = container;
        this.adCount = adNum <= 0 ? 1 : adNum;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;

        isReport = ADShow.isReport(activity);

        if (activity != null && ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
                && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }

        isReport = ADShow.isReport(activity);

        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        chooseAdType(container);
    }


    /**
     * Used by both close listeners and by the show methods when no container is present. It can be
     * called several times, since each step checks for null or simply clears.
     */
    @Override
    public final void destroy() {

        try {
            if (container != null) {
                container.removeAllViews();
                // Only a container this class added itself (isWindow) is taken off its parent; a
                // container supplied by the caller is just emptied.
                if (isWindow) {
                    ViewGroup parentView = (ViewGroup) container.getParent();
                    if (parentView != null) {
                        parentView.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "destory", e);
        } finally {
            // The lists are released even when view removal throws, so no destroyed express ad
            // stays referenced.
            releaseAds();
        }
    }

    /**
     * Synchronized with showNativeAds and showExpressAds, so releasing cannot interleave with the
     * lists being refilled.
     */
    private synchronized void releaseAds() {
        if (nativeAds != null) {
            try {
                // self-rendered ads are only dropped from the list, not destroyed one by one
                nativeAds.clear();
            } catch (final Exception e) {
                Logger.error("ad", "destroy", e);
            }
        }

        if (expressAds != null) {
            try {
                for (TTNativeExpressAd item : expressAds) {
                    if (item != null) {
                        item.destroy();
                    }
                }
                expressAds.clear();
            } catch (final Exception e) {
                Logger.error("ad", "destroy", e);
            }
        }
    }

    @Override
    public final void loadAd(int count) {
        // With autoShow off, the container is hidden before the request, and the ads load out of
        // sight until setVisible(true) is called.
        if (!autoShow) {
            setVisible(false);
        }
        this.adCount = count;
        try {
            // checkPreconditions notifies the listener and then throws when activity or container
            // is null; the catch below only logs that exception.
            checkPreconditions();
            if (adNative != null) {
                // The request kind follows adType; each kind reports under its own pair of codes
                // and position id, and the same pair appears in its later load, show, click and
                // error reports.
                if (adType == 1) {
                    if (isReport) {
                        AdReporter.reportRequest(activity, 2, 5, getNativeAdId(activity));
                    }
                    adNative.loadNativeAd(buildAdSlot(), new NativeAdListener());
                } else {
                    if (isReport) {
                        AdReporter.reportRequest(activity, 2, 13, getExpressAdId(activity));
                    }
                    adNative.loadNativeExpressAd(buildAdSlot(), new ExpressAdListener());
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "NativeCustomTT.loadAd", e);
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            // A show is reported each time the container is made visible, under the kind of ad
            // loaded; showNativeAds and showExpressAds call this once per load when autoShow is set.
            if (visible && isReport) {
                if (adType == 1) {
                    AdReporter.reportShow(activity, 2, 5, getNativeAdId(activity));
                } else {
                    AdReporter.reportShow(activity, 2, 13, getExpressAdId(activity));
                }
            }
        }
    }

    /**
     * The position id comes from ADShow's lookup and is cached in nativePosId. chooseAdType calls
     * this first, so its result decides between the two ad kinds.
     */
    private String getNativeAdId(final Context context) {
        if (TextUtils.isEmpty(nativePosId)) {
            nativePosId = ADShow.getInstance().getPOSID(context, 5, target, 2);
            if (TextUtils.isEmpty(nativePosId)) {
                Logger.warn("ad", "原生广告（自渲染）ID空 2->5-> null");
            }
        }
        return nativePosId;
    }

    /**
     * Lazy lookup like getNativeAdId. A non-empty result also lets NativeAdListener fall back to
     * express ads.
     */
    private String getExpressAdId(final Context context) {
        if (TextUtils.isEmpty(expressPosId)) {
            expressPosId = ADShow.getInstance().getPOSID(context, 13, target, 2);
            if (TextUtils.isEmpty(expressPosId)) {
                Logger.warn("ad", "原生广告（模板）ID空 2->13-> null");
            }
        }
        return expressPosId;
    }

    /**
     * Turns the dp-based width and height into pixel sizes for the request, with 600 x 600 px as
     * the default when there is no activity.
     */
    private AdSlot buildAdSlot() {
        int imgWidth = 600;
        int imgHeight = 600;
        int expWidth = 600;
        int expHeight = 600;
        if (activity != null) {
            // Width is the full screen width for MATCH_PARENT, the screen width minus 100 px for
            // WRAP_CONTENT or 0, and otherwise dp converted to px. For example, 300 dp at density
            // 2 gives 600 px.
            if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                imgWidth = ScreenUtil.getScreenWidth(activity);
                expWidth = imgWidth;
            } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT || width == 0) {
                imgWidth = ScreenUtil.getScreenWidth(activity) - 100;
                expWidth = imgWidth;
            } else {
                imgWidth = DensityUtil.dip2px(activity, width);
                expWidth = imgWidth;
            }

            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                imgHeight = ScreenUtil.getScreenHeight(activity);
                expHeight = imgHeight;
            } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT || height == 0) {
                expHeight = 0;
            } else {
                imgHeight = DensityUtil.dip2px(activity, height);
                expHeight = imgHeight;
            }

        }

        final AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(imgWidth, imgHeight)
                .setAdCount(adCount);

        String posId = "";
        if (adType == 1) {
            posId = getNativeAdId(activity);
            // Only self-rendered requests set a native ad type; only express requests set an
            // accepted view size.
            builder.setNativeAdType(2);
        } else {
            posId = getExpressAdId(activity);
            // The express size is converted from px back to dp. For example, a 1080 px screen with
            // WRAP_CONTENT width gives 980 px, which px2dip turns back into dp at the screen's
            // density.
            builder.setExpressViewAcceptedSize(DensityUtil.px2dip(activity, expWidth), DensityUtil.px2dip(activity, expHeight));
        }
        builder.setCodeId(posId);

        return builder.build();
    }

    /**
     * Builds the layout params for each ad view, starting from MATCH_PARENT width and WRAP_CONTENT
     * height. A width or height of 0 keeps that default: width 0 gives MATCH_PARENT here, while
     * buildAdSlot asks for screen width minus 100 px.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            lp.width = DensityUtil.dip2px(activity, width);
        }
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            lp.height = DensityUtil.dip2px(activity, height);
        }
        return lp;
    }

    /**
     * Adds a round, translucent, 30 dp close glyph at the top-right corner of vg, with 2 dp
     * margins, and returns it so the caller can attach the close listener.
     */
    private TextView createCloseButton(final ViewGroup vg) {
        final TextView closeButton = new TextView(activity);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("\u2573");
        closeButton.setGravity(Gravity.CENTER);
        final GradientDrawable closeDrawable = new GradientDrawable();
        closeDrawable.setShape(GradientDrawable.OVAL);
        closeDrawable.setColor(Color.parseColor("#4D000000"));
        closeDrawable.setCornerRadius(DensityUtil.dip2px(activity, 15.0F));
        // setBackground exists from API 16 (JELLY_BEAN); older versions go through
        // setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(closeDrawable);
        } else {
            closeButton.setBackgroundDrawable(closeDrawable);
        }
        final int size = DensityUtil.dip2px(activity, 30.0F);
        final FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
        closeParams.gravity = Gravity.RIGHT | Gravity.TOP;
        closeParams.topMargin = DensityUtil.dip2px(activity, 2.0F);
        closeParams.rightMargin = DensityUtil.dip2px(activity, 2.0F);
        vg.addView(closeButton, closeParams);
        return closeButton;
    }

    /**
     * The listener is told first, then the exception is thrown through sneakyThrow. loadAd and the
     * show methods catch and log it; from a constructor it reaches the caller.
     */
    private void checkPreconditions() {
        if (activity == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            final Exception e = new Exception("Activity不能为null");
            Logger.error("ad", "adnativecustomTT.precondition", e);
            throw sneakyThrow(e);
        }

        if (container == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            final Exception e = new Exception("广告容器不能为null");
            Logger.error("ad", "adnativecustomTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method always throws; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e), so the compiler treats that path as ending there.
        throw (T) thrown;
    }

    private void switchToNativeAd(final ViewGroup vg) {
        // adType is set before the check and the post, so the delayed loadAd, buildAdSlot and the
        // reporting calls all take the self-rendered branch.
        adType = 1;
        checkPreconditions();
        // The load runs as a message on vg's thread 100 ms later, so the constructor returns
        // before any request is made.
        vg.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    private void switchToExpressAd(ViewGroup vg) {
        // Sets the express kind before posting. NativeAdListener.onError also calls this for its
        // fallback.
        adType = 2;
        checkPreconditions();
        vg.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    /**
     * Looking the native id up here also caches it for the later load and reports.
     */
    private void chooseAdType(ViewGroup vg){
        final String posId = getNativeAdId(activity);
        if (!ActivityUtil.isEmpty(posId)) {
            switchToNativeAd(vg);
            return;
        }
        switchToExpressAd(vg);
    }

    private synchronized void showExpressAds(List<TTNativeExpressAd> ads) {
        // Earlier express ads are destroyed before the new list is taken in; since ads is
        // copied into expressAds, the new ads stay alive until the next release.
        releaseAds();
        try {
            checkPreconditions();
            // With autoShow on, the container is made visible before the new views go in.
            if (container != null && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }

            if (expressAds == null) {
                expressAds = ads;
            } else {
                expressAds.clear();
                expressAds.addAll(ads);
            }

            if (isReport) {
                AdReporter.reportLoaded(activity, 2, 13, getExpressAdId(activity));
            }

            if (container != null) {
                // A vertical LinearLayout collects each rendered ad. It sits inside a ScrollView
                // only for the window container, so several ads can scroll within the overlay.
                LinearLayout vg = new LinearLayout(activity);
                vg.setOrientation(LinearLayout.VERTICAL);
                vg.setGravity(Gravity.CENTER_HORIZONTAL);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (isWindow) {
                    final ScrollView svCustom = new ScrollView(activity);
                    container.addView(svCustom);
                    svCustom.addView(vg, lp);
                } else {
                    container.addView(vg, lp);
                }

                for (final TTNativeExpressAd ad : ads) {
                    // Each ad gets its own listener that captures that ad, so click reports and
                    // download checks use the ad that was clicked.
                    ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            if (ad != null) {
                                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {

                                    // The toast shows only while a download is already running;
                                    // the click is reported either way.
                                    if (downloading) {
                                        ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                                    }
                                }

                                if (isReport) {
                                    AdReporter.reportClick(activity, 2, 13, getExpressAdId(activity));
                                }
                            }
                        }

                        @Override
                        public void onAdDismiss() {

                        }

                        @Override
                        public void onAdShow(View view, int type) {

                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {

                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {           
                          // Each rendered view is wrapped in a FrameLayout so the close button can
                          // sit on top of it. The close listener gets the wrapper, so removing it
                          // takes out both the ad and the button.
                          FrameLayout fl = new FrameLayout(activity);
                            fl.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            if (canClosed) {
                                createCloseButton(fl).setOnClickListener(new ExpressCloseClickListener(fl, ad));
                            }
                            ViewGroup.LayoutParams lp = buildLayoutParams();
                            if (vg == null) {
                                container.addView(fl, lp);
                            } else {
                                vg.addView(fl, lp);
                            }
                          view.setBackgroundResource(android.R.color.white);
                        }
                    });

                    // Views are added only from onRenderSuccess, so an ad whose render fails puts
                    // nothing into the layout.
                    ad.render();
                    if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        ad.setDownloadListener(new AppDownloadListener());
                    }
                }

                // setVisible(true) also sends the show report when reporting is on.
                if (autoShow) {
                    setVisible(true);
                }

                // onSuccess follows the render() calls on every ad and is sent only when the
                // loader exists.
                if (listener != null && adNative != null) {
                    listener.onSuccess();
                }
            } else {
                // Without a container the listener gets an error, and destroy releases the ads
                // just taken in.
                if (listener != null && adNative != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }
    }

    private synchronized void showNativeAds(List<TTNativeAd> ads) {
        releaseAds();
        try {
            checkPreconditions();
            if (container != null && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }

            if (nativeAds == null) {
                nativeAds = ads;
            } else {
                nativeAds.clear();
                nativeAds.addAll(ads);
            }

            if (isReport) {
                AdReporter.reportLoaded(activity, 2, 5, getNativeAdId(activity));
            }

            if (container != null) {
                // A wrapping LinearLayout is built only for two or more ads; a single ad goes
                // straight into the container.
                LinearLayout vg = null;
                if (nativeAds.size() > 1) {
                    vg = new LinearLayout(activity);
                    vg.setOrientation(LinearLayout.VERTICAL);
                    vg.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        final ScrollView svCustom = new ScrollView(activity);
                        container.addView(svCustom);
                        svCustom.addView(vg, lp);
                    } else {
                        container.addView(vg, lp);
                    }
                }

                for (final TTNativeAd ad : ads) {
                  final List<TTImage> images = ad.getImageList();
                final ViewGroup view;
            // The layout depends on the image mode. Mode 4 uses the three-image view with every
            // valid image URL, mode 2 uses AdNative1Image2Text with the first valid image, and any
            // other mode uses AdNative2Image2Text with its small image hidden and the first valid
            // image as the big one.
            if (ad.getImageMode() == 4) {
                final List<String> imageList = new ArrayList<>();
              for (TTImage image : images) {
                    if (image != null && image.isValid()) {
                      imageList.add(image.getImageUrl());
                    }
                  }

                    final AdNative3Image ad3Img = new AdNative3Image(activity);
                  ad3Img.setText(ad.getDescription());
                  ad3Img.setTitle(ad.getTitle());
                  ad3Img.setImages(imageList);
            ad3Img.setLogoImage(ad.getAdLogo());
            // The action text is hidden in every layout, including this one.
            ad3Img.actionText.setVisibility(View.GONE);
                view = ad3Img;
            } else {
                TextView actionText = null;
              if (ad.getImageMode() == 2) {
                    final AdNative1Image2Text ad1Img = new AdNative1Image2Text(activity);
                    view = ad1Img;
                for (TTImage image : images) {
                        if (image != null && image.isValid()) {
                      ad1Img.setBigImage(image.getImageUrl());
                          break;
                      }
                    }
                  ad1Img.setLogoImage(ad.getAdLogo());
              ad1Img.setTitle(ad.getTitle());
              ad1Img.setText(ad.getDescription());
                    actionText = ad1Img.actionText;
              } else {
                    final AdNative2Image2Text ad2Img = new AdNative2Image2Text(activity);
                    view = ad2Img;
              ad2Img.setTitle(ad.getTitle());
              ad2Img.setText(ad.getDescription());
            for (TTImage image : images) {
                    if (image != null && image.isValid()) {
                        ad2Img.setBigImage(image.getImageUrl());
                          break;
                      }
                    }
            ad2Img.setLogoImage(ad.getAdLogo());
            ad2Img.smallImageView.setVisibility(View.GONE);
            ad2Img.bigImageView.setVisibility(View.VISIBLE);
                actionText = ad2Img.actionText;
              }
            // actionText is set in both inner branches, so it is not null here.
            actionText.setVisibility(View.GONE);
            }
          if (canClosed) {
                // The close button is added straight into the ad's own view, and that view is what
                // NativeCloseClickListener removes.
                createCloseButton(view).setOnClickListener(new NativeCloseClickListener(view, ad));
            }
        ViewGroup.LayoutParams lp = buildLayoutParams();
        if (vg == null) {
                    container.addView(view, lp);
                } else {
                    vg.addView(view, lp);
                }
          view.setBackgroundResource(android.R.color.white);
          // Download-type ads get the activity and a download listener, so the download callbacks
          // can update the shared flag and show toasts.
          if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setActivityForDownloadApp(activity);
                    ad.setDownloadListener(new AppDownloadListener());
                }
          // The whole ad view serves as both the click view and the creative view, so a tap
          // anywhere on it reaches the SDK's click handling.
          List<View> clickViewList = new ArrayList<>();
                clickViewList.add(view);
              List<View> creativeViewList = new ArrayList<>();
                creativeViewList.add(view);
          // Clicks come back through this listener; only onAdClicked reports a click, and the
          // creative-click and show callbacks do nothing.
          ad.registerViewForInteraction(view, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {

              @Override
              public void onAdClicked(View view, TTNativeAd ad) {
                  if (ad != null) {
                      if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                          if (downloading) {
                              ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                          }
                      }
                      if (isReport) {
                          AdReporter.reportClick(activity, 2, 5, getNativeAdId(activity));
                      }
                  }
              }

              @Override
              public void onAdCreativeClick(View view, TTNativeAd ad) {

                }

              @Override
              public void onAdShow(TTNativeAd ad) {

                }

          });
            }

            if (autoShow) {
                setVisible(true);
            }

            if (listener != null && adNative != null) {
                listener.onSuccess();
            }
            } else {
                if (listener != null && adNative != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }
    }



    /**
     * Closes one self-rendered ad. The listener's onClose receives the ad's index before it is
     * removed, e.g. closing the second of three ads reports index 1.
     */
    final class NativeCloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private TTNativeAd nativeAd;

        private NativeCloseClickListener(ViewGroup container, TTNativeAd nativeAd) {
            this.container = container;
            this.nativeAd = nativeAd;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (container != null && nativeAds != null && nativeAd != null) {
                    if (listener != null) {
                        listener.onClose(nativeAds.indexOf(nativeAd), container);
                    }
                    // Removing the last ad tears down the whole container through destroy.
                    // Otherwise only this view is taken off its parent, and any failure in this
                    // method also ends in destroy.
                    if (nativeAds.remove(nativeAd)) {
                        if (nativeAds.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup parentView = (ViewGroup) container.getParent();
                            if (parentView.getChildCount() > 0) {
                                parentView.removeView(container);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("ad", "adnativecustomTT.closedClick", e);
                try {
                    destroy();
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
  
  /**
   * Same close flow for express ads. The container here is the FrameLayout wrapper built in
   * onRenderSuccess, and the express ad is not destroyed until releaseAds runs.
   */
  final class ExpressCloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private TTNativeExpressAd expressAd;

        private ExpressCloseClickListener(ViewGroup container, TTNativeExpressAd expressAd) {
            this.container = container;
            this.expressAd = expressAd;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (container != null && expressAds != null && expressAd != null) {
                    if (listener != null) {
                        listener.onClose(expressAds.indexOf(expressAd), container);
                    }
                    // An ad already removed makes remove return false, so a second click on the
                    // same button changes nothing after onClose.
                    if (expressAds.remove(expressAd)) {
                        if (expressAds.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup parentView = (ViewGroup) container.getParent();
                            if (parentView.getChildCount() > 0) {
                                parentView.removeView(container);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("ad", "adnativecustomTT.closedClick", e);
                try {
                    destroy();
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Receives the self-rendered load result. Success goes to showNativeAds; on error the listener
     * is told only when there is no express position id to fall back to.
     */
    final class NativeAdListener implements TTAdNative.NativeAdListener {
        @Override
        public final void onError(int code, String msg) {
            Logger.error("ad", "adnativecustomTT.onADError", new Exception(code + msg));
            if (isReport) {
                AdReporter.reportError(activity, 2, 5, getNativeAdId(activity), msg);
            }

            // When an express id is found, the native failure is logged and reported but not
            // passed to the listener; the express result decides what the listener hears.
            String expressId = getExpressAdId(activity);
            if (expressId != null && expressId.length()>0) {
                try {
                    // switchToExpressAd switches adType to 2 before it posts, so the reload 100 ms
                    // later goes through loadNativeExpressAd rather than looping back to
                    // loadNativeAd.
                    switchToExpressAd(container);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (listener != null) {
                    listener.onError(new ADError(code, msg));
                }
            }

        }

        @Override
        public final void onNativeAdLoad(List<TTNativeAd> ads) {
            showNativeAds(ads);
        }
    }

    /**
     * The express path has no further fallback, so its errors always reach the listener.
     */
    final class ExpressAdListener implements TTAdNative.NativeExpressAdListener {
        @Override
        public final void onError(int code, String msg) {
            Logger.error("ad", "adnativecustomExpTT.onADError", new Exception(code + msg));

            if (isReport) {
                AdReporter.reportError(activity, 2, 13, getExpressAdId(activity), msg);
            }

            if (listener != null) {
                listener.onError(new ADError(code, msg));
            }

        }

        @Override
        public final void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            showExpressAds(ads);
        }
    }

    /**
     * Tracks one shared downloading flag for all ads of this instance. The first active callback
     * sets it and shows a toast, so later progress callbacks stay silent.
     */
    final class AppDownloadListener implements TTAppDownloadListener {
        @Override
        public final void onIdle() {
            // Idle, paused, failed and finished all clear the flag, so the next active callback
            // shows its toast again; onInstalled leaves the flag as it is.
            downloading = false;

        }

        @Override
        public final void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                ActivityUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public final void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载暂停");
            downloading = false;

        }

        @Override
        public final void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载失败");
            downloading = false;

        }

        @Override
        public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载完成");
            downloading = false;

        }

        @Override
        public final void onInstalled(String fileName, String appName) {

        }
    }


}
