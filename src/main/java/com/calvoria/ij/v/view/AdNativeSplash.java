package com.calvoria.ij.v.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.util.ImageLoader;

/**
 * Full-screen native splash. With a listener set it runs its own 5 second countdown on the main
 * looper: onTick(5000) is posted at once, then onTick(4000) ... onTick(1000) one second apart and
 * onDismissed five seconds after the start. A click on the skip view dismisses at once; onDismissed
 * is called at most once, and detaching the view stops the countdown.
 */
public class AdNativeSplash extends FrameLayout {
    private static final long DURATION = 5000L;
    private static final long INTERVAL = 1000L;

    /** Holds the full-screen image and the ad logo. */
    public ViewGroup imageContainer;
    /** Holds a rendered template ad; GONE until the caller shows it. */
    public ViewGroup adViewContainer;

    private final ImageView imageView;
    private final ImageView logoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADSplashListener listener;
    private long millisLeft;
    private boolean dismissed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (millisLeft <= 0) {
                dismiss();
                return;
            }
            if (listener != null) {
                listener.onTick(millisLeft);
            }
            millisLeft -= INTERVAL;
            handler.postDelayed(this, INTERVAL);
        }
    };

    public AdNativeSplash(Context context) {
        super(context);
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout images = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        images.addView(imageView, new LayoutParams(match, match));
        logoView = new ImageView(context);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(AdNativeBanner.dp(context, 40), AdNativeBanner.dp(context, 15));
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        images.addView(logoView, lp);
        imageContainer = images;
        addView(imageContainer, new LayoutParams(match, match));

        adViewContainer = new FrameLayout(context);
        adViewContainer.setVisibility(View.GONE);
        addView(adViewContainer, new LayoutParams(match, match));
    }

    public void setImage(String url) {
        ImageLoader.getInstance(getContext()).load(url, imageView);
    }

    /** true stretches the image to the view (FIT_XY), false fits it inside (FIT_CENTER). */
    public void setImageScaleType(boolean isStretch) {
        imageView.setScaleType(isStretch ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
    }

    public void setLogoImage(String url) {
        ImageLoader.getInstance(getContext()).load(url, logoView);
    }

    public void setLogoImage(Bitmap bitmap) {
        logoView.setImageBitmap(bitmap);
    }

    /** Puts a rendered template ad into adViewContainer, filling it. */
    public void setAdView(View view) {
        adViewContainer.removeAllViews();
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        adViewContainer.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Clicks on the ad. */
    public void setOnClick(View.OnClickListener onClick) {
        setOnClickListener(onClick);
    }

    /** A click on the skip view ends the splash at once. */
    public void setSkipView(View skip) {
        if (skip != null) {
            skip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /** Sets the listener and starts the 5 second countdown (nothing runs for a null listener). */
    public void setListener(ADSplashListener listener) {
        handler.removeCallbacks(tick);
        this.listener = listener;
        if (listener == null || dismissed) {
            return;
        }
        millisLeft = DURATION;
        handler.post(tick);
    }

    private void dismiss() {
        if (dismissed || listener == null) {
            return;
        }
        dismissed = true;
        handler.removeCallbacks(tick);
        listener.onDismissed();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(tick);
    }
}
