// Stand-in for the platform-1 ad network SDK (not available here): loads native ads from the fill table.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.FillTable;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeAD {
    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onADStatusChanged(NativeADDataRef ad);

        void onNoAD(AdError error);

        void onADError(NativeADDataRef ad, AdError error);
    }

    private final String posId;
    private final NativeAdListener listener;

    /**
     * context and appId are ignored, unlike the SDK.
     */
    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(int count) {
        FillTable.loadEach(posId, count, NativeADDataRef::new, listener::onADLoaded, listener::onNoAD);
    }
}
