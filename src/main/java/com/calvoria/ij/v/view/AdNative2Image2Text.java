package com.calvoria.ij.v.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.util.ImageLoader;

/**
 * Native card with a small image beside the title and text, and a large image below them with the
 * ad logo in its corner; the action label and the card's close control end the card.
 */
public class AdNative2Image2Text extends FrameLayout {
    public TextView actionText;
    public View closeView;
    public ImageView smallImageView;
    public ImageView bigImageView;

    private final TextView titleView;
    private final TextView textView;
    private final ImageView logoView;

    public AdNative2Image2Text(Context context) {
        super(context);
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        int pad = AdNativeBanner.dp(context, 10);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        addView(content, new LayoutParams(match, wrap));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        smallImageView = AdNativeBanner.newImage(context);
        int side = AdNativeBanner.dp(context, 60);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(side, side);
        sp.rightMargin = AdNativeBanner.dp(context, 8);
        header.addView(smallImageView, sp);
        titleView = AdNativeBanner.newText(context, 16, Color.parseColor("#222222"), 2);
        header.addView(titleView, new LinearLayout.LayoutParams(0, wrap, 1f));
        content.addView(header, new LinearLayout.LayoutParams(match, wrap));

        FrameLayout imageFrame = new FrameLayout(context);
        bigImageView = AdNativeBanner.newImage(context);
        imageFrame.addView(bigImageView, new LayoutParams(match, match));
        logoView = AdNativeBanner.addLogo(imageFrame);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(match, AdNativeBanner.dp(context, 160));
        fp.topMargin = AdNativeBanner.dp(context, 6);
        fp.bottomMargin = AdNativeBanner.dp(context, 6);
        content.addView(imageFrame, fp);

        textView = AdNativeBanner.newText(context, 13, Color.parseColor("#666666"), 2);
        actionText = AdNativeBanner.newAction(context);
        TextView close = AdNativeBanner.newClose(context, 10);
        closeView = close;
        content.addView(AdNativeBanner.bottomRow(context, textView, actionText, close), new LinearLayout.LayoutParams(match, wrap));
    }

    /** Loads the image into bigImageView. */
    public void setBigImage(String url) {
        ImageLoader.getInstance(getContext()).load(url, bigImageView);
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
