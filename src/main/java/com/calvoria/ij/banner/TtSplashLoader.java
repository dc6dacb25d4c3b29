/*
 * Loads one full-screen splash ad into a caller-supplied container by trying up to three request
 * kinds in a fixed order: a self-rendered native image ad, then a template (express) ad, then the
 * SDK's own splash ad. The constructor starts with the first kind whose position id, looked up
 * through ADShow for the target, is non-empty. Each failure or unusable result falls through to
 * the next kind, and the splash kind reports its errors to the listener. loadMode must be set
 * before buildAdSlot runs, because buildAdSlot picks the code id and slot size from it.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.v.view.AdNativeSplash;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the fields activity, adContainer, skipContainer, target, listener, isStretch and
 * isReport inherited from ASplash. The request callbacks read them later, so they must stay set
 * while requests are in flight.
 */
public final class TtSplashLoader extends ASplash {

  /**
   * Created from the SDK ad manager for the activity. Every request path uses this instance, so it
   * must be assigned before loadNativeAd, loadTemplateAd or loadSplash runs.
   */
  private TTAdNative adNative;

  /**
   * Kept so the splash click handler can read the ad's interaction type when deciding whether to
   * show the busy-download toast.
   */
  private TTSplashAd splashAd;
  /**
   * Set by the first-non-video selection loop in each native callback, then used to fill the view,
   * attach the download callback and register clicks.
   */
  TTNativeAd nativeAd;

  /**
   * Number of native ads asked for per native request; the splash request asks for exactly one
   * instead, see buildAdSlot.
   */
  private int adCount = 3;
  /**
   * 0=splash,
   * 1=native,
   * 2=template
   */
  private int loadMode = -1;

  /**
   * Passed to loadSplashAd as the SDK wait limit. The constructor replaces 0 with 3000.
   */
  private int timeoutMillis = 0;

  /**
   * Position-id caches filled lazily by their getters; while a cache holds an empty string, the
   * lookup is repeated on the next call.
   */
  private String splashPosId = "";
  private String nativePosId = "";
  private String templatePosId = "";

  /**
   * True from the first active-download progress event until the next idle, pause, failure or
   * finish event. It is written by AppDownloadCallback and read by the splash click handler.
   */
  private boolean downloading = false;

  /**
   * Private, so instances can only be built through the argument-taking constructor.
   */
  private TtSplashLoader() {
  }

  /**
   * Stores the arguments in the inherited fields, validates them, then starts the first request
   * kind whose position id is non-empty; results come back through the SDK listener callbacks. A
   * failing precondition calls listener.onError and then throws out of the constructor unchecked.
   */
  public TtSplashLoader(final Activity activity, final ViewGroup adContainer, View skipContainer, int timeoutMillis, boolean isStretch,
                        String target, final ADSplashListener listener) {
    this.activity = activity;
    this.adContainer = adContainer;
    this.skipContainer = skipContainer;
    this.timeoutMillis = timeoutMillis;
    this.target = target;
    this.listener = listener;
    this.isStretch = isStretch;
    // 0 means no timeout was chosen; for example, passing 0 makes the later splash request wait
    // 3000 ms.
    if (this.timeoutMillis == 0) {
      this.timeoutMillis = 3000;
    }
    // Runs before createAdNative, so a stopped activity or missing container never reaches the
    // SDK.
    checkPreconditions();
    // Read once here; every AdReporter call in all three paths is gated on this value.
    isReport = ADShow.isReport(this.activity);

    adNative = TTAdSdk.getAdManager().createAdNative(this.activity);
    // Native kind first, taken only when the native position id resolves non-empty. The second
    // checkPreconditions call repeats the same checks just before the request.
    if (!ActivityUtil.isEmpty(getNativePosId(activity))) {
      checkPreconditions();
      // Must be set before buildAdSlot so the slot carries the native id, native type 2 and
      // adCount.
      loadMode = 1;
      adNative.loadNativeAd(buildAdSlot(), new TTAdNative.NativeAdListener() {
        @Override
        public void onNativeAdLoad(List<TTNativeAd> ads) {
          // An empty response falls back to the template kind. The try/catch swallows the
          // unchecked exception loadTemplateAd throws when its precondition check fails, after
          // that check has already sent onError to the listener.
          if (ads == null || ads.size() == 0) {
            try {
              loadTemplateAd();
            } catch (Exception e) {
              e.printStackTrace();
            }
            return;
          }
          // Picks the first ad whose image mode is not video; for modes [video, image, image],
          // index 1 is chosen and the loop stops.
          for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) {
              //不要视频
            } else {
              nativeAd = ads.get(i);
              break;
            }
          }
          // An all-video response, or an ad without images, cannot fill the image view, so these
          // also fall back to the template kind.
          if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
            try {
              loadTemplateAd();
            } catch (Exception e) {
              e.printStackTrace();
            }
            return;
          }
          // Loaded is reported only once a usable image ad exists, using the same (2, 9) pair that
          // looked up the native id.
          if (isReport)
            AdReporter.reportLoaded(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity));
          // Clears earlier content. checkPreconditions has already rejected a null container, and
          // the unguarded addView below relies on that.
          if (TtSplashLoader.this.adContainer != null)
            TtSplashLoader.this.adContainer.removeAllViews();
          AdNativeSplash adNativeSplash = new AdNativeSplash(TtSplashLoader.this.activity);
          ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          TtSplashLoader.this.adContainer.addView(adNativeSplash, layoutParams);
          // Configures the view with the stretch flag, the caller's skip view and listener, the
          // SDK logo when present, and the first image URL of the chosen ad.
          adNativeSplash.setImageScaleType(TtSplashLoader.this.isStretch);
          adNativeSplash.setSkipView(TtSplashLoader.this.skipContainer);
          adNativeSplash.setListener(TtSplashLoader.this.listener);
          if (nativeAd.getAdLogo() != null)
            adNativeSplash.setLogoImage(nativeAd.getAdLogo());
          adNativeSplash.setImage(nativeAd.getImageList().get(0).getImageUrl());

          //绑定事件
          if (nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            // Download-type ads get the activity plus a callback that drives the downloading flag
            // and the progress toasts.
            nativeAd.setActivityForDownloadApp(TtSplashLoader.this.activity);
            nativeAd.setDownloadListener(new AppDownloadCallback());
          }
          // 可以被点击的view
          List<View> clickViewList = new ArrayList<>();
          // The whole AdNativeSplash is the single clickable view; the creative view list stays
          // empty.
          clickViewList.add(adNativeSplash);

          // 触发创意广告的view（点击下载或拨打电话）
          List<View> creativeViewList = new ArrayList<>();

          // The SDK reports clicks and impressions through this listener. Clicks reach the caller
          // and AdReporter, while impressions go to AdReporter only.
          nativeAd.registerViewForInteraction(adNativeSplash, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
              if (TtSplashLoader.this.listener != null) {
                TtSplashLoader.this.listener.onClicked();
              }
              if (isReport)
                AdReporter.reportClick(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity));
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
              if (isReport)
                AdReporter.reportShow(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity));
            }
          });
          // The skip view is shown for native content; the splash path instead hides it, because
          // that ad view comes from the SDK.
          if (TtSplashLoader.this.skipContainer != null)
            TtSplashLoader.this.skipContainer.setVisibility(View.VISIBLE);

          // In this path, success is signalled right after the view is built and bound, not from
          // the SDK's onAdShow.
          if (TtSplashLoader.this.listener != null && TtSplashLoader.this.activity != null) {
            TtSplashLoader.this.listener.onSuccess();
          }
        }

        @Override
        public void onError(int code, String message) {
          // Any native error is logged and reported with the native id, then handled like an empty
          // response by falling back to templates.
          Logger.debug("ad", "没有原生自渲染，取模板");
          if (isReport)
            AdReporter.reportError(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity), message);
          try {
            loadTemplateAd();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      return;
    }
    // Without a native id, the template kind is tried next; with neither id, the splash kind.
    if (!ActivityUtil.isEmpty(getTemplatePosId(this.activity))) {
      loadTemplateAd();
      return;
    }
    loadSplash();
  }

  /**
   * Runs the same request chain as the constructor body, using the stored fields. Unlike the
   * constructor, it neither defaults a zero timeout nor runs checkPreconditions before
   * createAdNative.
   */
  private void loadAd() {
    isReport = ADShow.isReport(activity);
    adNative = TTAdSdk.getAdManager().createAdNative(activity);
    if (!ActivityUtil.isEmpty(getNativePosId(activity))) {
      checkPreconditions();
      loadMode = 1;
      adNative.loadNativeAd(buildAdSlot(), new TTAdNative.NativeAdListener() {
        @Override
        public void onNativeAdLoad(List<TTNativeAd> ads) {
          if (ads == null || ads.size() == 0) {
            try {
              loadTemplateAd();
            } catch (Exception e) {
              e.printStackTrace();
            }
            return;
          }
          for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) {
              //不要视频
            } else {
              nativeAd = ads.get(i);
              break;
            }
          }
          if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
            try {
              loadTemplateAd();
            } catch (Exception e) {
              e.printStackTrace();
            }
            return;
          }
          if (isReport)
            AdReporter.reportLoaded(activity, 2, 9, getNativePosId(activity));
          if (adContainer != null)
            adContainer.removeAllViews();
          AdNativeSplash adNativeSplash = new AdNativeSplash(activity);
          ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          adContainer.addView(adNativeSplash, layoutParams);
          adNativeSplash.setImageScaleType(isStretch);
          adNativeSplash.setSkipView(skipContainer);
          adNativeSplash.setListener(listener);
          if (nativeAd.getAdLogo() != null)
            adNativeSplash.setLogoImage(nativeAd.getAdLogo());
          adNativeSplash.setImage(nativeAd.getImageList().get(0).getImageUrl());

          //绑定事件
          if (nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            nativeAd.setActivityForDownloadApp(activity);
            nativeAd.setDownloadListener(new AppDownloadCallback());
          }
          // 可以被点击的view
          List<View> clickViewList = new ArrayList<>();
          clickViewList.add(adNativeSplash);

          // 触发创意广告的view（点击下载或拨打电话）
          List<View> creativeViewList = new ArrayList<>();

          nativeAd.registerViewForInteraction(adNativeSplash, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
              if (listener != null) {
                listener.onClicked();
              }
              if (isReport)
                AdReporter.reportClick(activity, 2, 9, getNativePosId(activity));
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
              if (isReport)
                AdReporter.reportShow(activity, 2, 9, getNativePosId(activity));
            }
          });
          if (skipContainer != null)
            skipContainer.setVisibility(View.VISIBLE);

          // Success requires both a listener and a non-null activity, as in the constructor's
          // native callback.
          if (listener != null && TtSplashLoader.this.activity != null) {
            listener.onSuccess();
          }
        }

        @Override
        public void onError(int code, String message) {
          Logger.debug("ad", "没有原生自渲染，取模板");
          if (isReport)
            AdReporter.reportError(activity, 2, 9, getNativePosId(activity), message);
          try {
            loadTemplateAd();
          } catch (Exception e) {
            e.printStackTrace();
          }

        }
      });
      return;
    }

    if (!ActivityUtil.isEmpty(getTemplatePosId(activity))) {
      loadTemplateAd();
      return;
    }
    loadSplash();
  }

  /**
   * Asks ADShow for the splash id only while the cache is empty, logging an error each time the
   * lookup returns empty; a found id is returned from the cache on later calls.
   */
  private String getSplashPosId(Context context) {
    if (TextUtils.isEmpty(splashPosId)) {
      splashPosId = ADShow.getInstance().getPOSID(context, 2, this.target, 2);
      if (TextUtils.isEmpty(splashPosId))
        Logger.error("ad", "开屏ID空", new Exception("2->2-> null"));
    }
    return splashPosId;
  }

  /**
   * Listener for the final stage. There is no further kind to try, so failures go straight to the
   * caller as ADError.
   */
  final class TtSplashCallback implements TTAdNative.SplashAdListener {
    @Override
    public void onError(int code, String message) {
      // Passes the SDK error code and message to the listener unchanged.
      Logger.error("ad", "adsplashTT.onNoAD", new Exception(code + "," + message));
      if (isReport)
        AdReporter.reportError(TtSplashLoader.this.activity, 2, 2, getSplashPosId(TtSplashLoader.this.activity), message);
      if (listener != null)
        listener.onError(new ADError(code, message));
    }

    @Override
    public void onTimeout() {
      // A timeout after timeoutMillis reaches the caller as ADError with code -1.
      Logger.error("ad", "adsplashTT.onNoAD", new Exception("-1,加载超时"));
      if (isReport)
        AdReporter.reportError(TtSplashLoader.this.activity, 2, 2, getSplashPosId(TtSplashLoader.this.activity), "加载超时");
      if (listener != null)
        listener.onError(new ADError(-1, "超时"));
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
      // A null ad is ignored silently; neither onError nor onSuccess is sent in that case.
      if (ad == null)
        return;
      if (isReport)
        AdReporter.reportLoaded(TtSplashLoader.this.activity, 2, 2, getSplashPosId(TtSplashLoader.this.activity));
      // Stored before the interaction listener is attached, so the click handler below can read
      // it.
      splashAd = ad;
      View splashView = ad.getSplashView();
      //把开屏广告的view添加到容器中
      TtSplashLoader.this.adContainer.removeAllViews();
      TtSplashLoader.this.adContainer.addView(splashView);

      // Hides the caller's skip view, leaving only the view the SDK provides.
      if (skipContainer != null && skipContainer.getVisibility() == View.VISIBLE)
        skipContainer.setVisibility(View.GONE);
      if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD)
        ad.setDownloadListener(new AppDownloadCallback());
      ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, int type) {
          if (listener != null) {
            listener.onClicked();
          }

          // 下载类广告正在下载时给出提示
          if (splashAd != null && splashAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading) {
            ActivityUtil.showToast(activity, "正在努力下载，请稍候");
          }
          if (isReport)
            AdReporter.reportClick(activity, 2, 2, getSplashPosId(activity));
        }

        @Override
        public void onAdShow(View view, int type) {
          // The splash path signals success on the SDK's show event rather than on load.
          if (listener != null) {
            listener.onSuccess();
          }
          if (isReport)
            AdReporter.reportShow(activity, 2, 2, getSplashPosId(activity));
        }

        // Both skipping and the countdown ending count as dismissal for the caller.
        @Override
        public void onAdSkip() {
          if (listener != null) {
            listener.onDismissed();
          }
        }

        @Override
        public void onAdTimeOver() {
          if (listener != null) {
            listener.onDismissed();
          }
        }
      });
    }
  }

  /**
   * Last request kind. It sets loadMode to 0 before buildAdSlot, so the slot uses the splash id
   * and an ad count of 1.
   */
  private void loadSplash() {
    // The clearing is posted through runOnUiThread, which runs it at once when already on the UI
    // thread and queues it otherwise.
    if (adContainer != null && activity != null)
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          adContainer.removeAllViews();
        }
      });
    loadMode = 0;
    // An empty id stops here and no request goes out; the listener, if any, is told.
    if (ActivityUtil.isEmpty(getSplashPosId(activity))) {
      if (listener != null)
        listener.onError(new ADError(-1, "广告条ID空"));
      return;
    }
    // The request is reported only after the id is known to be non-empty.
    if (isReport)
      AdReporter.reportRequest(activity, 2, 2, getSplashPosId(activity));
    // Each request gets a new TtSplashCallback to handle its result, and timeoutMillis bounds the
    // wait.
    adNative.loadSplashAd(buildAdSlot(), new TtSplashCallback(), timeoutMillis);
  }

  /**
   * Cached lazily like the splash id, but an empty result is only logged at debug level, because
   * an empty native id just means the native kind is skipped.
   */
  final String getNativePosId(Context context) {
    if (TextUtils.isEmpty(nativePosId)) {
      nativePosId = ADShow.getInstance().getPOSID(context, 9, this.target, 2);
      if (TextUtils.isEmpty(nativePosId))
        Logger.debug("ad", "开屏原生ID空 2->9-> null");
    }
    return nativePosId;
  }

  /**
   * Same caching for the template id; an empty result means the template kind is skipped when
   * choosing the first request.
   */
  private String getTemplatePosId(Context context) {
    if (TextUtils.isEmpty(templatePosId)) {
      templatePosId = ADShow.getInstance().getPOSID(context, 14, this.target, 2);
      if (TextUtils.isEmpty(templatePosId))
        Logger.debug("ad", "开屏原生模板ID空 2->14-> null");
    }
    return templatePosId;
  }

  /**
   * Makes the native request alone, with the same selection and fallbacks as the constructor's
   * native branch. It assumes adNative has already been created.
   */
  private void loadNativeAd() {
    checkPreconditions();
    loadMode = 1;
    adNative.loadNativeAd(buildAdSlot(), new TTAdNative.NativeAdListener() {
      @Override
      public void onNativeAdLoad(List<TTNativeAd> ads) {
        if (ads == null || ads.size() == 0) {
          try {
            loadTemplateAd();
          } catch (Exception e) {
            e.printStackTrace();
          }
          return;
        }
        for (int i = 0; i < ads.size(); i++) {
          if (ads.get(i).getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) {
            //不要视频
          } else {
            nativeAd = ads.get(i);
            break;
          }
        }
        if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
          try {
            loadTemplateAd();
          } catch (Exception e) {
            e.printStackTrace();
          }
          return;
        }
        if (isReport)
          AdReporter.reportLoaded(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity));
        if (TtSplashLoader.this.adContainer != null)
          TtSplashLoader.this.adContainer.removeAllViews();
        AdNativeSplash adNativeSplash = new AdNativeSplash(TtSplashLoader.this.activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TtSplashLoader.this.adContainer.addView(adNativeSplash, layoutParams);
        adNativeSplash.setImageScaleType(isStretch);
        adNativeSplash.setSkipView(TtSplashLoader.this.skipContainer);
        adNativeSplash.setListener(listener);
        if (nativeAd.getAdLogo() != null)
          adNativeSplash.setLogoImage(nativeAd.getAdLogo());
        adNativeSplash.setImage(nativeAd.getImageList().get(0).getImageUrl());

        //绑定事件
        if (nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
          nativeAd.setActivityForDownloadApp(TtSplashLoader.this.activity);
          nativeAd.setDownloadListener(new AppDownloadCallback());
        }
        // 可以被点击的view
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(adNativeSplash);

        // 触发创意广告的view（点击下载或拨打电话）
        List<View> creativeViewList = new ArrayList<>();

        nativeAd.registerViewForInteraction(adNativeSplash, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
          @Override
          public void onAdClicked(View view, TTNativeAd ad) {
            if (listener != null) {
              listener.onClicked();
            }
            if (isReport)
              AdReporter.reportClick(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity));
          }

          @Override
          public void onAdCreativeClick(View view, TTNativeAd ad) {
          }

          @Override
          public void onAdShow(TTNativeAd ad) {
            if (isReport)
              AdReporter.reportShow(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity));
          }
        });
        if (TtSplashLoader.this.skipContainer != null)
          TtSplashLoader.this.skipContainer.setVisibility(View.VISIBLE);

        if (listener != null && TtSplashLoader.this.activity != null) {
          listener.onSuccess();
        }
      }

      @Override
      public void onError(int code, String message) {
        Logger.debug("ad", "没有原生自渲染，取模板");
        if (isReport)
          AdReporter.reportError(TtSplashLoader.this.activity, 2, 9, getNativePosId(TtSplashLoader.this.activity), message);
        try {
          loadTemplateAd();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * Middle request kind, called by the native callbacks as their fallback. Failure, an empty or
   * all-video response and a render failure all move on to loadSplash.
   */
  final void loadTemplateAd() {
    // May throw unchecked after notifying the listener; the callbacks that call this method wrap
    // it in try/catch.
    checkPreconditions();
    loadMode = 2;
    // Each fallback below wraps loadSplash in try/catch, so any exception from it is printed
    // rather than thrown into the SDK callback.
    adNative.loadNativeExpressAd(buildAdSlot(), new TTAdNative.NativeExpressAdListener() {
      @Override
      public void onError(int code, String message) {
        Logger.debug("ad", "没有原生模板，取splashTT");
        if (isReport)
          AdReporter.reportError(TtSplashLoader.this.activity, 2, 14, getTemplatePosId(TtSplashLoader.this.activity), message);
        try {
          loadSplash();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        if (list == null || list.size() == 0) {
          try {
            loadSplash();
          } catch (Exception e) {
            e.printStackTrace();
          }
          return;
        }

        // Same first-non-video selection as the native path; only the video check applies here,
        // with no image-list check.
        TTNativeExpressAd templateAd = null;
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) {
            //不要视频
          } else {
            templateAd = list.get(i);
            break;
          }
        }
        if (templateAd == null) {
          try {
            loadSplash();
          } catch (Exception e) {
            e.printStackTrace();
          }
          return;
        }
        if (isReport)
          AdReporter.reportLoaded(TtSplashLoader.this.activity, 2, 14, getTemplatePosId(TtSplashLoader.this.activity));
        // Attached before render() is called, so the render outcome reaches onRenderSuccess or
        // onRenderFail.
        templateAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
          @Override
          public void onAdClicked(View view, int type) {
            // Template clicks are only reported to AdReporter; the caller's listener gets no
            // onClicked, and onAdDismiss and onAdShow do nothing.
            if (isReport)
              AdReporter.reportClick(TtSplashLoader.this.activity, 2, 14, getTemplatePosId(TtSplashLoader.this.activity));
          }

          @Override
          public void onAdDismiss() {
          }

          @Override
          public void onAdShow(View view, int type) {

          }

          // A failed render moves on to the splash kind.
          @Override
          public void onRenderFail(View view, String msg, int code) {//渲染失败
            try {
              loadSplash();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onRenderSuccess(View view, float width, float height) {
            // Puts the rendered SDK view into the AdNativeSplash ad-view container and sets the
            // image container to INVISIBLE. Nothing is shown and no success is sent if adContainer
            // is null.
            if (TtSplashLoader.this.adContainer != null) {
              TtSplashLoader.this.adContainer.removeAllViews();
              AdNativeSplash adNativeSplash = new AdNativeSplash(TtSplashLoader.this.activity);
              ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
              TtSplashLoader.this.adContainer.addView(adNativeSplash, layoutParams);
              adNativeSplash.setImageScaleType(isStretch);
              adNativeSplash.setSkipView(TtSplashLoader.this.skipContainer);
              adNativeSplash.setListener(listener);
              adNativeSplash.imageContainer.setVisibility(View.INVISIBLE);
              adNativeSplash.adViewContainer.setVisibility(View.VISIBLE);
              adNativeSplash.setAdView(view);
              if (TtSplashLoader.this.skipContainer != null)
                TtSplashLoader.this.skipContainer.setVisibility(View.VISIBLE);

              if (listener != null && TtSplashLoader.this.activity != null) {
                listener.onSuccess();
              }
            }
          }
        });
        templateAd.render();
        //绑定事件
        if (templateAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
          // Attached after render() is requested; like the other kinds, it only updates the
          // downloading flag and shows toasts.
          templateAd.setDownloadListener(new AppDownloadCallback());
        }
      }
    });
  }

  /**
   * Builds the request slot for the current loadMode, so callers must set loadMode first. Portrait
   * keeps 1080x1920 and landscape uses 1280x755. Any other orientation value takes the screen
   * width with height 1920, and with no activity the 1080x1920 default stays.
   */
  private AdSlot buildAdSlot() {
    int imageWidth = 1080;
    int imageHeight = 1920;
    if (activity != null) {
      DisplayMetrics dm = new DisplayMetrics();
      // Reads the default display's pixel size; widthPixels is used only in the default
      // orientation case.
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      int orientation = activity.getResources().getConfiguration().orientation;
      int displayWidth = dm.widthPixels;
      switch (orientation) {
        case Configuration.ORIENTATION_LANDSCAPE: {
          imageWidth = 1280;
          imageHeight = 755;
          break;
        }
        case Configuration.ORIENTATION_PORTRAIT: {
          break;
        }
        default: {
          imageWidth = displayWidth;
          break;
        }
      }
    }
    AdSlot.Builder builder = new AdSlot.Builder()
            //广告支持深度连接返回
            .setSupportDeepLink(true)
            //设置期望view的宽高，单位px
            .setImageAcceptedSize(imageWidth, imageHeight);
    String codeId;
    // Mode 1 uses the native id, native type 2 and adCount. Mode 2 uses the template id and the
    // screen size converted to dp through DensityUtil. Anything else, including the initial -1,
    // uses the splash id with one ad.
    if (loadMode == 1) {
      codeId = getNativePosId(this.activity);
      builder.setNativeAdType(2);
      builder.setAdCount(adCount);
    } else if (loadMode == 2) {
      codeId = getTemplatePosId(this.activity);
      // 模板广告view的期望大小，单位dp，取屏幕大小
      DisplayMetrics dm = new DisplayMetrics();
      this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      int displayWidth = dm.widthPixels;
      int displayHeight = dm.heightPixels;
      builder.setExpressViewAcceptedSize(DensityUtil.px2dip(this.activity,displayWidth), DensityUtil.px2dip(this.activity,displayHeight));
    } else {
      codeId = getSplashPosId(this.activity);
      builder.setAdCount(1);
    }
    builder.setCodeId(codeId);
    return builder.build();
  }

  /**
   * Download listener shared by all three kinds. Its events show toasts and update the downloading
   * flag that the splash click handler reads.
   */
  final class AppDownloadCallback implements TTAppDownloadListener {
    @Override
    public void onIdle() {
      downloading = false;
    }

    @Override
    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
      // Progress events repeat during a download; the flag limits the toast to the first event
      // until an idle, pause, failure or finish resets it.
      if (!downloading) {
        downloading = true;
        ActivityUtil.showToast(activity, "下载中...");
      }
    }

    @Override
    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
      ActivityUtil.showToast(activity, "下载暂停");
      downloading = false;
    }

    @Override
    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
      ActivityUtil.showToast(activity, "下载失败");
      downloading = false;
    }

    @Override
    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
      ActivityUtil.showToast(activity, "下载完成");
      downloading = false;
    }

    /**
     * Installation needs no action here.
     */
    @Override
    public void onInstalled(String fileName, String appName) {
    }
  }

  /**
   * Runs three checks in order: the activity is running, the container is present, and the stored
   * APPID1 preference is non-empty. Each failure calls listener.onError with ADError(-1, ...) and
   * throws. The APPID check fails only when a listener exists, so with no listener an empty value
   * passes.
   */
  private void checkPreconditions() {
    try {
      if (!ActivityUtil.isRunning(activity)) {
        if (listener != null)
          listener.onError(new ADError(-1, "Activity is not running"));
        Exception e = new Exception("Activity is not running");
        Logger.error("ad", "adsplashTT.precondition", e);
        throw e;
      }
      if (adContainer == null) {
        if (listener != null)
          listener.onError(new ADError(-1, "广告容器不能为null"));
        Exception e = new Exception("广告容器不能为null");
        Logger.error("ad", "adsplashTT.precondition", e);
        throw e;
      }
      if (ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
              && listener != null) {
        listener.onError(new ADError(-1, "网盟AppId空"));
        throw new Exception("网盟AppId空");
      }
    } catch (Throwable t) {
      // Rethrows whatever was thrown above without wrapping it. The throw keyword tells the
      // compiler this method never completes normally at that point.
      throw sneakyThrow(t);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At the call site T is inferred as RuntimeException, and the erased cast performs no check at
    // run time, so the original exception object propagates as it is.
    throw (T) thrown;
  }
}
