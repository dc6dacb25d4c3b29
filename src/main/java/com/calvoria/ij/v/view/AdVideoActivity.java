package com.calvoria.ij.v.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.util.AdVideoParams;
import com.calvoria.ij.util.DensityUtil;
import com.calvoria.ij.util.Logger;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;

/**
 * Plays a native reward video full screen (portrait; the landscape subclass differs only by the
 * orientation the manifest gives it). It is started with the extra "key", under which
 * RewardNativeAd registered the ad and listener, and which is also the action of its broadcasts:
 * a plain one when the video material has loaded, one with the int extra "appstatus" when an app
 * ad's download status changes. The reward is granted once when the video completes; the close
 * button appears only then.
 */
public class AdVideoActivity extends Activity {
    private AdVideoParams params;
    protected MediaView mediaView;
    protected TextView closeView;
    protected TextView statusView;
    private boolean receiverRegistered;
    private boolean playing;
    private boolean completed;
    private boolean closed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("appstatus")) {
                showStatus(intent.getIntExtra("appstatus", 0));
            } else {
                play();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("key");
        params = key == null ? null : ADShow.getInstance().takeRewardNativeParams(key);
        if (params == null || params.adData == null) {
            Logger.warn("ad", "video activity: no ad for key " + key);
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mediaView = new MediaView(this);
        root.addView(mediaView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int pad = DensityUtil.dip2px(this, 12);
        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setPadding(pad, pad, pad, pad);
        root.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));

        closeView = new TextView(this);
        closeView.setText("╳");
        closeView.setTextSize(20);
        closeView.setTextColor(Color.WHITE);
        closeView.setPadding(pad, pad, pad, pad);
        closeView.setVisibility(View.GONE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(closeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        NativeMediaADData ad = params.adData;
        ad.setMediaListener(new NativeMediaADData.MediaListener() {
            @Override
            public void onVideoStart() {
                Logger.debug("ad", "video start");
            }

            @Override
            public void onVideoComplete() {
                onComplete();
            }
        });
        ad.bindView(mediaView, false);
        if (ad.isAPP()) {
            showStatus(ad.getAPPStatus());
        }

        IntentFilter filter = new IntentFilter(key);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        receiverRegistered = true;

        // A video loaded before this activity started sends no more broadcasts; an ad that is not
        // a video has nothing to load.
        if (ad.isVideoLoaded() || ad.getAdPatternType() != 2) {
            play();
        }
    }

    private void showStatus(int status) {
        statusView.setText("APP status: " + status);
    }

    private void play() {
        if (playing || completed || params == null) {
            return;
        }
        playing = true;
        params.adData.play();
    }

    private void onComplete() {
        if (completed) {
            return;
        }
        completed = true;
        playing = false;
        closeView.setVisibility(View.VISIBLE);
        if (params.listener != null) {
            params.listener.onReward();
        }
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (params != null && params.listener != null) {
            params.listener.onClose();
        }
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back works like the close button, so only once the video has completed.
        if (completed) {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        if (params != null) {
            params.adData.stop();
            params.adData.setMediaListener(null);
        }
        super.onDestroy();
    }
}
