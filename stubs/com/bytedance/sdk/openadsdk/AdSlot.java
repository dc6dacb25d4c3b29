// Stand-in for the platform-2 ad network SDK (not available here): an ad request.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    private String codeId;
    private int adCount = 1;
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

        /** The stand-in serves the same ads whatever is asked here, so this changes nothing. */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        /** Changes nothing either, like setSupportDeepLink. */
        public Builder setImageAcceptedSize(int width, int height) {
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

        /** Changes nothing either, like setSupportDeepLink. */
        public Builder setNativeAdType(int type) {
            return this;
        }

        public AdSlot build() {
            return s;
        }
    }
}
