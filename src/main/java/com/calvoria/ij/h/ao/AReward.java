/*
 * Declares a rewarded video loader's state and operations: load with or without an isShow flag,
 * show with a result telling whether it did, and the loaded ad's expiry time.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * A rewarded video.
 */
public abstract class AReward {
    protected Activity activity;
    protected boolean autoShow;
    protected ADRewardListener listener;
    protected String target;
    protected boolean isReport;

    public abstract void loadAd();

    public abstract void loadAd(boolean isShow);

    public abstract boolean showAd();

    public abstract Date getExpireTimestamp();
}
