// Stand-in for the platform-1 ad network SDK (not available here): one loaded native media ad. Its video "plays" for the ad's videoDurationMs on the main
// looper and then completes; all events are posted to the main looper.
package com.qq.e.ads.nativ;

import android.os.Handler;

import com.qq.e.comm.FillTable;

public class NativeMediaADData extends FillTable.Data {
    /** Events of the video shown in a MediaView. */
    public interface MediaListener {
        void onVideoStart();

        void onVideoComplete();
    }

    private final NativeMediaAD.NativeMediaADListener listener;
    private final Handler handler = FillTable.main();
    private final Runnable complete = this::complete;
    private MediaListener mediaListener;
    private boolean videoLoaded;
    private boolean playing;

    NativeMediaADData(FillTable.Ad ad, NativeMediaAD.NativeMediaADListener listener) {
        super(ad);
        this.listener = listener;
    }

    public boolean isAPP() {
        return ad.app;
    }

    public int getAPPStatus() {
        return ad.appStatus;
    }

    /** Loads the video material: posts onADVideoLoaded and marks the video loaded. */
    public void preLoadVideo() {
        handler.post(() -> {
            videoLoaded = true;
            listener.onADVideoLoaded(this);
        });
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /** Shows the ad in the view; a click on it reports onADClicked, the exposure is posted. */
    public void bindView(MediaView view, boolean autoPlay) {
        view.removeAllViews();
        view.addView(FillTable.view(view.getContext(), ad), -1, -1);
        view.setOnClickListener(v -> listener.onADClicked(this));
        handler.post(() -> listener.onADExposure(this));
        if (autoPlay && videoLoaded) {
            play();
        }
    }

    /** Starts the video (onVideoStart now); it completes after videoDurationMs. */
    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        if (mediaListener != null) mediaListener.onVideoStart();
        handler.postDelayed(complete, ad.videoDurationMs);
    }

    /** Stops the video without completing it. */
    public void stop() {
        playing = false;
        handler.removeCallbacks(complete);
    }

    private void complete() {
        playing = false;
        if (mediaListener != null) mediaListener.onVideoComplete();
    }
}
