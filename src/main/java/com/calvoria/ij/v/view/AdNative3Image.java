package com.calvoria.ij.v.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.util.ImageLoader;

import java.util.List;

/**
 * Native card with three images in a row: the title on top, the images with the ad logo in the
 * corner, then the text, the action label and the card's own close control.
 */
public class AdNative3Image extends FrameLayout {
    public TextView actionText;
    public View closeView;

    private final TextView titleView;
    private final TextView textView;
    private final ImageView[] images = new ImageView[3];
    private final ImageView logoView;

    public AdNative3Image(Context context) {
        super(context);
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        int pad = AdNativeBanner.dp(context, 10);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        addView(content, new LayoutParams(match, wrap));

        titleView = AdNativeBanner.newText(context, 16, Color.parseColor("#222222"), 2);
        content.addView(titleView, new LinearLayout.LayoutParams(match, wrap));

        FrameLayout imageFrame = new FrameLayout(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < images.length; i++) {
            images[i] = AdNativeBanner.newImage(context);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, match, 1f);
            if (i > 0) {
                ip.leftMargin = AdNativeBanner.dp(context, 3);
            }
            row.addView(images[i], ip);
        }
        imageFrame.addView(row, new LayoutParams(match, match));
        logoView = AdNativeBanner.addLogo(imageFrame);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(match, AdNativeBanner.dp(context, 80));
        fp.topMargin = AdNativeBanner.dp(context, 6);
        fp.bottomMargin = AdNativeBanner.dp(context, 6);
        content.addView(imageFrame, fp);

        textView = AdNativeBanner.newText(context, 13, Color.parseColor("#666666"), 2);
        actionText = AdNativeBanner.newAction(context);
        TextView close = AdNativeBanner.newClose(context, 10);
        closeView = close;
        content.addView(AdNativeBanner.bottomRow(context, textView, actionText, close), new LinearLayout.LayoutParams(match, wrap));
    }

    /** Loads the first three URLs into the three images, left to right. */
    public void setImages(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (int i = 0; i < images.length && i < urls.size(); i++) {
            ImageLoader.getInstance(getContext()).load(urls.get(i), images[i]);
        }
    }

    public void setLogoImage(Bitmap bitmap) {
        logoView.setImageBitmap(bitmap);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
