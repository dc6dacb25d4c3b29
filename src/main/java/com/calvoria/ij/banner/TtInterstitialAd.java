/*
 * Loads and shows an interstitial ad through the ad SDK's TTAdNative, trying up to three ad forms:
 * a self-rendered native ad (adType 1), an express template ad (adType 2) and the SDK's plain
 * interaction ad (adType 0). The constructor picks the first form whose position id is configured.
 * Each load helper clears state, sets adType and schedules loadAd 100 ms later, and loadAd sends
 * the request with an AdSlot built for that type. A native load error falls back to express, and
 * an express load or render failure falls back to plain. Native and express results are assembled
 * into the shared container, which showDialog places in a dimmed dialog, while releaseAd tears
 * down container, dialog and express ad before every request and on close.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.ADSize;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public final class TtInterstitialAd extends AInterstitial {
    /**
     * The three position ids are fetched lazily by the getters below and cached here. An empty
     * string means either not fetched yet or not configured, so an empty result is asked for again
     * on the next call.
     */
    private String interactionPosId = "";
    private String imageTextPosId = "";
    private String expressPosId = "";
    /**
     * Created in the constructor only when the APPID1 check passes; loadAd sends nothing while it
     * is null.
     */
    private TTAdNative ttAdNative;
    /**
     * Set only when the plain interaction ad loads and read by showAsPopupWindow; releaseAd leaves
     * it set.
     */
    private TTInteractionAd interactionAd;
    /**
     * Passed to AdSlot.setAdCount; both render methods use only the first ad of the returned list.
     */
    private int adCount = 1;
    private TTNativeAd nativeAd;
    /**
     * Stays -1 until a load helper runs. In loadAd, buildAdSlot and showAsPopupWindow, 1 selects
     * the native path, 2 the express path, and any other value the plain interaction ad.
     */
    private int adType = -1;
    /**
     * Shared by every download listener here, so a click during a running download shows a wait
     * toast. It is set on the first active callback and cleared on failure, finish, pause or idle.
     */
    private boolean downloading = false;
    /**
     * Built by showDialog for native and express ads; releaseAd dismisses it and drops the
     * reference.
     */
    private Dialog dialog;
    /**
     * The express ad being rendered or shown; it is destroyed before a replacement is taken and
     * again in releaseAd.
     */
    private TTNativeExpressAd expressAd;

    /**
     * Loading starts inside the constructor, so callers only wait for listener callbacks. With
     * autoShow true, the ad also shows itself once it is ready.
     */
    public TtInterstitialAd(Activity activity, boolean autoShow, String target, ADListener listener) {
        // Clears leftover state first; an exception here is logged and does not stop construction.
        try {
            this.releaseAd();
        } catch (Exception e) {
            Logger.error("ad", "initInterstitialTT.destory", e);
        }

        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // An empty APPID1 preference ends setup with an error callback and no TTAdNative. If the
        // activity or the listener is null, this check is skipped and loading proceeds.
        if (activity != null && ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "")) && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
        } else {
            // Decides whether request, load, show, click and error events of this instance go to
            // AdReporter.
            this.isReport = ADShow.isReport(activity);
            this.ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
            // The image-text id is tried first, then the express id, then the plain interaction
            // id. For example, with no image-text id but an express id configured, loadExpressAd
            // runs.
            if (ActivityUtil.isEmpty(this.getImageTextPosId(activity))) {
                if (ActivityUtil.isEmpty(this.getExpressPosId(activity))) {
                    this.loadPlainAd();
                } else {
                    this.loadExpressAd();
                }
            } else {
                // Same steps as loadImageTextAd. checkActivity is outside any try here, so a
                // stopped activity calls onError and then throws out of the constructor.
                this.releaseAd();
                this.checkActivity();
                this.adType = 1;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        TtInterstitialAd.this.loadAd();
                    }
                }, 100L);
            }
        }
    }

    /**
     * Only tears down views, dialog and express ad. Unlike the close button, it does not call
     * listener.onClose.
     */
    @Override
    public final void closeAd() {
        try {
            this.releaseAd();
        } catch (Exception e) {
            Logger.error("ad", "closeAd", e);
        }

    }

    @Override
    public final void loadAd() {
        // Drops the previous ad so its container, dialog and express ad are not kept while a new
        // one is requested.
        try {
            this.releaseAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A stopped activity makes checkActivity report onError and throw; the catch below
            // logs it and no request is sent.
            this.checkActivity();
            if (this.ttAdNative != null) {
                // Each branch reports the request with the same number its position-id getter
                // uses, then calls the matching SDK load method. The listener classes at the end
                // of the file take the flow from there.
                if (this.adType == 1) {
                    if (this.isReport) {
                        AdReporter.reportRequest(this.activity, 2, 12, this.getImageTextPosId(this.activity));
                    }

                    this.ttAdNative.loadNativeAd(this.buildAdSlot(), new NativeAdLoadListener());
                } else if (this.adType == 2) {
                    if (this.isReport) {
                        AdReporter.reportRequest(this.activity, 2, 11, this.getExpressPosId(this.activity));
                    }

                    this.ttAdNative.loadInteractionExpressAd(this.buildAdSlot(), new ExpressAdLoadListener());
                } else {
                    if (this.isReport) {
                        AdReporter.reportRequest(this.activity, 2, 7, this.getInteractionPosId(this.activity));
                    }

                    this.ttAdNative.loadInteractionAd(this.buildAdSlot(), new InteractionAdLoadListener());
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "AInterstitialTT.loadAd", e);
        }

    }

    @Override
    public final void show() {
        // No other display mode exists; show always goes through the dialog or SDK popup path.
        this.showAsPopupWindow();
    }

    @Override
    public final void showAsPopupWindow() {
        // When the activity is not running nothing happens, and the loaded ad stays in place.
        if (ActivityUtil.isRunning(this.activity)) {
            // Dialog and SDK view work is moved to the UI thread, because load callbacks and their
            // autoShow calls reach this method from SDK callbacks.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The plain type shows the SDK's own interstitial and is reported only if
                    // interactionAd has loaded. Types 1 and 2 use the dialog built around
                    // container.
                    if (TtInterstitialAd.this.adType != 1 && TtInterstitialAd.this.adType != 2) {
                        if (TtInterstitialAd.this.interactionAd != null) {
                            TtInterstitialAd.this.interactionAd.showInteractionAd(TtInterstitialAd.this.activity);
                            if (TtInterstitialAd.this.isReport) {
                                AdReporter.reportShow(TtInterstitialAd.this.activity, 2, 7, TtInterstitialAd.this.getInteractionPosId(TtInterstitialAd.this.activity));
                            }
                        }
                    } else {
                        TtInterstitialAd.this.showDialog();
                    }

                }
            });
        }

    }

    /**
     * Returns the cached id or asks ADShow with 7, the target and 2. An empty answer is logged and
     * left empty, so the next call asks again.
     */
    private String getInteractionPosId(Context context) {
        if (TextUtils.isEmpty(this.interactionPosId)) {
            this.interactionPosId = ADShow.getInstance().getPOSID(context, 7, this.target, 2);
            if (TextUtils.isEmpty(this.interactionPosId)) {
                Logger.log("ad", "插屏ID空 2->7-> null");
            }
        }

        return this.interactionPosId;
    }

    /**
     * Same lookup with 12; used for the native image-text form and its reports.
     */
    private String getImageTextPosId(Context context) {
        if (TextUtils.isEmpty(this.imageTextPosId)) {
            this.imageTextPosId = ADShow.getInstance().getPOSID(context, 12, this.target, 2);
            if (TextUtils.isEmpty(this.imageTextPosId)) {
                Logger.log("ad", "插屏ID空 2->12-> null");
            }
        }

        return this.imageTextPosId;
    }

    /**
     * Same lookup with 11; used for the express form and its reports.
     */
    private String getExpressPosId(Context context) {
        if (TextUtils.isEmpty(this.expressPosId)) {
            this.expressPosId = ADShow.getInstance().getPOSID(context, 11, this.target, 2);
            if (TextUtils.isEmpty(this.expressPosId)) {
                Logger.log("ad", "插屏ID空 2->11-> null");
            }
        }

        return this.expressPosId;
    }

    /**
     * Adds a 30 dp round, semi-transparent close button at the top-right of group with 2 dp
     * margins, and returns it so the caller can attach a listener.
     */
    private TextView createCloseButton(ViewGroup group) {
        TextView button = new TextView(this.activity);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        button.setText("╳");
        button.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DensityUtil.dip2px(this.activity, 15.0F));
        // View.setBackground exists only from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }

        int size = DensityUtil.dip2px(this.activity, 30.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = DensityUtil.dip2px(this.activity, 2.0F);
        params.rightMargin = DensityUtil.dip2px(this.activity, 2.0F);
        // The button is added last, so it draws above the ad content already in the group.
        group.addView(button, params);
        return button;
    }

    private void loadImageTextAd() {
        this.releaseAd();
        // A stopped activity throws here to the caller after onError, before adType changes.
        this.checkActivity();
        this.adType = 1;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                TtInterstitialAd.this.loadAd();
            }
        }, 100L);
    }

    /**
     * Second stage. It is chosen by the constructor when only an express id is set, and by
     * NativeAdLoadListener after a native load error.
     */
    private void loadExpressAd() {
        this.releaseAd();
        this.checkActivity();
        this.adType = 2;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                TtInterstitialAd.this.loadAd();
            }
        }, 100L);
    }

    /**
     * Last stage. It is reached from the constructor when neither other id is set, and after an
     * express load error or render failure. Its own load error goes to the listener.
     */
    private void loadPlainAd() {
        this.releaseAd();
        this.checkActivity();
        this.adType = 0;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                TtInterstitialAd.this.loadAd();
            }
        }, 100L);
    }

    private AdSlot buildAdSlot() {
        // The 600 x 600 px default is kept when there is no activity, or when the orientation is
        // neither portrait nor landscape.
        int width = 600;
        int height = 600;
        if (this.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            // The square uses the screen side that is shorter in that orientation, minus 100 px.
            // For example, a 1080 x 2340 px portrait screen gives 980 x 980, and in landscape the
            // same device reports heightPixels 1080 and also gives 980.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = metrics.heightPixels - 100;
                height = metrics.heightPixels - 100;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = metrics.widthPixels - 100;
                height = metrics.widthPixels - 100;
            }
        }

        // Every ad form shares deep-link support, the image size and adCount; only the code id and
        // the per-type extras below differ.
        AdSlot.Builder builder = (new AdSlot.Builder()).setSupportDeepLink(true).setImageAcceptedSize(width, height).setAdCount(this.adCount);
        String codeId;
        if (this.adType == 1) {
            codeId = this.getImageTextPosId(this.activity);
            builder.setNativeAdType(2);
        } else if (this.adType == 2) {
            codeId = this.getExpressPosId(this.activity);
            // Express ads take their accepted size in dp, so the pixel square is converted first.
            builder.setExpressViewAcceptedSize(DensityUtil.px2dip(this.activity, width), DensityUtil.px2dip(this.activity, height));
        } else {
            codeId = this.getInteractionPosId(this.activity);
        }

        // An empty id is passed on as is; nothing here stops the request.
        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * Called from ExpressAdLoadListener. It takes the first ad, attaches the listeners and starts
     * rendering; the outcome arrives in onRenderSuccess or onRenderFail. synchronized serializes
     * overlapping deliveries on this instance.
     */
    private synchronized void renderExpressAd(List<TTNativeExpressAd> ads) {
        try {
            this.checkActivity();
            if (this.isReport) {
                AdReporter.reportLoaded(this.activity, 2, 11, this.getExpressPosId(this.activity));
            }

            // loadAd's releaseAd nulls container, so a new one is created here for each result.
            if (this.container == null) {
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                this.container = new FrameLayout(this.activity);
            }

            if (this.container != null && this.container.getChildCount() > 0) {
                this.container.removeAllViews();
            }

            // A failure to destroy the previous ad is ignored, so the new ad can still be
            // attached.
            if (this.expressAd != null) {
                try {
                    this.expressAd.destroy();
                } catch (Exception e) {
                }
            }

            this.expressAd = null;
            // An empty list throws here, and the catch at the end only logs it, so the listener
            // hears nothing.
            this.expressAd = ads.get(0);
            this.expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                @Override
                public final void onAdClicked(View view, int type) {
                    // Only clicks are reported here; the show event is reported by showDialog.
                    if (TtInterstitialAd.this.isReport) {
                        AdReporter.reportClick(TtInterstitialAd.this.activity, 2, 11, TtInterstitialAd.this.getExpressPosId(TtInterstitialAd.this.activity));
                    }

                }

                @Override
                public final void onAdShow(View view, int type) {
                }

                @Override
                public final void onAdDismiss() {
                }

                @Override
                public final void onRenderFail(View view, String message, int code) {
                    Logger.log("ad", "adinterstitialTT.onRenderFail自渲染失败，取普通");
                    if (TtInterstitialAd.this.isReport) {
                        AdReporter.reportError(TtInterstitialAd.this.activity, 2, 11, TtInterstitialAd.this.getExpressPosId(TtInterstitialAd.this.activity), message);
                    }

                    // fall back to the plain interstitial ad
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public final void run() {
                            // If starting the plain load throws, the listener gets a render error
                            // instead of a fallback.
                            try {
                                TtInterstitialAd.this.loadPlainAd();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.error("ad", "adinterstitialTT.onRenderFail渲染失败，取普通发生错误", e);
                                if (TtInterstitialAd.this.listener != null) {
                                    TtInterstitialAd.this.listener.onError(new ADError(-1, "渲染失败"));
                                }
                            }

                        }
                    });
                }

                @Override
                public final void onRenderSuccess(View view, float width, float height) {
                    // Removes any earlier rendered view, so the container holds one ad wrapper.
                    if (TtInterstitialAd.this.container != null && TtInterstitialAd.this.container.getChildCount() > 0) {
                        TtInterstitialAd.this.container.removeAllViews();
                    }

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    // The wrapper centers the rendered SDK view and carries the close button above
                    // it. The close listener receives this wrapper.
                    FrameLayout layout = new FrameLayout(TtInterstitialAd.this.activity);
                    layout.addView(view, params);
                    TextView closeButton = TtInterstitialAd.this.createCloseButton(layout);
                    closeButton.setOnClickListener(new CloseClickListener(layout));
                    // Width follows createLayoutParams, and height wraps the rendered view.
                    ViewGroup.LayoutParams layoutParams = TtInterstitialAd.this.createLayoutParams();
                    TtInterstitialAd.this.container.addView(layout, layoutParams);
                    // With autoShow, the dialog opens before onSuccess is called.
                    if (TtInterstitialAd.this.autoShow) {
                        TtInterstitialAd.this.show();
                    }

                    if (TtInterstitialAd.this.listener != null) {
                        TtInterstitialAd.this.listener.onSuccess();
                    }

                }
            });
            // render only starts the work; the container is filled later in onRenderSuccess.
            this.expressAd.render();
            // The download listener only drives the progress toasts and the downloading flag.
            if (this.expressAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                this.expressAd.setDownloadListener(new DownloadListener());
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }

    }

    /**
     * Called from NativeAdLoadListener. It builds one of three layout views from the first native
     * ad, adds a close button, puts the result in container and registers it with the SDK. The
     * listener gets onSuccess even when the first list entry is null, as long as container exists
     * and ttAdNative is set.
     */
    private synchronized void renderNativeAd(List<TTNativeAd> ads) {
        try {
            this.checkActivity();
            if (this.isReport) {
                AdReporter.reportLoaded(this.activity, 2, 12, this.getImageTextPosId(this.activity));
            }

            if (this.container == null) {
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                this.container = new FrameLayout(this.activity);
            }

            if (this.container != null && this.container.getChildCount() > 0) {
                this.container.removeAllViews();
            }

            this.nativeAd = null;
            // An empty list throws here and is only logged by the outer catch.
            this.nativeAd = ads.get(0);
            if (this.container == null) {
                if (this.listener != null && this.ttAdNative != null) {
                    this.listener.onError(new ADError(-1, "广告容器为null"));
                }

                try {
                    this.releaseAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (this.nativeAd != null) {
                    ViewGroup group;
                    TTNativeAd ad = this.nativeAd;
                    List<TTImage> images = ad.getImageList();
                    // Image mode 4 shows every valid image in the three-image view. Mode 2 and all
                    // other modes show only the first valid image as the big picture. For example,
                    // images [invalid, A, B] give A for those modes and [A, B] for mode 4.
                    if (ad.getImageMode() == 4) {
                        List<String> imageUrls = new ArrayList<>();
                        for (TTImage image : images) {
                            if (image != null && image.isValid()) {
                                imageUrls.add(image.getImageUrl());
                            }
                        }

                        AdNative3Image threeImageView = new AdNative3Image(this.activity);
                        threeImageView.setText(ad.getDescription());
                        threeImageView.setTitle(ad.getTitle());
                        threeImageView.setImages(imageUrls);
                        threeImageView.setLogoImage(ad.getAdLogo());
                        // The view's own close control is hidden because the close button added
                        // below replaces it.
                        threeImageView.closeView.setVisibility(View.GONE);
                        group = threeImageView;
                    } else if (ad.getImageMode() == 2) {
                        AdNative1Image2Text oneImageView = new AdNative1Image2Text(this.activity);
                        group = oneImageView;
                        for (TTImage image : images) {
                            if (image != null && image.isValid()) {
                                oneImageView.setBigImage(image.getImageUrl());
                                break;
                            }
                        }

                        oneImageView.setLogoImage(ad.getAdLogo());
                        oneImageView.setTitle(ad.getTitle());
                        oneImageView.setText(ad.getDescription());
                        oneImageView.closeView.setVisibility(View.GONE);
                    } else {
                        AdNative2Image2Text twoImageView = new AdNative2Image2Text(this.activity);
                        group = twoImageView;
                        twoImageView.setTitle(ad.getTitle());
                        twoImageView.setText(ad.getDescription());
                        for (TTImage image : images) {
                            if (image != null && image.isValid()) {
                                twoImageView.setBigImage(image.getImageUrl());
                                break;
                            }
                        }

                        twoImageView.setLogoImage(ad.getAdLogo());
                        // Only the big image is used in this layout, so the small image view is
                        // hidden.
                        twoImageView.smallImageView.setVisibility(View.GONE);
                        twoImageView.bigImageView.setVisibility(View.VISIBLE);
                        twoImageView.closeView.setVisibility(View.GONE);
                    }

                    // The container is emptied right before adding, so this ad's view goes into an
                    // empty container.
                    if (this.container != null && this.container.getChildCount() > 0) {
                        this.container.removeAllViews();
                    }

                    TextView closeButton = this.createCloseButton(group);
                    closeButton.setOnClickListener(new CloseClickListener(group));
                    ViewGroup.LayoutParams layoutParams = this.createLayoutParams();
                    this.container.addView(group, layoutParams);
                    // The white background is set because showDialog makes the dialog window
                    // transparent.
                    group.setBackgroundResource(android.R.color.white);
                    // Download ads also get this activity and the shared DownloadListener that
                    // drives the downloading flag and toasts.
                    if (this.nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        this.nativeAd.setActivityForDownloadApp(this.activity);
                        this.nativeAd.setDownloadListener(new DownloadListener());
                    }

                    // The whole group is registered as both the click view and the creative view;
                    // NativeAdInteractionListener reports the clicks.
                    List<View> clickViews = new ArrayList<>();
                    clickViews.add(group);
                    List<View> creativeViews = new ArrayList<>();
                    creativeViews.add(group);
                    this.nativeAd.registerViewForInteraction(group, clickViews, creativeViews, new NativeAdInteractionListener());
                    // As in the express path, the auto show happens before onSuccess.
                    if (this.autoShow) {
                        this.show();
                    }
                }

                if (this.listener != null && this.ttAdNative != null) {
                    this.listener.onSuccess();
                }

            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }
    }

    /**
     * Tears down native and express state, container and dialog. It leaves interactionAd, adType,
     * the downloading flag and the cached ids untouched. It runs before each load and on every
     * close path.
     */
    private void releaseAd() {
        this.nativeAd = null;
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }

        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        this.dialog = null;
        if (this.expressAd != null) {
            // An exception from destroy propagates to the caller, and the remaining reset below is
            // then skipped.
            this.expressAd.destroy();
        }

        this.expressAd = null;
    }

    /**
     * The width comes from getExpressSize in dp: MATCH_PARENT and WRAP_CONTENT are kept, and a
     * positive value is converted to px. Zero or other negative values keep MATCH_PARENT. The
     * height is always WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        // For example, a 1080 px portrait screen at density 3.0 is 360 dp; getExpressSize returns
        // 330, which is then converted back to px.
        int width = this.getExpressSize().getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DensityUtil.dip2px(this.activity, width);
        }

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Returns the width in dp of the screen side that is shorter in the current orientation, minus
     * 30. With no activity, the width is 340 - 30 = 310.
     */
    private ADSize getExpressSize() {
        int width = 340;
        if (this.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (this.activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // Adding 0.5 before the int cast rounds to the nearest dp. For example, 1080
                    // px at density 2.75 gives 392.7 + 0.5, so 393, and the method returns 363.
                    width = (int) (metrics.widthPixels / metrics.density + 0.5F);
                    break;
                // Other orientations keep the 340 default.
                case Configuration.ORIENTATION_LANDSCAPE:
                    width = (int) (metrics.heightPixels / metrics.density + 0.5F);
            }
        }

        // -2 equals WRAP_CONTENT, and createLayoutParams reads only the width of the returned
        // size.
        return new ADSize(width - 30, -2);
    }

    @SneakyThrows
    private void checkActivity() {
        // The listener hears onError before the throw, so callers only log the exception.
        if (!ActivityUtil.isRunning(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception exception = new Exception("Activity is not running");
            Logger.error("ad", "adinterstitialTT.precondition", exception);
            throw exception;
        }
    }

    /**
     * A new dialog wraps container on each call, and any dialog already showing is dismissed
     * first. Because it is not cancelable, back presses and outside touches do not close it;
     * releaseAd does.
     */
    private void showDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        this.dialog = new Dialog(this.activity);
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        // The no-title feature must be requested before the dialog is shown or given content, or
        // Android throws.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.show();
        this.dialog.setContentView(this.container);
        // Window.setDimAmount exists from API 14. Older versions set dimAmount through the window
        // attributes and enable FLAG_DIM_BEHIND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.dialog.getWindow().setDimAmount(0.5F);
        } else {
            WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
            attributes.dimAmount = 0.5F;
            this.dialog.getWindow().setAttributes(attributes);
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // A transparent window lets only the ad's own background show over the dimmed activity.
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (this.isReport) {
            // Only types 1 and 2 reach this method, so any value other than 1 is reported as the
            // express form.
            if (this.adType == 1) {
                AdReporter.reportShow(this.activity, 2, 12, this.getImageTextPosId(this.activity));
            } else {
                AdReporter.reportShow(this.activity, 2, 11, this.getExpressPosId(this.activity));
            }
        }

    }

    /**
     * Close button handler for native and express ads. It tells the listener first, then releases.
     * A failed release is logged and tried once more, and a second failure is only printed.
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup group;

        private CloseClickListener(ViewGroup group) {
            this.group = group;
        }

        @Override
        public final void onClick(View view) {
            if (TtInterstitialAd.this.listener != null) {
                TtInterstitialAd.this.listener.onClose();
            }

            try {
                TtInterstitialAd.this.releaseAd();
            } catch (Exception e) {
                Logger.error("ad", "adnativecustomTT.closedClick", e);

                try {
                    TtInterstitialAd.this.releaseAd();
                } catch (Exception retryException) {
                    retryException.printStackTrace();
                }
            }

        }
    }

    /**
     * Reports clicks on the registered native view and shows a wait toast for a download ad while
     * a download runs. Creative clicks and show events are ignored here.
     */
    private class NativeAdInteractionListener implements TTNativeAd.AdInteractionListener {
        @Override
        public final void onAdClicked(View view, TTNativeAd ad) {
            if (ad != null) {
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && TtInterstitialAd.this.downloading) {
                    ActivityUtil.showToast(TtInterstitialAd.this.activity, "正在努力下载，请稍候");
                }

                if (TtInterstitialAd.this.isReport) {
                    AdReporter.reportClick(TtInterstitialAd.this.activity, 2, 12, TtInterstitialAd.this.getImageTextPosId(TtInterstitialAd.this.activity));
                }
            }

        }

        @Override
        public final void onAdCreativeClick(View view, TTNativeAd ad) {
        }

        @Override
        public final void onAdShow(TTNativeAd ad) {
        }
    }

    /**
     * Attached to native and express download ads. A toast appears only on the first active
     * callback of a download, and every end state clears the shared flag so the next click is not
     * treated as in progress.
     */
    final class DownloadListener implements TTAppDownloadListener {
        @Override
        public final void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
            if (!TtInterstitialAd.this.downloading) {
                TtInterstitialAd.this.downloading = true;
                ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载中...");
            }

        }

        @Override
        public final void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
            ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载失败");
            TtInterstitialAd.this.downloading = false;
        }

        @Override
        public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载完成");
            TtInterstitialAd.this.downloading = false;
        }

        @Override
        public final void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
            ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载暂停");
            TtInterstitialAd.this.downloading = false;
        }

        @Override
        public final void onIdle() {
            TtInterstitialAd.this.downloading = false;
        }

        @Override
        public final void onInstalled(String fileName, String appName) {
        }
    }

    /**
     * Receives express load results. Success goes to renderExpressAd; an error is logged and
     * reported with 11, then the plain interaction ad is loaded.
     */
    final class ExpressAdLoadListener implements TTAdNative.NativeExpressAdListener {
        @Override
        public final void onError(int code, String message) {
            Logger.error("ad", "adinterstitialTT.onNoAD无原生模板，取模板。", new Exception(code + message));
            if (TtInterstitialAd.this.isReport) {
                AdReporter.reportError(TtInterstitialAd.this.activity, 2, 11, TtInterstitialAd.this.getExpressPosId(TtInterstitialAd.this.activity), message);
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public final void run() {
                    // Posting to the main looper gives the Handler inside loadPlainAd a looper. An
                    // exception from it is only logged, so the listener is not told.
                    try {
                        TtInterstitialAd.this.loadPlainAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("ad", "adinterstitialTT.onNoAD无原生模板，取模板发生错误", e);
                    }

                }
            });
        }

        @Override
        public final void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            TtInterstitialAd.this.renderExpressAd(ads);
        }
    }

    /**
     * Receives native load results. Success goes to renderNativeAd; an error is reported with 12
     * and falls back to the express form.
     */
    final class NativeAdLoadListener implements TTAdNative.NativeAdListener {
        @Override
        public final void onError(int code, String message) {
            // The fallback below is posted with new Handler(), so it binds to the callback
            // thread's looper, unlike the main-looper post in ExpressAdLoadListener.
            Logger.error("ad", "adinterstitialTT.onNoAD无原生自渲染，取原生模板。", new Exception(code + message));
            if (TtInterstitialAd.this.isReport) {
                AdReporter.reportError(TtInterstitialAd.this.activity, 2, 12, TtInterstitialAd.this.getImageTextPosId(TtInterstitialAd.this.activity), message);
            }

            (new Handler()).post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        TtInterstitialAd.this.loadExpressAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("ad", "adinterstitialTT.onNoAD无原生自渲染，取原生模板发生错误", e);
                    }

                }
            });
        }

        @Override
        public final void onNativeAdLoad(List<TTNativeAd> ads) {
            TtInterstitialAd.this.renderNativeAd(ads);
        }
    }

    /**
     * Final stage of the fallback chain, for the plain interaction ad.
     */
    final class InteractionAdLoadListener implements TTAdNative.InteractionAdListener {
        @Override
        public final void onError(int code, String message) {
            Logger.error("ad", "adinterstitialTT.onNoAD", new Exception(code + "," + message));
            if (TtInterstitialAd.this.isReport) {
                AdReporter.reportError(TtInterstitialAd.this.activity, 2, 7, TtInterstitialAd.this.getInteractionPosId(TtInterstitialAd.this.activity), message);
            }

            // Among the three load listeners, only this one hands a load error to the listener;
            // the other two fall back to the next form.
            if (TtInterstitialAd.this.listener != null) {
                TtInterstitialAd.this.listener.onError(new ADError(code, message));
            }

        }

        @Override
        public final void onInteractionAdLoad(TTInteractionAd ad) {
            // Stored so that showAsPopupWindow can display it later; releaseAd leaves it set.
            TtInterstitialAd.this.interactionAd = ad;
            if (TtInterstitialAd.this.isReport) {
                AdReporter.reportLoaded(TtInterstitialAd.this.activity, 2, 7, TtInterstitialAd.this.getInteractionPosId(TtInterstitialAd.this.activity));
            }

            ad.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                @Override
                public final void onAdClicked() {
                    // Reads the field rather than a callback argument, so it checks the most
                    // recently loaded plain ad.
                    if (TtInterstitialAd.this.interactionAd != null) {
                        if (TtInterstitialAd.this.interactionAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && TtInterstitialAd.this.downloading) {
                            ActivityUtil.showToast(TtInterstitialAd.this.activity, "正在努力下载，请稍候");
                        }

                        if (TtInterstitialAd.this.isReport) {
                            AdReporter.reportClick(TtInterstitialAd.this.activity, 2, 7, TtInterstitialAd.this.getInteractionPosId(TtInterstitialAd.this.activity));
                        }
                    }

                }

                @Override
                public final void onAdShow() {
                }

                // Closing the SDK interstitial follows the close-button order: first onClose, then
                // releaseAd.
                @Override
                public final void onAdDismiss() {
                    if (TtInterstitialAd.this.listener != null) {
                        TtInterstitialAd.this.listener.onClose();
                    }

                    try {
                        TtInterstitialAd.this.releaseAd();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                // Unlike DownloadListener, this one shows the wait toast on every active callback
                // after the first while the download runs.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public final void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName) {
                        if (!TtInterstitialAd.this.downloading) {
                            TtInterstitialAd.this.downloading = true;
                            ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载中...");
                        } else {
                            ActivityUtil.showToast(TtInterstitialAd.this.activity, "正在努力下载，请稍候");
                        }

                    }

                    @Override
                    public final void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName) {
                        ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载失败");
                        TtInterstitialAd.this.downloading = false;
                    }

                    @Override
                    public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载完成");
                        TtInterstitialAd.this.downloading = false;
                    }

                    @Override
                    public final void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName) {
                        ActivityUtil.showToast(TtInterstitialAd.this.activity, "下载暂停");
                        TtInterstitialAd.this.downloading = false;
                    }

                    @Override
                    public final void onIdle() {
                        TtInterstitialAd.this.downloading = false;
                    }

                    @Override
                    public final void onInstalled(String fileName, String appName) {
                    }
                });
            }

            // In this path onSuccess comes before the auto show, the reverse of the native and
            // express paths.
            if (TtInterstitialAd.this.listener != null) {
                TtInterstitialAd.this.listener.onSuccess();
            }

            if (TtInterstitialAd.this.autoShow) {
                TtInterstitialAd.this.show();
            }

        }
    }
}
