// Stand-in for the platform-2 ad network SDK (not available here): constants the callers use.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
    public static final int IMAGE_MODE_VIDEO = 5;

    private TTAdConstant() {
    }
}
