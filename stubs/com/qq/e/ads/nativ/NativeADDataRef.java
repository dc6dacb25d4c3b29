// Stand-in for the platform-1 ad network SDK (not available here): one loaded native ad. The network
// would count the exposures and clicks that the app records; the stand-in has nowhere to send them.
package com.qq.e.ads.nativ;

import android.view.View;

import com.qq.e.comm.FillTable;

public class NativeADDataRef extends FillTable.Data {
    NativeADDataRef(FillTable.Ad ad) {
        super(ad);
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }
}
