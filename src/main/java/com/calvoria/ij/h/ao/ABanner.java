/*
 * Declares the state a banner loader keeps (host activity, listener, target, the container and the
 * shown view) and the operations to load, remove, restyle, refresh and show or hide the banner,
 * leaving every network-specific step to subclasses.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;

/**
 * A banner in a container of the host activity; the style fields start at values that show
 * readable text on a white background.
 */
public abstract class ABanner {
    protected Activity activity;
    protected boolean autoShow;
    protected ADListener listener;
    protected String target;
    protected ViewGroup bannerContainer;
    protected View bannerView;
    protected boolean isWindow;
    protected boolean isReport;
    protected int defaultHeight;
    protected int defaultWidth;
    // seconds between refreshes; 0 is off
    protected int refresh;
    protected boolean showClose;
    /**
     * Colors are kept as hex strings such as #FFFFFF rather than parsed ints, so whoever applies
     * them must parse them first.
     */
    protected String defaultBgColor = "#FFFFFF";
    protected String defaultBgImage = "";
    protected String titleColor = "#333333";
    protected String subtitleColor = "#666666";
    protected float titleFontSize = 14.0F;
    protected float subtitleFontSize = 12.0F;

    public abstract void loadAd();

    public abstract void removeBanner();

    public abstract void setBackgroupColor(String color);

    public abstract void setRefresh(int second);

    public abstract void setShowClose(boolean showClose);

    public abstract void setSubtitleColor(String color);

    public abstract void setSubtitleFontSize(float size);

    public abstract void setTitleColor(String color);

    public abstract void setTitleFontSize(float size);

    public abstract void setVisible(boolean isShow);
}
