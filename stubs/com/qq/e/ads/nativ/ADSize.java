// Stand-in for the platform-1 ad network SDK (not available here): the requested size of an express ad.
package com.qq.e.ads.nativ;

/**
 * Lacks the SDK's FULL_WIDTH and AUTO_HEIGHT constants.
 */
public class ADSize {
    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
