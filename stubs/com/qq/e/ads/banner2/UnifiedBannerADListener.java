// Stand-in for the platform-1 ad network SDK (not available here): events of a banner.
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onADReceive();

    void onADOpenOverlay();

    void onADCloseOverlay();

    void onADClosed();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onNoAD(AdError error);
}
