/*
 * Declares the state of a native custom ad loader (activity, card size and margins, container,
 * listener) and its operations: load a given number of ads, show or hide them, and destroy them.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADNativeCustomListener;

/**
 * Native ads drawn as cards in a container; sizes and margins are in dp.
 */
public abstract class ANativeCustom {
    protected Activity activity;
    protected int width;
    protected int height;
    protected int leftMargin;
    protected int topMargin;
    protected boolean autoShow;
    protected boolean canClosed;
    protected ADNativeCustomListener listener;
    protected String target;
    protected boolean isReport;
    protected ViewGroup container;
    protected boolean isWindow;

    public abstract void loadAd(int count);

    public abstract void setVisible(boolean visible);

    public abstract void destroy();
}
