// Stand-in for the platform-2 ad network SDK (not available here): an ad request.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    private String codeId;
    private int adCount = 1;
    boolean supportDeepLink;
    int imageWidth, imageHeight, nativeAdType;
    float expressWidth, expressHeight;

    private AdSlot() {
    }

    public String getCodeId() {
        return codeId;
    }

    public int getAdCount() {
        return adCount;
    }

    public static final class Builder {
        private final AdSlot s = new AdSlot();

        public Builder setCodeId(String codeId) {
            s.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            s.supportDeepLink = support;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            s.imageWidth = width;
            s.imageHeight = height;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            s.expressWidth = widthDp;
            s.expressHeight = heightDp;
            return this;
        }

        public Builder setAdCount(int count) {
            s.adCount = count;
            return this;
        }

        public Builder setNativeAdType(int type) {
            s.nativeAdType = type;
            return this;
        }

        public AdSlot build() {
            AdSlot a = new AdSlot();
            a.codeId = s.codeId;
            a.adCount = s.adCount;
            a.supportDeepLink = s.supportDeepLink;
            a.imageWidth = s.imageWidth;
            a.imageHeight = s.imageHeight;
            a.nativeAdType = s.nativeAdType;
            a.expressWidth = s.expressWidth;
            a.expressHeight = s.expressHeight;
            return a;
        }
    }
}
