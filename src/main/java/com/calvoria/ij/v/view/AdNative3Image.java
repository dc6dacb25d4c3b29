package com.calvoria.ij.v.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvoria.ij.util.ImageLoader;

import java.util.List;

/**
 * Native card with three images in a row: the title on top, the images with the ad logo in the
 * corner, then the text, the action label and the card's own close control.
 */
public class AdNative3Image extends AdNativeCard {
    private final ImageView[] images = new ImageView[3];

    public AdNative3Image(Context context) {
        super(context, 80);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < images.length; i++) {
            images[i] = AdNativeBanner.newImage(context);
            // Width 0 with weight 1 gives the three images equal shares of the row after the
            // margins.
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) {
                // The 3 dp gap goes only between images, never before the first.
                ip.leftMargin = AdNativeBanner.dp(context, 3);
            }
            row.addView(images[i], ip);
        }
        addImage(row);
    }

    /** Loads the first three URLs into the three images, left to right. */
    public void setImages(List<String> urls) {
        if (urls == null) {
            return;
        }
        // Fewer than three URLs leave the remaining images blank; further URLs are ignored.
        for (int i = 0; i < images.length && i < urls.size(); i++) {
            ImageLoader.getInstance(getContext()).load(urls.get(i), images[i]);
        }
    }
}
