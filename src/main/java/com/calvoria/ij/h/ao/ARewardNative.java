package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * A rewarded video that falls back to a native video ad.
 */
public abstract class ARewardNative {
    protected Activity activity;
    /**
     * There is no autoShow here, so nothing is shown until showAd is called.
     */
    protected ADRewardListener listener;
    protected String target;
    protected boolean isReport;

    public abstract void loadAd();

    public abstract boolean showAd();

    public abstract Date getExpireTimestamp();
}
