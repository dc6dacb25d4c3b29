/*
 * Declares what an interstitial loader keeps (host activity, listener, target and an optional
 * container) and its steps: load, show normally or as a popup window, and close.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

/**
 * An interstitial shown over the host activity.
 */
public abstract class AInterstitial {
    protected Activity activity;
    protected boolean autoShow;
    protected ADListener listener;
    protected String target;
    protected boolean isReport;
    protected ViewGroup container;

    public abstract void loadAd();

    public abstract void show();

    public abstract void showAsPopupWindow();

    public abstract void closeAd();
}
