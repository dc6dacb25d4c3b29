// Stand-in for the platform-1 ad network SDK (not available here): one loaded unified native ad, bound to the app's own views.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.FillTable;

import java.util.List;

public class NativeUnifiedADData extends FillTable.Data {
    private NativeADEventListener listener;

    NativeUnifiedADData(FillTable.Ad ad) {
        super(ad);
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.listener = listener;
    }

    /** Clicks on the given views report onADClicked; the exposure is posted once bound. */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams params, List<View> clickViews) {
        if (clickViews != null) {
            for (View v : clickViews) {
                v.setOnClickListener(view -> {
                    if (listener != null) listener.onADClicked();
                });
            }
        }
        FillTable.main().post(() -> {
            if (listener != null) listener.onADExposed();
        });
    }
}
