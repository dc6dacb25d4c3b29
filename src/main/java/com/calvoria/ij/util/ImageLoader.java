package com.calvoria.ij.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the host app's drawables by name and loads ad images from http or file URLs off the main
 * thread.
 */
public final class ImageLoader {
    /**
     * One loader for the process; the first caller's context fixes the package used for drawables.
     */
    private static ImageLoader instance;

    private final Context context;
    /**
     * At most two images download at once; later requests queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // Holding the application context keeps the singleton from keeping an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * The id of the host app's drawable with this name, or 0 when there is none.
     */
    public int getDrawableId(String name) {
        if (ActivityUtil.isEmpty(name)) {
            return 0;
        }
        // Looks the name up in the host's package, e.g. "ad_bg" for R.drawable.ad_bg; 0 when
        // absent.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Fetches and decodes the image, then sets it on the view on the main thread; a failure is
     * logged and leaves the view as it is.
     */
    public void load(final String url, final ImageView view) {
        if (ActivityUtil.isEmpty(url) || view == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // URL.openStream serves both http and file URLs; try-with-resources closes the
                // stream even when decoding throws.
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream gives null for data that is not an image.
                    if (bitmap == null) {
                        Logger.warn("ad", "image not decoded: " + url);
                        return;
                    }
                    // Views may only be changed on the main thread, hence the post.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("ad", "image load " + url, e);
                }
            }
        });
    }
}
