package com.calvoria.ij.h;

/**
 * Where a banner that adds its own container sits in the activity.
 */
public enum BannerPosition {
    /**
     * TOP or BOTTOM is the edge of the activity where that container sits.
     */
    TOP, BOTTOM
}
