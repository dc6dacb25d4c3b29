/*
 * Loads one banner ad from the ad SDK into a container view and keeps it refreshed, using one of
 * three request kinds: self-rendered native ads (loadMode 1), template (express) ads (loadMode 2)
 * and the SDK's own banner (loadMode 0). Each constructor finds or creates the container, takes
 * its size and calls initAd, which picks the first kind with a configured position ID; the
 * listeners fall back from native to template to plain banner on failure. Each load wraps the ad
 * in an AdNativeBanner, adds it to bannerContainer, applies the stored colors and close setting,
 * then notifies the ADListener. Native successes, retry paths and setRefresh schedule refreshTask,
 * which reloads only while the app process is foreground or visible.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.calvoria.ij.ads.AdSlot2;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.ImageLoader;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.v.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.List;

public final class TTBanner extends ABanner {
	
	
	/**
	 * Created once in initAd; loadAd and the refresh path request nothing while it is null, so no
	 * ad loads unless initAd got past its AppId check.
	 */
	private TTAdNative ttAdNative;
	/**
	 * The SDK banner from the latest mode-0 load; its slide interval is set to 0 when it is
	 * replaced or destroyed.
	 */
	private TTBannerAd bannerAd;


	/**
	 * banner广告ID
	 */
	private String posIdFallback ="";
	/**
	 * banner广告ID 模板
	 */
	private String posIdExpress ="";
	/**
	 * banner广告ID 自渲染
	 */
	private String posIdNative ="";


	/**
	 * 原生广告
	 */
	private TTNativeAd nativeAd = null;
	/**
	 * 模板广告
	 */
	private TTNativeExpressAd expressAd=null;



	/**
	 * 广告个数
	 */
	private int adCount =1;
	/**
	 * 请求是否没有得到有效广告
	 */
	private boolean loadPending = true;

	/**
	 * 0：banner;1：自渲染；2：模板
	 */
	private int loadMode = -1;

	/**
	 * banner 刷新
	 */
	private Handler refreshHandler = new Handler() {
		// Messages come from refreshTask's worker thread: 1 when the process is foreground or
		// visible, 0 when it is in the background, -1 when the check threw. 0 and -1 only
		// reschedule refreshTask after refresh seconds (refresh 30 gives 30000 ms); 1 reloads.
		// Because the handler runs on the thread that created it, loadAd runs there and not on the
		// worker. In mode 0 with a banner shown, 0 and -1 do not reschedule, since that mode
		// rotates through the SDK banner's slide interval.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
			case 0:
				if (bannerView != null && loadMode == 0) {
					return;
				}
				try {
					refreshHandler.removeCallbacks(refreshTask);
					if (refresh > 0) {
						refreshHandler.postDelayed(refreshTask, refresh * 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				if (ttAdNative == null) {
					return;
				}
				// Checked again because the activity may have stopped between the background check
				// and the arrival of this message.
				if (!ActivityUtil.isRunning(activity)) {
					return;
				}
				loadAd();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Bails out when the activity is gone; isDestroyed exists only from API 17, hence the version
	 * guard. The process lookup runs on a new thread and reports back through sendEmptyMessage, so
	 * the load itself starts on the handler's thread.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			boolean isDestroy = activity == null || activity.isFinishing();
			if (!isDestroy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				isDestroy = activity.isDestroyed();
			}
			if (ttAdNative == null || isDestroy) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
						// Only the entry whose processName equals the package name is checked;
						// with no match no message is sent and the loop stops until something
						// reschedules it. A null process list throws into the catch, which sends
						// -1.
						for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
							if (appProcess.processName.equals(activity.getPackageName())) {
								if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
										|| appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
									refreshHandler.sendEmptyMessage(1);
									Logger.debug("ad", "loop banner FOREGROUND");
								} else {
									refreshHandler.sendEmptyMessage(0);
									Logger.debug("ad", "loop banner BACKGROUND");
								}
								break;
							}
						}
					} catch (Exception e) {
						refreshHandler.sendEmptyMessage(-1);
						Logger.debug("ad", "loop banner err:" + e);
					}
				}
			}).start();
		}
	};
	/**
	 * 是否正在下载
	 */
	private boolean downloading = false;

	private TTBanner() {
	}

	/**
	 * Uses a caller-supplied container; a positive layout height or width replaces the 50dp
	 * default height or the unset width, while MATCH_PARENT or WRAP_CONTENT (negative values) keep
	 * the defaults. destroyBanner runs before any field is set, so here it only clears the refresh
	 * callback. A null container makes initAd's precondition check fail.
	 */
	public TTBanner(Activity activity, ViewGroup bannerContainer, final boolean autoShow, String target,
			final ADListener listener) throws Exception {

		try {
			this.destroyBanner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.bannerContainer = bannerContainer;
		this.listener = listener;
		this.target = target;

		defaultHeight = DensityUtil.dip2px(activity, 50.0F);

		if (bannerContainer != null && bannerContainer.getLayoutParams() != null) {
			int h = bannerContainer.getLayoutParams().height;
			if (h > 0) {
				this.defaultHeight = h;
			}
			int w = bannerContainer.getLayoutParams().width;
			if (w > 0) {
				this.defaultWidth = w;
			}
		}
		this.initAd();
	}

	/**
	 * Builds its own FrameLayout and adds it over the activity content at the top or bottom,
	 * shifted by offset pixels as a margin; any position other than TOP is treated as bottom.
	 * isWindow tells destroyBanner to detach this container from its parent as well.
	 */
	public TTBanner(Activity activity, BannerPosition pos, int offset, final boolean autoShow, String target,
			final ADListener listener) throws Exception {
		try {
			this.destroyBanner();
		} catch (Exception e) {
			Logger.error("ad", "initBannerTT.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;

		defaultHeight = DensityUtil.dip2px(activity, 50.0F);

		if (this.activity != null) {
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.defaultHeight);
			int gravity = Gravity.TOP;
			if (pos == BannerPosition.TOP) {
				llp.topMargin = offset;
				gravity = Gravity.TOP | Gravity.CENTER;
			} else {
				llp.bottomMargin = offset;
				gravity = Gravity.BOTTOM | Gravity.CENTER;
			}
			llp.gravity = gravity;

			this.bannerContainer = new FrameLayout(activity);
			this.activity.addContentView(this.bannerContainer, llp);
			this.isWindow = true;
		}
		this.initAd();
	}

	/**
	 * A lookup that returns null leaves bannerContainer null, so initAd's precondition check
	 * fails; only an exception during the lookup or the layout-param read becomes the
	 * container-not-found exception here.
	 */
	public TTBanner(Activity activity, int bannerId, final boolean autoShow, String target, final ADListener listener)
			throws Exception {
		try {
			this.destroyBanner();
		} catch (Exception e) {
			Logger.error("ad", "initBannerTT.destory", e);
		}
		this.activity = activity;
		this.autoShow = autoShow;
		this.listener = listener;
		this.target = target;

		defaultHeight = DensityUtil.dip2px(activity, 50.0F);

		if (this.activity != null) {
			try {
				this.bannerContainer = this.activity.findViewById(bannerId);
				if (bannerContainer != null) {
					int h = bannerContainer.getLayoutParams().height;
					if (h > 0) {
						this.defaultHeight = h;
					}
					int w = bannerContainer.getLayoutParams().width;
					if (w > 0) {
						this.defaultWidth = w;
					}
				}
			} catch (Exception e) {
				Logger.error("ad", "initBannerTT", e);
				this.bannerContainer = null;
				throw new Exception("初始化失败,广告容器未找到");
			}

		}
		this.initAd();
	}
	
	
	
	private void initAd() throws Exception {
		
		// Throws (through sneakyThrow) when the activity is not running or there is no container,
		// after telling the listener.
		this.checkPreconditions();
    	
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(activity);
		// An empty APPID1 preference stops initialisation with an error, but only when a listener
		// is set; without one the code goes on.
		if (ActivityUtil.isEmpty(pre.getString("APPID1", "")) && listener != null) {
			listener.onError(new ADError(-1, "网盟AppId空"));
			return;
		}

        this.isReport = ADShow.isReport(activity);
		ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        // The native position ID takes priority, then the template ID, and the plain banner is the
        // fallback; each resolve call also caches the ID and may set showClose from its slot.
        if(!ActivityUtil.isEmpty(this.resolveNativePosId(activity))){
            switchToNativeAd();
            return;
        }
        if(!ActivityUtil.isEmpty(this.resolveExpressPosId(activity))){
            switchToExpressAd();
            return;
        }

        this.loadBannerDelayed();
	}
	/**
	 * @return the posIdFallback
	 */
	private String resolveBannerPosId(Context context) {
		// Lazy lookup: while the cached ID is empty it asks ADShow on every call, so an
		// unconfigured slot is re-queried and logged each time. The first successful lookup sets
		// showClose from the slot's closeFlag (1 means shown), replacing any earlier setShowClose
		// value.
		if (TextUtils.isEmpty(posIdFallback)) {
			posIdFallback = ADShow.getInstance().getPOSID(context, 0, target, 2);
			if(TextUtils.isEmpty(posIdFallback)){
				Logger.error("ad", "广告条ID空", new Exception("2->0-> null"));
			}else{
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 0, target, 2);
				if(slot != null){
					showClose = (slot.closeFlag==1);
				}
			}
		}
		return posIdFallback;
	}
	/**
	 * @return the posIdNative
	 */
	private String resolveNativePosId(Context context) {
		// Same lazy lookup and showClose rule as resolveBannerPosId with a different slot kind
		// argument; a missing ID only logs at info level.
		if (TextUtils.isEmpty(posIdNative)) {
			posIdNative = ADShow.getInstance().getPOSID(context, 10, target, 2);
			if(TextUtils.isEmpty(posIdNative)){
				Logger.info("ad", "广告条ID空 2->10-> null");
			}else{
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 10, target, 2);
				if(slot != null){
					showClose = (slot.closeFlag==1);
				}
			}
		}
		return posIdNative;
	}
	/**
	 * @return the posIdExpress
	 */
	private String resolveExpressPosId(Context context) {
		// Same lazy lookup and showClose rule as the other resolvers, for template ads.
		if (TextUtils.isEmpty(posIdExpress)) {
			posIdExpress = ADShow.getInstance().getPOSID(context, 3, target, 2);
			if(TextUtils.isEmpty(posIdExpress)){
				Logger.info("ad", "广告条ID空 2->3-> null");
			}else{
				AdSlot2 slot = ADShow.getInstance().getSlot(context, 3, target, 2);
				if(slot != null){
					showClose = (slot.closeFlag==1);
				}
			}
		}
		return posIdExpress;
	}
	/**
	 * 用模板广告填充广告条
	 */
    private void switchToExpressAd() {
        // loadMode must be set before loadAd, because buildAdSlot and loadAd both branch on it.
        this.loadMode = 2;
        this.checkPreconditions();
        this.loadAd();
    }

    /**
     * Only the plain banner path is delayed: the request is posted to the container 100 ms later,
     * after any pending refresh is cancelled. A failure while posting destroys a shown banner and
     * is rethrown as a checked exception, which the listener callers catch and print.
     */
    private void loadBannerDelayed() throws Exception {
        this.loadMode = 0;
        this.checkPreconditions();

        try {
            if (this.refreshHandler != null) {
                this.refreshHandler.removeCallbacks(refreshTask);
            }
            this.bannerContainer.postDelayed(new Runnable() {
                @Override public void run() {
                    loadAd();
                }
            }, 100);
        } catch (Exception e) {
            Logger.error("ad", "init", e);
            if (this.bannerView != null) {
                this.destroyBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
	 * 用自渲染广告填充广告条
	 */
    private void switchToNativeAd() {
        this.loadMode = 1;
        this.checkPreconditions();
        this.loadAd();
    }
    /**
	 * 生成广告参数
	 */
    private AdSlot buildAdSlot(){
    	
    	// 600×90 is used only without an activity; otherwise the height is defaultHeight and the
    	// width is the container's layout width, or the screen width when none was taken (a 1080
    	// px screen with no container width gives w = 1080).
    	int w =600;
        int h =90;
        if (activity != null) {
        	h = this.defaultHeight;
        	if(defaultWidth<=0){
        		w= ScreenUtil.getScreenWidth(activity);
        	}else{
        		w= defaultWidth;
        	}
            Log.e("=========",w+":"+h);
        }
        
        AdSlot.Builder b = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(w, h)
                .setAdCount(adCount);
        String codeId="";
        // loadMode picks the code ID and the type-specific option: mode 1 asks for native ad type
        // 1, mode 2 also passes the size through px2dip as the express size, and any other value,
        // including -1, uses the banner ID.
        if(this.loadMode == 1){
        	codeId = this.resolveNativePosId(activity);
        	b.setNativeAdType(1);
        }else if(this.loadMode == 2){
        	codeId = this.resolveExpressPosId(activity);
	    	b.setExpressViewAcceptedSize(DensityUtil.px2dip(activity, w),DensityUtil.px2dip(activity, h));
        }else{
        	codeId = this.resolveBannerPosId(activity);
        }
        b.setCodeId(codeId);
        return b.build();

    }
    /**
     * 销毁
     */
    private void destroyBanner(){
        // Cancels the pending refresh, stops the old SDK banner's rotation and empties the
        // container. Detaching a window container and clearing bannerView happen only when
        // bannerView is set, so a container emptied before any ad loaded stays attached.
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacks(refreshTask);
        }
        
        if(this.bannerAd != null){
        	this.bannerAd.setSlideIntervalTime(0);
        	this.bannerAd = null;
        }

        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            if (this.bannerView != null) {
                if(this.isWindow){
                    ViewGroup parent = (ViewGroup)this.bannerContainer.getParent();
                    if(parent != null){
                        parent.removeView(this.bannerContainer);
                    }
                }
                this.bannerView = null;
            }
        }

    }
	/**
	 * 检查前置条件
	 * <br>1.广告播放器 <br>2.广告展示位置
	 */
	private void checkPreconditions() {


		// Tells the listener first, then throws through sneakyThrow so methods that declare no
		// checked exception can still abort; the constructors pass it on as they declare throws
		// Exception.
		if (!ActivityUtil.isRunning(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception e = new Exception("Activity is not running");
			Logger.error("ad", "adbannerTT.precondition", e);
			throw sneakyThrow(e);
		}

		if (bannerContainer == null) {
			if (listener != null) {
				listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception e = new Exception("广告位置容器不能为null");
			Logger.error("ad", "adbannerTT.precondition", e);
			throw sneakyThrow(e);
		}
	}

	/**
	 * 不声明受检异常而直接抛出
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original checked exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	@Override
	public void loadAd() {
		// A pending refresh is cancelled before each request so timers don't stack; the listener
		// paths post a new one.
		if (this.refreshHandler != null) {
			this.refreshHandler.removeCallbacks(refreshTask);
		}

		if (!ActivityUtil.isRunning(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			return;
		}
        // Every request sets loadPending; the listeners read it to choose between falling back and
        // retrying, and clear it once an ad arrives or a fallback starts.
        this.loadPending =true;
        if(ttAdNative!=null){
	        if(this.loadMode==1){
	        	// The reported ID is the same one buildAdSlot puts into the request for this mode.
	        	if(this.isReport){
	        		AdReporter.reportRequest(activity, 2, 10, this.resolveNativePosId(activity));
	        	}
	            this.ttAdNative.loadNativeAd(this.buildAdSlot(), new NativeAdListener());
	        }else{
	        	if(this.isReport){
	            	if(this.loadMode==2){
	            		AdReporter.reportRequest(activity, 2, 3, this.resolveExpressPosId(activity));
	            	}else{
	            		AdReporter.reportRequest(activity, 2, 0, this.resolveBannerPosId(activity));
	            	}
	        	}
	        	if(this.loadMode==2){
	        		this.ttAdNative.loadBannerExpressAd(this.buildAdSlot(), new NativeExpressListener());
	        	}else{
	        		this.ttAdNative.loadBannerAd(this.buildAdSlot(), new BannerAdListener());
	        	}
	        }

        }
	}

	@Override
	public void removeBanner() {
        // Errors are logged, not thrown, so callers can remove a banner in any state.
        try {
        	this.destroyBanner();
        } catch (Exception e) {
            Logger.error("ad", "remove banner", e);
        }
	}

	@Override
	public void setBackgroupColor(String color) {
		// An empty color becomes fully transparent; the value is stored for later loads, and a
		// parse failure on the current view is ignored.
		if (ActivityUtil.isEmpty(color)) {
			color = "#00000000";
		}
		this.defaultBgColor = color;
		if (this.bannerView != null) {
			try {
				this.bannerView.setBackgroundColor(Color.parseColor(color));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setRefresh(int times) {
		// The early return compares the raw value with the clamped stored one, so setRefresh(10)
		// twice runs the rest both times (the stored value is 30).
		if(times == this.refresh){
			return;
		}
		this.refresh = times;
		// Clamps to 0 (off) or 30 to 120 seconds: 10 becomes 30, -5 becomes 30, 200 becomes 120, 0
		// stays 0.
		if(this.refresh<30 && this.refresh!=0){
			this.refresh =30;
		}
		if(this.refresh>120){
			this.refresh =120;
		}

        if (this.bannerView != null) {
            // In mode 0 the interval lives in the SDK banner, so the banner is destroyed and
            // reloaded to apply it; other modes restart the timer. With no banner shown the value
            // only affects later loads.
            if(this.loadMode==0){
                try {
                	this.destroyBanner();
                } catch (Exception e) {
                }
                this.loadAd();
                return;
            }
            this.refreshHandler.removeCallbacks(refreshTask);
            if (this.refresh > 0) {
            	this.refreshHandler.postDelayed(refreshTask, this.refresh * 1000);
            }
        }
	}


	@Override
	public void setShowClose(boolean showClose) {
		// Applied at once only when the current view is an AdNativeBanner, as every view this
		// class assigns to bannerView is; otherwise it takes effect at the next load.
		this.showClose = showClose;

		if (this.bannerView != null) {
			try {
				if(this.bannerView instanceof AdNativeBanner){
					updateCloseButton((AdNativeBanner) this.bannerView);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("ad", "banner setShowClose:", e);
			}

		}
	}

	@Override
	public void setSubtitleColor(String color) {
		// Stored so the next native load applies it; template and banner loads set no title or
		// subtitle styling, and the same holds for the three setters below.
		this.subtitleColor = color;

		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setSubtitleColor(color);
			}
		}
	}

	@Override
	public void setSubtitleFontSize(float size) {
		this.subtitleFontSize = size;

		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setSubtitleFontSize(size);
			}
		}
	}

	@Override
	public void setTitleColor(String color) {
		this.titleColor = color;

		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setTitleColor(color);
			}
		}
	}

	@Override
	public void setTitleFontSize(float size) {
		this.titleFontSize = size;

		if (this.bannerView != null) {
			if (this.bannerView instanceof AdNativeBanner) {
				((AdNativeBanner) this.bannerView).setTitleFontSize(size);
			}
		}
	}

	@Override
	public void setVisible(boolean show) {
		// Also serves as the show report: each call with show true and reporting on records an
		// impression for the current mode, so every load with autoShow reports once and each
		// outside setVisible(true) reports again. GONE means a hidden container takes no space.
		this.autoShow = show;
		if(this.isReport && this.autoShow){
			if(this.loadMode == 1){
				AdReporter.reportShow(activity, 2, 10, this.resolveNativePosId(activity));
			}else if(this.loadMode == 2){
				AdReporter.reportShow(activity, 2, 3, this.resolveExpressPosId(activity));
			}else{
				AdReporter.reportShow(activity, 2, 0, this.resolveBannerPosId(activity));
			}
		}
		if (this.bannerContainer != null) {
			this.bannerContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Shows the banner's close button by showClose. When the button is hidden, its click listener
     * is also removed.
     */
    private void updateCloseButton(AdNativeBanner banner) {
        banner.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
        // A new listener bound to this banner is attached each call; hiding the button also
        // removes the click handling.
        banner.closeButton.setOnClickListener(showClose ? new CloseClickListener(banner) : null);
    }

    /**
     * 关闭按钮点击监听
     */
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;

        private CloseClickListener(ViewGroup container) {
            this.container = container;
        }

        /**
         * onClose is sent before teardown; if either step throws, destroyBanner is tried once more
         * so the view still goes. destroyBanner also cancels the refresh, so no new ad loads until
         * something calls loadAd again.
         */
        @Override
        public void onClick(View v) {
            try {
                if (listener != null) {
                    listener.onClose();
                }
                destroyBanner();
            } catch (Exception e) {
                Logger.error("ad", "adnativecustombannerTT.closedClick", e);
                try {
                	destroyBanner();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

	/**
	 * 自渲染监听实现类
	 */
	final class NativeAdListener implements TTAdNative.NativeAdListener {

		@Override
		public void onError(int code, String message) {
			// Any positive code other than 20001 and 40020 goes straight to template ads. Those
			// two codes and zero or negative codes switch only while loadPending is set or refresh
			// is 0; otherwise native is retried after 30000 ms.
			refreshHandler.removeCallbacks(refreshTask);
			if (isReport) {
				AdReporter.reportError(activity, 2, 10, resolveNativePosId(activity), message);
			}
			if (code != 20001 && code != 40020 && code > 0) {
				Logger.error("ad", "banner没有原生自渲染，取原生模板。", new Exception(code + message));
				try {
	                switchToExpressAd();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (loadPending || refresh == 0) {
					loadPending = false;
					Logger.error("ad", "banner没有原生自渲染，取原生模板。", new Exception(code + message));
					try {
		                switchToExpressAd();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						refreshHandler.postDelayed(refreshTask, 30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onNativeAdLoad(List<TTNativeAd> adList) {

			// No ads: with refresh on, native is retried after 30 s; with refresh off, template
			// mode starts at once. The listener is not called either way.
			if(adList==null || adList.size()==0){
				// 没请求到
				try {
					refreshHandler.removeCallbacks(refreshTask);
					if (refresh > 0) {
						refreshHandler.postDelayed(refreshTask, 30000);
					} else {
						Logger.info("ad", "banner没有原生自渲染，取原生模板");
						try {
			                switchToExpressAd();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			// 停止加载
			loadPending = false;
			if (isReport) {
				AdReporter.reportLoaded(activity, 2, 10, resolveNativePosId(activity));
			}

			// Only the first ad is used, matching the adCount of 1 in the request.
			nativeAd = adList.get(0);

		
			if (bannerContainer != null) {
				bannerContainer.removeAllViews();
			}

			// One image is chosen: the icon when valid, otherwise the first entry of the image
			// list; with neither, setImages is skipped.
			TTImage imageBean = nativeAd.getIcon();
			List<String> urls = new ArrayList<String>();
			if (imageBean == null || !imageBean.isValid()) {
				List<TTImage> images = nativeAd.getImageList();
				if (images != null && !images.isEmpty()) {
					// 取第一个
					imageBean = images.get(0);
					if (imageBean != null) {
						String url = imageBean.getImageUrl();
						urls.add(url);
					}
				}
			} else {
				String url = imageBean.getImageUrl();
				urls.add(url);
			}

			final AdNativeBanner v = new AdNativeBanner(activity);

			v.setHeight(defaultHeight);
			v.setTitle(nativeAd.getTitle());
			v.setText(nativeAd.getDescription());

			v.setTitleFontSize(titleFontSize);
			v.setSubtitleFontSize(subtitleFontSize);

			v.setTitleColor(titleColor);
			v.setSubtitleColor(subtitleColor);

			if (urls.size() > 0) {
				v.setImages(urls);
			}
			// logo图片
			v.setLogoImage(nativeAd.getAdLogo());

			updateCloseButton(v);

            // Download-type ads get the activity and a download listener that keeps the
            // downloading flag and its toasts current.
            if (nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                nativeAd.setActivityForDownloadApp(activity);
                nativeAd.setDownloadListener(new AppDownloadListener());
            }
			
			bannerView = v;
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}
			// The defaultBgImage drawable is stretched FIT_XY into the big image view; any failure
			// is printed and the banner shows without it.
			try {
				int resId = ImageLoader.getInstance(activity).getDrawableId(defaultBgImage);
				v.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				v.setBigImage(resId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			bannerContainer.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, defaultHeight));

			// The whole banner is both the click area and the creative area.
			List<View> clickViews = new ArrayList<>();
			clickViews.add(bannerView);
			List<View> creativeViews = new ArrayList<>();
			creativeViews.add(bannerView);
			// 触发创意广告的view（点击下载或拨打电话）
			nativeAd.registerViewForInteraction((ViewGroup) bannerView, clickViews, creativeViews,
					new TTNativeAd.AdInteractionListener() {
						@Override
						public void onAdClicked(View view, TTNativeAd ad) {
							// A click during a running download only adds a toast; it is still
							// reported.
							if (ad != null) {
								if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
									if (downloading) {
										ActivityUtil.showToast(activity,"正在努力下载，请稍候");
									}
								}
								if (isReport) {
									AdReporter.reportClick(activity, 2, 10, resolveNativePosId(activity));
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
			// Success restarts the timer at the full interval (refresh 45 gives 45000 ms), unlike
			// the fixed 30 s retry after a failure.
			refreshHandler.removeCallbacks(refreshTask);
			if (refresh > 0) {
				refreshHandler.postDelayed(refreshTask, (refresh * 1000));
			}
			if (listener != null && activity != null) {
				listener.onSuccess();
			}
			// setVisible also sends the show report for native mode.
			if (autoShow) {
				setVisible(autoShow);
			}
		}

	}
	/**
	 * 下载监听实现类
	 */
	final class AppDownloadListener implements TTAppDownloadListener {

		/**
		 * The downloading flag belongs to the outer class, so every listener instance shares it;
		 * the start toast shows once per active phase, and pause, failure, finish and idle clear
		 * the flag.
		 */
		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			if (!downloading) {
				downloading = true;
				ActivityUtil.showToast(activity,"下载中...");
			}
		}

		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			ActivityUtil.showToast(activity,"下载暂停");
			downloading = false;
		}

		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			ActivityUtil.showToast(activity,"下载失败");
			downloading = false;
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {

			ActivityUtil.showToast(activity,"下载完成");
			downloading = false;
		}

		@Override
		public void onInstalled(String fileName, String appName) {

		}

		@Override
		public void onIdle() {
			downloading = false;
		}
	}


	/**
	 * 模板监听实现类
	 */

	final class NativeExpressListener implements TTAdNative.NativeExpressAdListener {
		@Override
		public void onError(int code, String message) {
            refreshHandler.removeCallbacks(refreshTask);
            if (isReport) {
                AdReporter.reportError(activity, 2, 3, resolveExpressPosId(activity), message);
            }
            if (code == 20001 || code == 40020 || code <= 0) {
                if (loadPending || refresh == 0) {
                    loadPending = false;

                    Logger.error("ad", "banner没有原生模板，取模板。", new Exception(code + message));
                    try {
						loadBannerDelayed();
					} catch (Exception e) {
						e.printStackTrace();
					}
                } else {
                	refreshHandler.postDelayed(refreshTask, 30000);
                }
			} else {
                loadPending = false;
                Logger.error("ad", "banner没有原生模板，取模板。", new Exception(code + message));
                try {
					loadBannerDelayed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onNativeExpressAdLoad(List<TTNativeExpressAd> adList) {
			// No ads: with refresh on, template mode is retried after 30 s; with refresh off, the
			// plain banner is loaded at once.
			if(adList == null || adList.size() ==0){
				try {
					refreshHandler.removeCallbacks(refreshTask);
					if (refresh > 0) {
						refreshHandler.postDelayed(refreshTask, 30000);
						return;
					} else {
						Logger.info("ad", "banner没有原生模板，取模板。");
						try {
							loadBannerDelayed();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
            if (isReport) {
                AdReporter.reportLoaded(activity, 2, 3, resolveExpressPosId(activity));
            }
            //停止加载
            loadPending = false;

            // The previous template ad is destroyed before the new one takes its place, so only
            // one is held.
            if (expressAd != null) {
                try {
                	expressAd.destroy();
				} catch (Exception e) {
				}
            }

            expressAd = adList.get(0);

            expressAd.setSlideIntervalTime(0);

            expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    if (isReport) {
                        AdReporter.reportClick(activity, 2, 3, resolveExpressPosId(activity));
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                	// With refresh on, the request is retried after 30 s; with refresh off, the
                	// listener gets an error.
                	try {
						refreshHandler.removeCallbacks(refreshTask);
	                    if (refresh > 0) {
	                    	refreshHandler.postDelayed(refreshTask, 30000);
	                    } else {
                            try {
                                if (listener != null && activity != null) {
                                    listener.onError(new ADError(-1, "没有原生模板"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
	                    }
					} catch (Exception e) {
						e.printStackTrace();
					}
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    // The SDK-rendered view goes under the AdNativeBanner's own close button: the
                    // button is removed, the ad view added, then the button re-added with its
                    // original params so it draws on top.
                    if (bannerContainer != null) {
                        bannerContainer.removeAllViews();
                    }
                    final AdNativeBanner templateView = new AdNativeBanner(activity);
                    templateView.setHeight(defaultHeight);
                    
                    // 关闭按钮
        			TextView closeButton = templateView.closeButton;
        			RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
        			templateView.removeView(closeButton);
        			
                    templateView.addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        			templateView.addView(closeButton, closeParams);
        			updateCloseButton(templateView);

        			bannerView = templateView;
        			// A container with a fixed pixel height (say 200 px) gets a banner that fills
        			// it; a MATCH_PARENT or WRAP_CONTENT container gets the banner at
        			// defaultHeight.
        			if(bannerContainer.getLayoutParams().height!=LayoutParams.MATCH_PARENT && bannerContainer.getLayoutParams().height!=LayoutParams.WRAP_CONTENT){
            			bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        			}else{
        				bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, defaultHeight));
        			}
        			try {
    					bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
    				} catch (Exception e) {
    				}
        			setVisible(autoShow);
                }
            });
            if (expressAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                expressAd.setDownloadListener(new AppDownloadListener());
            }
            expressAd.render();
            // onSuccess fires as soon as render() is requested, before onRenderSuccess or
            // onRenderFail, so a render failure can follow a success callback.
            if (listener != null && activity != null) {
				listener.onSuccess();
			}
		}

	}


	/**
	 * banner监听实现类
	 */
	final class BannerAdListener implements TTAdNative.BannerAdListener {
		@Override
		public void onError(int code, String message) {
			// This is the last fallback and schedules no retry: any code but 20001 goes straight
			// to the listener, and 20001 is passed on only while loadPending is set or refresh is
			// 0.
			Logger.error("ad", "adbannerTT.onError", new Exception(code + "," + message));
            if (isReport) {
                AdReporter.reportError(activity, 2, 0, resolveBannerPosId(activity), message);
            }
			if (code != 20001) {
				if (listener != null) {
					listener.onError(new ADError(code, message));
				}
			} else {
				if (listener != null) {
					if (loadPending || refresh == 0) {
						loadPending = false;

						listener.onError(new ADError(code, message));
					}
				}
			}

		}

		@Override
		public void onBannerAdLoad(TTBannerAd ad) {
			// A null ad is dropped without any listener call.
			if (ad == null) {
				return;
			}

			// The old banner's rotation is stopped before it is replaced.
			if(bannerAd!=null){
				bannerAd.setSlideIntervalTime(0);
			}

			bannerAd = ad;
			
			View v = ad.getBannerView();

			// A banner without a view is reported as onNoAD; bannerAd has already been replaced by
			// then.
			if (v == null) {
				if (listener != null) {
					listener.onError(new ADError(-1, "onNoAD"));
				}
				return;
			}
            loadPending = false;
            if (isReport) {
                AdReporter.reportLoaded(activity, 2, 0, resolveBannerPosId(activity));
            }
			//过滤掉关闭按钮
			try {
				// Loads the app drawable named tt_dislike_icon and hides the first ImageView in
				// the banner tree whose current drawable shares its ConstantState. Any exception,
				// such as an ImageView with no drawable, is printed and the icon stays visible.
				int closeResId = ImageLoader.getInstance(activity).getDrawableId("tt_dislike_icon");
				Drawable closeIcon = ContextCompat.getDrawable(activity, closeResId);
				if(closeIcon!=null) {
					Drawable.ConstantState constantState = closeIcon.getConstantState();
					if(constantState!=null) {
						List<View> views = collectChildViews(v);
						for (View view : views) {
							if(view instanceof ImageView){
								Drawable image =((ImageView) view).getDrawable().getCurrent();
								if(constantState.equals(image.getConstantState())){
									view.setVisibility(View.GONE);
									break;
								}
							}
						}
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			// Rotation is left to the SDK: refresh 60 gives 60000 ms, and 0 turns it off.
			ad.setSlideIntervalTime(refresh * 1000);

			if (bannerContainer != null) {
				bannerContainer.removeAllViews();
			}

			// 实例
			final AdNativeBanner adContainerView = new AdNativeBanner(activity);

			// 设置尺寸
			adContainerView.setHeight(defaultHeight);
			// 关闭按钮
			TextView closeButton = adContainerView.closeButton;
			RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
			adContainerView.removeView(closeButton);

			adContainerView.addView(v, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			adContainerView.addView(closeButton, closeParams);
			updateCloseButton(adContainerView);

			bannerView = adContainerView;

			// Same sizing rule as template ads: fill a fixed-height container, or use
			// defaultHeight for MATCH_PARENT or WRAP_CONTENT.
			if(bannerContainer.getLayoutParams().height!=LayoutParams.MATCH_PARENT && bannerContainer.getLayoutParams().height!=LayoutParams.WRAP_CONTENT){
				bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}else{
				bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, defaultHeight));
			}
			try {
				bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
			} catch (Exception e) {
			}

			// setVisible runs before onSuccess, so the show report comes before the success
			// callback.
			setVisible(autoShow);

			if (listener != null) {
				listener.onSuccess();
			}
			
			//设置广告的下载监听
			ad.setDownloadListener(new AppDownloadListener());
			
			ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
					// The interaction type is compared against the download type; during a running
					// download only a toast is added, and the click is still reported.
					if (type == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
						if (downloading) {
							ActivityUtil.showToast(activity,"正在努力下载，请稍候");
						}
					}

					if (isReport) {
                        AdReporter.reportClick(activity, 2, 0, resolveBannerPosId(activity));
                    }
                }

                @Override
                public void onAdShow(View view, int type) {

                }
            });
		}
	}

	/**
	 * Depth-first pre-order: each child is followed by all of its descendants before the next
	 * sibling; the root is left out, and a non-ViewGroup yields an empty list.
	 */
	private List<View> collectChildViews(View view) {
		List<View> result = new ArrayList<>();
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View childView = viewGroup.getChildAt(i);
				result.add(childView);

				// 递归调用收集子View的子View
				List<View> childViews = collectChildViews(childView);
				result.addAll(childViews);
			}
		}
		return result;
	}
}
