// Stand-in for the platform-1 ad network SDK (not available here): loads native media (video) ads from the fill table.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.FillTable;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeMediaAD {
    public interface NativeMediaADListener {
        void onADLoaded(List<NativeMediaADData> list);

        void onADStatusChanged(NativeMediaADData ad);

        void onADError(NativeMediaADData ad, AdError error);

        void onNoAD(AdError error);

        void onADVideoLoaded(NativeMediaADData ad);

        void onADExposure(NativeMediaADData ad);

        void onADClicked(NativeMediaADData ad);
    }

    private final String posId;
    private final NativeMediaADListener listener;

    public NativeMediaAD(Context context, String appId, String posId, NativeMediaADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /** The stand-in asks no download confirmation, so the policy changes nothing. */
    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
    }

    public void loadAD(int count) {
        FillTable.loadEach(posId, count, ad -> new NativeMediaADData(ad, listener), listener::onADLoaded, listener::onNoAD);
    }
}
