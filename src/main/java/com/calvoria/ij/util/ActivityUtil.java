package com.calvoria.ij.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.qq.e.ads.nativ.NativeMediaADData;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Whether the activity can still show an ad: not null, not finishing and not destroyed.
     */
    public static boolean isRunning(Activity activity) {
        // Both checks are needed: a finishing activity is not yet destroyed. isDestroyed needs API
        // 17.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Shows a short toast; callbacks of the networks may come on any thread, so it is posted to
     * the UI thread.
     */
    public static void showToast(final Context context, final String msg) {
        // A null context shows nothing and posts nothing.
        if (context == null) {
            return;
        }
        // Posted even from the UI thread, so the toast appears on the next pass of the main loop.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A short text of a native media ad's app status, for the log.
     */
    public static String describe(NativeMediaADData ad) {
        if (ad == null) {
            return "ad: null";
        }
        return "ad: " + ad.getTitle() + ", app: " + ad.isAPP() + ", app status: " + ad.getAPPStatus();
    }
}
