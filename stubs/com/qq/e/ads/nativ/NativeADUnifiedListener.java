// Stand-in for the platform-1 ad network SDK (not available here): answer of a unified native ad load.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

import java.util.List;

public interface NativeADUnifiedListener {
    void onNoAD(AdError error);

    void onADLoaded(List<NativeUnifiedADData> list);
}
