package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADSplashListener;

/**
 * A splash ad in a container of the host activity. The fields are public because the loaders'
 * helper classes in their package, which are not subclasses, read them.
 */
public abstract class ASplash {
    public Activity activity;
    public ViewGroup adContainer;
    /**
     * The host's view for the skip control, beside the countdown that onTick reports.
     */
    public View skipContainer;
    public String target;
    public ADSplashListener listener;
    public boolean isStretch;
    public boolean isReport;
}
