package com.calvoria.ij.v.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvoria.ij.util.ImageLoader;

/**
 * Native card with a small image beside the title, and a large image below with the ad logo in its
 * corner; the text, the action label and the card's close control end the card.
 */
public class AdNative2Image2Text extends AdNativeCard {
    public ImageView smallImageView;
    public ImageView bigImageView;

    public AdNative2Image2Text(Context context) {
        super(context, 160);
        smallImageView = AdNativeBanner.newImage(context);
        // A 60 dp square, e.g. 165 px at density 2.75, with 8 dp before the title.
        int side = AdNativeBanner.dp(context, 60);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(side, side);
        sp.rightMargin = AdNativeBanner.dp(context, 8);
        // Index 0 puts the small image before whatever the header already holds.
        header.addView(smallImageView, 0, sp);
        bigImageView = AdNativeBanner.newImage(context);
        addImage(bigImageView);
    }

    /** Loads the image into bigImageView. */
    public void setBigImage(String url) {
        ImageLoader.getInstance(getContext()).load(url, bigImageView);
    }
}
