package com.calvoria.ij.v.view;

import android.content.Context;
import android.widget.ImageView;

import com.calvoria.ij.util.ImageLoader;

/**
 * Native card with one large image: the title on top, the image with the ad logo in its corner,
 * then the text, the action label and the card's own close control.
 */
public class AdNative1Image2Text extends AdNativeCard {
    private final ImageView bigImageView;

    public AdNative1Image2Text(Context context) {
        super(context, 180);
        bigImageView = AdNativeBanner.newImage(context);
        addImage(bigImageView);
    }

    /**
     * Loads off the main thread; an empty or null URL leaves the image blank.
     */
    public void setBigImage(String url) {
        ImageLoader.getInstance(getContext()).load(url, bigImageView);
    }
}
