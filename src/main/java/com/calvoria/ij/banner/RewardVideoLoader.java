/*
 * Wraps a rewarded-video ad from the com.qq.e SDK. It splits a dash-separated list of position
 * ids, requests an ad for the first id, and on each load error moves to the next id and requests
 * again until the list runs out. The inner RewardVideoListener receives the SDK callbacks and sets
 * the adLoaded and videoCached flags it shares with the outer class. It also reports events and
 * forwards success, reward, close and the final error to the ADRewardListener. A loaded ad is
 * shown only if it has not been shown and the elapsed-realtime clock is more than one second
 * before its expiry; otherwise loadAd reloads the ids and requests again.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.AdReporter;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class RewardVideoLoader extends AReward {
    private RewardVideoAD rewardVideoAD;
    /**
     * Set to false by every requestAd and to true only in onADLoad, so showAd and
     * getExpireTimestamp can tell whether rewardVideoAD holds a loaded ad.
     */
    private boolean adLoaded;
    /**
     * Cleared by requestAd and set by onVideoCached.
     */
    private boolean videoCached;

    private RewardVideoLoader() {
    }

    /**
     * If the activity is not alive, the constructor throws after notifying the listener. An empty
     * position id only notifies, does not throw and starts no load. Loading starts here only with
     * autoShow; otherwise the caller must call loadAd.
     */
    public RewardVideoLoader(Activity activity, boolean autoShow, String target, ADRewardListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.autoShow = autoShow;
        this.target = target;
        // Runs before isReport is read and before any load, so a dead activity aborts construction
        // before anything is requested.
        checkPrecondition();
        isReport = ADShow.isReport(activity);
        if (this.autoShow) {
            loadPosIds(activity);
            // posIdList is null when the configured id was empty, and in that case no request is
            // made.
            if (posIdList != null) requestAd();
        }
    }

    /**
     * Ids in fallback order; onError walks it front to back, and it is null when the configured id
     * is empty.
     */
    private List<String> posIdList;
    /**
     * Id of the request in progress, also used to tag every report; empty means no id is left.
     */
    private String currentPosId = "";

    private void requestAd() {
        // Each request builds a fresh RewardVideoAD that replaces the previous one. The flags are
        // cleared before loadAD so a stale loaded state cannot be shown.
        rewardVideoAD = new RewardVideoAD(activity, ADShow.getInstance().getAppId(activity, 8, target, 1)
                , currentPosId, new RewardVideoListener());
        adLoaded = false;
        videoCached = false;
        // Logged before loadAD so the request report comes before any loaded, click or error
        // report for this id.
        reportRequest();
        rewardVideoAD.loadAD();
    }

    private void loadPosIds(Context context) {
        currentPosId = "";
        final String posId = ADShow.getInstance().getPOSID(context, 8, target, 1);
        if (!TextUtils.isEmpty(posId)) {
            // For example, "a-b-c" gives the list [a, b, c], and currentPosId starts as "a".
            final String[] posIds = posId.split("-");
            posIdList = new ArrayList<>(Arrays.asList(posIds));
            currentPosId = posIdList.get(0);
        } else {
            posIdList = null;
            Logger.error("ad", "激励视频广告ID空", new Exception("1->8-> null"));
        }
    }

    private void reportFailure(String msg) {
        if (isReport) {
            AdReporter.reportError(activity, 1, 8, currentPosId, msg);
        }
    }

    private void reportRequest() {
        if (isReport) {
            AdReporter.reportRequest(activity, 1, 8, currentPosId);
        }
    }

    private void reportShow() {
        if (isReport) {
            AdReporter.reportShow(activity, 1, 8, currentPosId);
        }
    }


    private void checkPrecondition() {
        if (!ActivityUtil.isRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            final Exception ex = new Exception("Activity is not running");
            Logger.error("ad", "adreward.precondition", ex);
            // sneakyThrow lets the checked Exception leave the constructor without a throws
            // clause. The listener has already received onError by this point.
            throw sneakyThrow(ex);
        }
        // An empty id only logs and notifies; construction continues without throwing.
        final String posid = ADShow.getInstance().getPOSID(activity, 8, target, 1);
        if (posid == null || posid.length() == 0) {
            Logger.info("ad", "激励广告ID空");
            if (listener != null) {
                listener.onError(new ADError(-1, "激励广告ID空"));
            }
        }
    }

    // 切换到下一个广告位ID，没有下一个则置空
    private void nextPosId() {
        String posId = "";
        int position;
        // With list [a, b, c] and current "b": index 1 < 2, so the next id is "c". With current
        // "c": index 2 is not < 2, so the id becomes "".
        if (!TextUtils.isEmpty(currentPosId) && posIdList != null && (position = posIdList.indexOf(currentPosId)) >= 0 && position < posIdList.size() - 1) {
            posId = posIdList.get(position + 1);
        }
        currentPosId = posId;
    }

    @Override
    public final Date getExpireTimestamp() {
        if (rewardVideoAD == null || !adLoaded) {
            return null;
        }
        // The SDK expiry is on the elapsedRealtime clock, the same clock loadAd compares it
        // against, so it is shifted to wall time. For example, wall 1,000,000, expiry 70,000 and
        // elapsed 10,000 give 1,060,000.
        long expire = System.currentTimeMillis() + rewardVideoAD.getExpireTimestamp() - SystemClock.elapsedRealtime();
        return new Date(expire);
    }

    @Override
    public final void loadAd() {
        loadAd(autoShow);
    }

    @Override
    public final void loadAd(boolean isShow) {
        // Stored so that onADLoad shows the ad right away if this call ends up starting a new
        // request.
        autoShow = isShow;
        if (ActivityUtil.isRunning(activity)) {
            if (adLoaded && rewardVideoAD != null) {
                if (!rewardVideoAD.hasShown()) {
                    // Keeps a one-second margin: with expiry 70,000 the ad counts as usable only
                    // while elapsed time is at most 68,999.
                    if (SystemClock.elapsedRealtime() < (rewardVideoAD.getExpireTimestamp() - 1000)) {
                        // 广告可用
                        if (isShow) {
                            rewardVideoAD.showAD();
                            reportShow();
                        }
                    } else {
                        // 重新请求
                        loadPosIds(activity);
                        requestAd();
                    }
                } else {
                    // 重新请求
                    loadPosIds(activity);
                    requestAd();
                }
            } else {
                // 广告未加载成功，重新请求
                loadPosIds(activity);
                requestAd();
            }
        } else {
            // No request is made here; the failure is reported and passed to the listener.
            reportFailure("Activity is not running");
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
        }
    }

    @Override
    public final boolean showAd() {
        if (!ActivityUtil.isRunning(activity)) {
            Logger.error("ad", "adreward.show", new Exception("Activity is not running"));
            // Unlike loadAd, this path does not notify the listener; the caller only gets false.
            reportFailure("show -> Activity is not running");
            return false;
        }
        if (rewardVideoAD != null && adLoaded && !rewardVideoAD.hasShown()) {
            if (SystemClock.elapsedRealtime() < (rewardVideoAD.getExpireTimestamp() - 1000)) {
                // 广告可用
                rewardVideoAD.showAD();
                reportShow();
                return true;
            } else {
                // 广告过期
                return false;
            }
        } else {
            // 广告未加载成功或已展示
            return false;
        }
    }

    // 不声明受检异常直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the compiler accepts it, while
        // erasure throws the original checked exception. The RuntimeException return type lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    final class RewardVideoListener implements RewardVideoADListener {
        @Override
        public final void onADLoad() {
            // Any later showAd or loadAd can show this ad once this flag is set.
            adLoaded = true;
            if (isReport) {
                AdReporter.reportLoaded(activity, 1, 8, currentPosId);
            }
            // With autoShow the ad is shown as soon as it loads, before the listener hears of the
            // success.
            if (autoShow && (rewardVideoAD != null && activity != null)) {
                rewardVideoAD.showAD();
                reportShow();
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public final void onVideoCached() {
            videoCached = true;
        }

        @Override
        public final void onReward() {
            Logger.info("ad", "激励广告激励发放");
            if (rewardVideoAD != null && activity != null && listener != null) {
                // Forwarded only while the ad object, activity and listener are all present.
                listener.onReward();
            }
        }

        @Override
        public final void onADShow() {
            Logger.debug("ad", "激励广告显示");
        }

        @Override
        public final void onADExpose() {
            Logger.debug("ad", "激励广告曝光");
        }

        @Override
        public final void onADClose() {
            // The listener receives the close only while the ad object and activity are also
            // present.
            if (rewardVideoAD != null && activity != null && listener != null) {
                listener.onClose();
            }
        }

        @Override
        public final void onVideoComplete() {
            Logger.debug("ad", "激励广告播放完成");
        }

        @Override
        public final void onADClick() {
            if (isReport) {
                // Reported under the id that loaded, which is the id still held in currentPosId.
                AdReporter.reportClick(activity, 1, 8, currentPosId);
            }
        }

        @Override
        public final void onError(AdError adError) {
            // Each failure is reported under the id that failed, then moves on to the next position
            // id in list order and requests again. An empty id means the list is used up, and only
            // then is the error passed to the listener.
            reportFailure(adError.getErrorMsg());
            nextPosId();
            if (TextUtils.isEmpty(currentPosId)) {
                Logger.error("ad", "adreward.onADError"
                        , adError == null ? new Exception("曝光错误") :
                                new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
                if (rewardVideoAD != null && activity != null && listener != null) {
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                }
            } else {
                Logger.error("ad", "adreward.onADError"
                        , adError == null ? new Exception("曝光错误,next:" + currentPosId) :
                                new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + ",next:" + currentPosId));
                // Starts a new request with a new RewardVideoAD and a new listener for the next
                // id. Its own errors come back to this method, which moves on through the list.
                requestAd();
            }
        }
    }
}
