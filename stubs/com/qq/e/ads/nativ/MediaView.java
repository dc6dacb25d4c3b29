// Stand-in for the platform-1 ad network SDK (not available here): the view a native media ad plays in.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
