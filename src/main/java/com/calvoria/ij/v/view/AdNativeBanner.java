/*
 * Builds the card's fixed view tree once in the constructor, then lets callers fill it: setImages
 * rebuilds the left image row and loads each image through ImageLoader, setHeight resizes the card
 * and the existing image squares together, and the setters restyle the title and text. The height
 * field, 50 dp until setHeight changes it, sets each left image's side through imageSide. The
 * package-level static helpers build the text, close and image views that the other card views of
 * this package reuse.
 */
package com.calvoria.ij.v.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.ImageLoader;

import java.util.List;

/**
 * Banner card built in code: a background image filling the card, image(s) on the left, title and
 * text on the right, a small ad logo in the bottom-right corner and a close button top-right.
 */
public class AdNativeBanner extends RelativeLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Close control; its layout params are RelativeLayout.LayoutParams (top-right). */
    public TextView closeButton;
    /** Background image behind the other views, filling the card. */
    public ImageView bigImageView;

    private final LinearLayout imageRow;
    private final TextView titleView;
    private final TextView textView;
    private final ImageView logoView;
    /**
     * Card height in pixels; imageSide reads it, so setHeight stores it before resizing the
     * images.
     */
    private int height;

    public AdNativeBanner(Context context) {
        super(context);
        height = dp(context, 50);
        bigImageView = new ImageView(context);
        bigImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first so it is drawn beneath every later view.
        addView(bigImageView, new LayoutParams(MATCH, MATCH));

        int margin = dp(context, 6);
        imageRow = new LinearLayout(context);
        // A generated id lets the text column be placed RIGHT_OF this row.
        imageRow.setId(generateViewId());
        imageRow.setOrientation(LinearLayout.HORIZONTAL);
        imageRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams ip = new LayoutParams(WRAP, MATCH);
        ip.addRule(ALIGN_PARENT_LEFT);
        ip.leftMargin = margin;
        addView(imageRow, ip);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        titleView = newText(context, 15, Color.parseColor("#333333"), 1);
        textView = newText(context, 12, Color.parseColor("#666666"), 2);
        texts.addView(titleView, new LinearLayout.LayoutParams(MATCH, WRAP));
        texts.addView(textView, new LinearLayout.LayoutParams(MATCH, WRAP));
        LayoutParams tp = new LayoutParams(MATCH, MATCH);
        tp.addRule(RIGHT_OF, imageRow.getId());
        tp.leftMargin = margin;
        // The 30 dp right margin keeps the title and text clear of the 22 dp close button and the
        // 30 dp wide logo on the right edge.
        tp.rightMargin = dp(context, 30);
        addView(texts, tp);

        logoView = new ImageView(context);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(dp(context, 30), dp(context, 12));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(logoView, lp);

        closeButton = newClose(context, 12);
        int size = dp(context, 22);
        LayoutParams cp = new LayoutParams(size, size);
        cp.addRule(ALIGN_PARENT_RIGHT);
        cp.addRule(ALIGN_PARENT_TOP);
        cp.topMargin = dp(context, 2);
        cp.rightMargin = dp(context, 2);
        addView(closeButton, cp);
    }

    /**
     * Non-positive values are ignored; layout params are changed only when the view already has
     * them, while the minimum height and stored height take effect either way.
     */
    public void setHeight(int px) {
        if (px <= 0) {
            return;
        }
        height = px;
        setMinimumHeight(px);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = px;
            setLayoutParams(params);
        }
        // Images already in the row take the new side: 80 px at density 2 gives 80 - 2 * 12 = 56
        // px squares.
        int side = imageSide();
        for (int i = 0; i < imageRow.getChildCount(); i++) {
            ViewGroup.LayoutParams p = imageRow.getChildAt(i).getLayoutParams();
            p.width = side;
            p.height = side;
            imageRow.getChildAt(i).setLayoutParams(p);
        }
    }

    /** Shows the first URL on the left, or a small row of up to three images for several URLs. */
    public void setImages(List<String> urls) {
        // Old images are cleared first, so a null or empty list leaves the row empty.
        imageRow.removeAllViews();
        if (urls == null) {
            return;
        }
        int side = imageSide();
        // At most three non-empty URLs are used; empty ones are skipped without counting toward
        // the three.
        for (String url : urls) {
            if (imageRow.getChildCount() >= 3) {
                break;
            }
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(side, side);
            // Each image after the first gets a 3 dp gap on its left.
            if (imageRow.getChildCount() > 0) {
                p.leftMargin = dp(getContext(), 3);
            }
            imageRow.addView(image, p);
            // Loading runs off the main thread, so the view stays blank until the bitmap arrives.
            ImageLoader.getInstance(getContext()).load(url, image);
        }
    }

    /**
     * Takes a drawable id such as ImageLoader.getDrawableId returns; 0, its not-found value,
     * leaves the current image.
     */
    public void setBigImage(int resId) {
        if (resId != 0) {
            bigImageView.setImageResource(resId);
        }
    }

    /**
     * An empty URL leaves the logo unchanged, since ImageLoader.load returns early on it.
     */
    public void setLogoImage(String url) {
        ImageLoader.getInstance(getContext()).load(url, logoView);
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

    public void setTitleColor(String color) {
        setColor(titleView, color);
    }

    public void setSubtitleColor(String color) {
        setColor(textView, color);
    }

    /**
     * The size is in sp; zero or negative values are ignored.
     */
    public void setTitleFontSize(float sp) {
        if (sp > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    public void setSubtitleFontSize(float sp) {
        if (sp > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    /**
     * The side is the card height less 6 dp above and below, but never under 20 dp: a 50 dp card
     * gives squares of about 38 dp.
     */
    private int imageSide() {
        return Math.max(height - 2 * dp(getContext(), 6), dp(getContext(), 20));
    }

    /**
     * An empty or unparsable color is ignored and the previous color stays, since Color.parseColor
     * throws IllegalArgumentException on bad input.
     */
    private static void setColor(TextView view, String color) {
        if (TextUtils.isEmpty(color)) {
            return;
        }
        try {
            view.setTextColor(Color.parseColor(color));
        } catch (Exception ignored) {
        }
    }

    // Helpers shared by the views of this package.
    static int dp(Context context, float value) {
        // Rounded to the nearest pixel.
        return DensityUtil.dip2px(context, value);
    }

    /**
     * Text past maxLines is cut with an ellipsis at the end.
     */
    static TextView newText(Context context, float sp, int color, int maxLines) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** A "╳" in white text on a round #4D000000 background, like the loaders' close buttons. */
    static TextView newClose(Context context, float sp) {
        TextView close = new TextView(context);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        close.setText("\u2573");
        close.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // Black with alpha 0x4D, about 30% opaque.
        background.setColor(Color.parseColor("#4D000000"));
        close.setBackground(background);
        return close;
    }

    /**
     * Center-cropped so each image fills its bounds without distortion.
     */
    static ImageView newImage(Context context) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }
}
