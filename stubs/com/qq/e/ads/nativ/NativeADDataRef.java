// Stand-in for the platform-1 ad network SDK (not available here): one loaded native ad; counts the exposures and clicks the app records.
package com.qq.e.ads.nativ;

import android.view.View;

import com.qq.e.comm.FillTable;

public class NativeADDataRef extends FillTable.Data {
    public int exposures;
    public int clicks;

    NativeADDataRef(FillTable.Ad ad) {
        super(ad);
    }

    public void onExposured(View view) {
        exposures++;
    }

    public void onClicked(View view) {
        clicks++;
    }
}
