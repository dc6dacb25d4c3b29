// Stand-in for the platform-2 ad network SDK (not available here): an ad image.
package com.bytedance.sdk.openadsdk;

public final class TTImage {
    private final String url;

    TTImage(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return url;
    }

    public boolean isValid() {
        return url != null && !url.isEmpty();
    }
}
