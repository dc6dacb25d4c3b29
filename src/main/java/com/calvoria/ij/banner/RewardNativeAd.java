/*
 * Loads and shows one rewarded ad for an Activity. It tries a list of reward-video position IDs
 * first and falls back to a native video ad when those keep failing. loadAd starts the chain, and
 * the two SDK listener classes move it forward: they try the next ID, schedule a delayed
 * loadRetryTask, or switch to the native path. All of them share the adLoaded, usingNative and
 * counter fields. showAd and getExpireTimestamp read whichever path loaded, so they give a useful
 * result only after the listener's onSuccess.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.AdVideoParams;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.v.view.AdVideoActivity;
import com.calvoria.ij.v.view.AdVideoLandscapeActivity;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public final class RewardNativeAd extends ARewardNative {
	/**
	 * Reward-video position IDs, parsed from one config string split on "-", kept in the
	 * configured order; null when the config value is empty.
	 */
	private List<String> posIds;
	/**
	 * Set only by a load callback and cleared only by loadAd; showAd refuses to show while it is
	 * false.
	 */
	private boolean adLoaded;
	private String currentPosId = "";
	private String nativePosId = "";
	/**
	 * True when the native ad is the active path; showAd, getExpireTimestamp and the retry task
	 * branch on it.
	 */
	private boolean usingNative;
	private NativeMediaAD nativeAd;
	private NativeMediaADData nativeData;
	/**
	 * Wall-clock time of the last native load; getExpireTimestamp adds 30 minutes to it.
	 */
	private long nativeLoadedTime;
	/**
	 * Per-load key built as "k_" plus the load time. The same key names the status broadcasts, the
	 * stored show parameters and the "key" extra passed to the video Activity.
	 */
	private String broadcastAction;
	/**
	 * Attempt counters start at 1; only the retry task raises them, and a path gives up at 3.
	 */
	private int rewardLoadCount = 1;
	private int nativeLoadCount = 1;
	/**
	 * The no-argument Handler uses the Looper of the thread that builds this object, so retries
	 * run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Delay before loadRetryTask runs again after a failed round, 20 seconds.
	 */
	private long retryDelayMs = 20 * 1000;
	/**
	 * -1 means the native slot config gave no orientation, and showAd then follows the device
	 * configuration.
	 */
	private int slotOrientation = -1;

	private RewardNativeAd() {

	}

	/**
	 * 激励广告
	 *
	 * @param activity 调用广告的Activity
	 * @param target   启用的广告 sdk_id
	 * @param listener 激励广告事件监听器
	 */
	@SneakyThrows
	public RewardNativeAd(Activity activity, String target, ADRewardListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.target = target;

		// The listener is told first and the exception is still thrown, so a caller with a
		// listener sees both; @SneakyThrows lets the checked Exception leave a constructor that
		// declares none.
		if (!ActivityUtil.isRunning(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception exception = new Exception("Activity is not running");
			Logger.error("ad", "adrewardnative.precondition", exception);
			throw exception;
		}

		// 是否上报数据
		isReport = ADShow.isReport(activity);
	}

	/**
	 * Runs one delayed retry and raises the counter of the path it retries, which is how the limit
	 * of 3 is reached. It is always removed before a new one is posted, so at most one is pending.
	 */
	private Runnable loadRetryTask = new Runnable() {
		@Override
		public void run() {
			if (!ActivityUtil.isRunning(activity)) {
				Logger.debug("ad", "no invalid activiy");
				return;
			}
			// usingNative or a missing rewardAd means the native path is active, so retry the
			// native request; otherwise request the reward video again for the current pos id.
			if (usingNative || rewardAd == null) {
				if (nativeAd == null) {
					Logger.debug("ad", "no invalid pos id");
					return;
				}

				nativeLoadCount ++;
				Logger.debug("ad", "nativeLoadCount:" + nativeLoadCount);

				if (isReport) {
					AdReporter.reportRequest(activity,
					1,
					4,
					getNativePosId(activity));
				}

				// The argument 3 is passed straight to the native SDK's loadAD on every native
				// request here.
				nativeAd.loadAD(3);

			} else {
				rewardLoadCount ++;
				Logger.debug("ad", "rewardLoadCount:" + rewardLoadCount);
				// A fresh RewardVideoAD is built for each attempt, with currentPosId, which
				// onError reset to the first ID before posting this task.
				rewardAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target, 1), currentPosId, new RewardAdListener());

				if (isReport) {
				 AdReporter.reportRequest(activity,
					1,
					8,
					currentPosId);
				}

				rewardAd.loadAD();
			}
		}
	};

	@SneakyThrows
	private void ensureActivityRunning() {
		// Same check and double signal (listener error plus thrown exception) as the constructor.
		if (!ActivityUtil.isRunning(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception exception = new Exception("Activity is not running");
			Logger.error("ad", "adrewardnative.precondition", exception);
			throw exception;
		}
	}

	private RewardVideoAD rewardAd;

	private void loadRewardPosId(Context context) {
		// Cleared first so that an empty config leaves currentPosId empty, which sends loadAd to
		// the native path.
		currentPosId = "";
		String value = ADShow.getInstance().getPOSID(context, 8, target, 1);
		if (!TextUtils.isEmpty(value)) {
			String[] ids = value.split("-");
			posIds = new ArrayList<>(Arrays.asList(ids));
			// Only the first ID is requested at first; nextPosId walks the rest.
			currentPosId = posIds.get(0);
		} else {
			posIds = null;
			Logger.error("ad", "激励视频广告ID空", new Exception("1->8-> null"));
		}
	}

	private String getNativePosId(Context context) {
		// Cached after the first non-empty lookup. While the config is empty, each call queries
		// ADShow again and slotOrientation stays -1.
		if (TextUtils.isEmpty(nativePosId)) {
			nativePosId = ADShow.getInstance().getPOSID(context, 4, target, 1);
			if (TextUtils.isEmpty(nativePosId)) {
				Logger.debug("ad","原生视频广告（自渲染）ID空 1->4-> null");
			} else {
				com.calvoria.ij.ads.AdSlot2 adSlot2 = ADShow.getInstance().getSlot(context, 4, target, 1);
				if (adSlot2 != null) {
					slotOrientation = adSlot2.orientation;
				}
			}
		}
		return nativePosId;
	}

	/**
	 * Moves currentPosId to the following ID in posIds, or to "" once the last ID was used or the
	 * current one is not in the list. Example: with "a-b", a gives b, then b gives "".
	 */
	private void nextPosId() {
		if (!TextUtils.isEmpty(currentPosId) && posIds != null) {
			int index = posIds.indexOf(currentPosId);
			if (index >= 0 && index < posIds.size() - 1) {
				currentPosId = posIds.get(index + 1);
			} else {
				currentPosId = "";
			}
		} else {
			currentPosId = "";
		}
	}

	final class NativeAdListener implements NativeMediaAD.NativeMediaADListener {
		@Override
		public void onADLoaded(List<NativeMediaADData> adList) {
			// Prefers the first ad whose pattern type is 2 and falls back to the first ad in the
			// list; only type 2 gets its video preloaded.
			nativeData = null;
			adLoaded = true;
			if (isReport) {
				AdReporter.reportLoaded(activity,
					1,
					4,
					getNativePosId(activity));
			}
			// A load succeeded, so any pending retry is dropped before onSuccess.
			handler.removeCallbacks(loadRetryTask);
			// The key is renewed on each native load, so broadcasts and show parameters from an
			// earlier load use a different action.
			broadcastAction = "k_" + System.currentTimeMillis();
			nativeLoadedTime = System.currentTimeMillis();
			// pattern type 2 is a native video ad
			for (int i = 0; i < adList.size(); i++) {
				if (adList.get(i).getAdPatternType() == 2) {
					nativeData = adList.get(i);
					break;
				}
			}
			if (nativeData == null) {
				nativeData = adList.get(0);
			}

			if (nativeData.getAdPatternType() == 2) {
				nativeData.preLoadVideo();
			}
			if (listener != null) {
				listener.onSuccess();
			}
		}

		@Override
		public void onADStatusChanged(NativeMediaADData ad) {
			// Logs every status change except app ads whose status is 4.
			if (!ad.isAPP() || ad.getAPPStatus() != 4) {
				Logger.info("ad", ActivityUtil.describe(ad));
			}

			// Only app-download ads broadcast, carrying the SDK app status as "appstatus" under
			// the current key.
			if (!ad.isAPP()) {
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("appstatus", ad.getAPPStatus());
			intent.setAction(broadcastAction);
			if (activity != null) {
				activity.sendBroadcast(intent);
			}
		}

		@Override
		public void onADError(NativeMediaADData ad, com.qq.e.comm.util.AdError error) {
			handler.removeCallbacks(loadRetryTask);

			if (isReport) {
				AdReporter.reportError(activity,
					1,
					4,
					getNativePosId(activity),
					error.getErrorMsg());
			}

				// nativeLoadCount is 1 after the first request and rises only in the retry task.
				// The native path therefore makes up to three requests before the listener gets
				// the error.
				if (nativeLoadCount >= 3) {
					if (listener != null) {
						listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
					Logger.error("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
				} else {
				    handler.postDelayed(loadRetryTask, retryDelayMs);
				}
		}

		@Override
		public void onNoAD(com.qq.e.comm.util.AdError error) {
			if (isReport) {
				AdReporter.reportError(activity,
					1,
					4,
					getNativePosId(activity),
					error.getErrorMsg());
			}

				// Same limit as onADError: below 3 a single retry is scheduled; at 3 the failure
				// goes to the listener.
				if (nativeLoadCount >= 3) {
					Logger.error("ad", "adrewardnative.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
					if (listener != null) {
						listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
				} else {
					handler.removeCallbacks(loadRetryTask);
					handler.postDelayed(loadRetryTask, retryDelayMs);
				}
		}

		@Override
		public void onADVideoLoaded(NativeMediaADData ad) {
			Logger.debug("ad","视频素材加载完成");
			Intent intent = new Intent();
			// Sent with no extras on the current key once the video file is ready.
			intent.setAction(broadcastAction);
			if (activity != null) {
				activity.sendBroadcast(intent);
			}
		}

		@Override
		public void onADExposure(NativeMediaADData ad) {
			Logger.debug("ad","广告曝光");
		}

		@Override
		public void onADClicked(NativeMediaADData ad) {
			Logger.debug("ad","广告点击");
			if (isReport) {
				AdReporter.reportClick(activity,
					1,
					4,
					getNativePosId(activity));
			}
		}
	}

	final class RewardAdListener implements RewardVideoADListener {
		@Override
		public void onADLoad() {
			// nativeData is cleared so that showAd cannot fall into the native branch after a
			// reward load.
			adLoaded = true;
			nativeData = null;

			handler.removeCallbacks(loadRetryTask);

			if (isReport) {
				AdReporter.reportLoaded(activity,
					1,
					8,
					currentPosId);
			}

			if (listener != null) {
				listener.onSuccess();
			}
		}

		@Override
		public void onVideoCached() {
		}

		@Override
		public void onADShow() {
			Logger.info("ad", "激励广告显示");
		}

		@Override
		public void onADExpose() {
			Logger.info("ad", "激励广告曝光");
		}

		@Override
		public void onReward() {
			Logger.debug("ad","激励广告激励发放");

			if (listener != null) {
				listener.onReward();
			}
		}

		@Override
		public void onADClick() {
			if (isReport) {
				AdReporter.reportClick(activity,
					1,
					8,
					currentPosId);
			}
		}

		@Override
		public void onVideoComplete() {
			Logger.info("ad", "激励广告播放完成");
		}

		@Override
		public void onADClose() {
			if (listener != null) {
				listener.onClose();
			}
		}

		@Override
		public void onError(com.qq.e.comm.util.AdError error) {
			if (isReport) {
				AdReporter.reportError(activity,
					1,
					8,
					currentPosId,
					error.getErrorMsg());
			}

			// An error after a successful load goes straight to the listener with no retry or
			// fallback.
			if (adLoaded) {
				Logger.error("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
				
				// 加载成功后，又失败
				if (listener != null) {
					listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
				}
			} else {
				// Rounds work this way for IDs "a-b": a fails, then b is tried at once with the
				// count unchanged. When b fails, a retry is posted for a in 20 s and the count
				// becomes 2. That round fails the same way and the count becomes 3. At 3, the
				// first failure on a falls through to native without trying b.
				if (rewardLoadCount < 3) {
					nextPosId();
					// Another ID is left in this round, so it is requested at once with no delay
					// and no counter change.
					if (!TextUtils.isEmpty(currentPosId)) {
						adLoaded = false;
						usingNative = false;
						handler.removeCallbacks(loadRetryTask);
						Logger.error("ad", "adrewardnative.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg() + " next:" + currentPosId));
						rewardAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target, 1), currentPosId, new RewardAdListener());

						if (isReport) {
							AdReporter.reportRequest(activity,
								1,
								8,
								currentPosId);
						}

						rewardAd.loadAD();
						return;
					}

					handler.removeCallbacks(loadRetryTask);
					handler.postDelayed(loadRetryTask, retryDelayMs);

					// The list is used up, so the pending retry starts again from the first ID.
					if (posIds != null && posIds.size() > 0) {
						currentPosId = posIds.get(0);
					}
					return;
				}

				Logger.error("ad", "adrewardnative.onADError", new Exception(error.getErrorCode() + "," + error.getErrorMsg() + " -> native video"));

				// Fallback: with no native ID the reward error goes to the listener; otherwise a
				// native load starts with its own counter reset to 1.
				handler.removeCallbacks(loadRetryTask);
				String posId = getNativePosId(activity);
				if (TextUtils.isEmpty(posId)) {
					if (listener != null) {
						listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
					}
				} else {
					usingNative = true;
					nativeLoadCount = 1;
					nativeAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 4, target, 1), posId, new NativeAdListener());
					nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

					if (isReport) {
						AdReporter.reportRequest(activity,
							1,
							4,
							getNativePosId(activity));
					}

					nativeAd.loadAD(3);
				}
			}
		}
	}

	@Override
	public void loadAd() {

		// The retry is removed before the running check, so a stale retry cannot start after
		// loadAd gives up early.
		handler.removeCallbacks(loadRetryTask);

		if (!ActivityUtil.isRunning(activity)) {
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			return;
		}
		// Each loadAd starts a new chain: the flags and both counters go back to their
		// first-attempt values.
		adLoaded = false;
		rewardLoadCount = 1;
		nativeLoadCount = 1;
		handler.removeCallbacks(loadRetryTask);

		loadRewardPosId(activity);
		String posId = currentPosId;
		// No reward IDs configured, so the native path starts directly.
		if (TextUtils.isEmpty(posId)) {
			usingNative = true;
			nativeAd = new NativeMediaAD(activity, ADShow.getInstance().getAppId(activity, 4, target, 1), getNativePosId(activity), new NativeAdListener());
			nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

			if (isReport) {
				AdReporter.reportRequest(activity,
					1,
					4,
					getNativePosId(activity));
			}

			nativeAd.loadAD(3);
			return;
		}
		usingNative = false;

		rewardAd = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target, 1), posId, new RewardAdListener());
		
		if (isReport) {
			AdReporter.reportRequest(activity,
				1,
				8,
				currentPosId);
		}

		rewardAd.loadAD();
	}

	@Override
	public boolean showAd() {
		if (!ActivityUtil.isRunning(activity)) {
			Logger.error("ad", "adrewardnative.show", new Exception("Activity is not running"));
			return false;
		}

		if (!adLoaded) {
			return false;
		}

		// The reward ad is shown only if it has not been shown yet and its expiry, on the
		// elapsedRealtime clock, is more than 1 s away. Otherwise the call falls through and
		// returns false.
		if (!usingNative && rewardAd != null) {
			if (!rewardAd.hasShown() && SystemClock.elapsedRealtime() < rewardAd.getExpireTimestamp() - 1000) {
				rewardAd.showAD();
				if (isReport) {
					AdReporter.reportShow(activity,
							1,
							8,
							currentPosId);
				}
				return true;
			}
		} else if (nativeData != null) {

			try {
				AdVideoParams param = new AdVideoParams();
				param.adData = nativeData;
				param.listener = listener;
	
				// The video Activity gets the ad data and listener through ADShow under
				// broadcastAction, and the intent carries only the "key" extra.
				ADShow.getInstance().putRewardNativeParams(broadcastAction, param);
				
				Intent intent;
	
				// With no slot orientation, the Activity follows the current configuration. With
				// one, only SCREEN_ORIENTATION_PORTRAIT chooses the portrait Activity, and any
				// other value chooses landscape.
				if (slotOrientation == -1) {
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						intent = new Intent(activity, AdVideoActivity.class);
					} else {
						intent = new Intent(activity, AdVideoLandscapeActivity.class);
					}
				} else {
					if (slotOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						intent = new Intent(activity, AdVideoActivity.class);
					} else {
						intent = new Intent(activity, AdVideoLandscapeActivity.class);
					}
				}
	
				intent.putExtra("key", broadcastAction);
				activity.startActivity(intent);
	
				if (isReport) {
					AdReporter.reportShow(activity,
							1,
							4,
							getNativePosId(activity));
				}
	
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	@Override
	public Date getExpireTimestamp() {
		if (adLoaded && rewardAd != null && !usingNative) {
			// Converts the SDK's elapsedRealtime expiry to wall-clock time by adding the remaining
			// time to now. Example: expiry 5,000,000 and elapsed 4,400,000 leave 600,000 ms, so
			// the result is ten minutes from now.
			return new Date(System.currentTimeMillis() + rewardAd.getExpireTimestamp() - SystemClock.elapsedRealtime());
		} else if (adLoaded) {
			// Native ads carry no expiry here, so they count as valid for 30 minutes (1,800,000
			// ms) after onADLoaded set nativeLoadedTime.
			return new Date(nativeLoadedTime + 1000*60*30);
		}

	    // Null until a load succeeds, including after a new loadAd has reset adLoaded.
	    return null;
	}

}
