// Stand-in for the platform-1 ad network SDK (not available here): how downloads of app ads are confirmed.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    /**
     * Only Default here; the SDK also has NOConfirm.
     */
    Default
}
