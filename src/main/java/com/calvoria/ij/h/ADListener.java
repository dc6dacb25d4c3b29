package com.calvoria.ij.h;

/**
 * Events of a banner or an interstitial.
 */
public interface ADListener {
    void onSuccess();

    /**
     * The code and message come from the network or from the library itself.
     */
    void onError(ADError error);

    void onClose();
}
