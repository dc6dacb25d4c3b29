package com.calvoria.ij.util;

import com.calvoria.ij.h.ADRewardListener;
import com.qq.e.ads.nativ.NativeMediaADData;

/**
 * What the video activity needs of a native reward video: the ad and the listener to reward.
 */
public final class AdVideoParams {
    /**
     * Handed through ADShow.putRewardNativeParams and taken once by key with
     * takeRewardNativeParams.
     */
    public NativeMediaADData adData;
    public ADRewardListener listener;
}
