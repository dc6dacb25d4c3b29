// Stand-in for the platform-1 ad network SDK (not available here): loads unified native ads from the fill table.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.FillTable;

public class NativeUnifiedAD {
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String appId, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(int count) {
        FillTable.loadEach(posId, count, NativeUnifiedADData::new, listener::onADLoaded, listener::onNoAD);
    }
}
