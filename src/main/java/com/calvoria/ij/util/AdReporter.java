/*
 * Each public method names one event and hands it to send with the platform, position type and
 * position id; send builds the query URL on the caller's thread and queues the request on one
 * worker, so reports go out in call order.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.net.Uri;

import com.calvoria.ij.h.ADShow;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends ad events as HTTP GETs to the configuration's ReportUrl, one at a time on a background
 * thread. Callers check ADShow.isReport first; an empty URL sends nothing and a failure is only
 * logged.
 */
public final class AdReporter {
    /**
     * A single thread for the process, so one slow request delays the ones queued behind it, each
     * bounded by the ten-second timeouts.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AdReporter() {
    }

    public static void reportRequest(Context context, int platform, int positionType, String posId) {
        send(context, "request", platform, positionType, posId, "");
    }

    public static void reportLoaded(Context context, int platform, int positionType, String posId) {
        send(context, "loaded", platform, positionType, posId, "");
    }

    public static void reportShow(Context context, int platform, int positionType, String posId) {
        send(context, "show", platform, positionType, posId, "");
    }

    public static void reportExposure(Context context, int platform, int positionType, String posId) {
        send(context, "exposure", platform, positionType, posId, "");
    }

    public static void reportClick(Context context, int platform, int positionType, String posId) {
        send(context, "click", platform, positionType, posId, "");
    }

    public static void reportError(Context context, int platform, int positionType, String posId, String msg) {
        send(context, "error", platform, positionType, posId, msg);
    }

    /**
     * The URL is read at call time, so events before ADShow.init or with an empty ReportUrl are
     * dropped.
     */
    private static void send(Context context, String event, int platform, int positionType, String posId, String msg) {
        String reportUrl = ADShow.getInstance().getReportUrl();
        if (ActivityUtil.isEmpty(reportUrl)) {
            return;
        }
        try {
            // With a ReportUrl of base, a click on platform 2, position type 3, posId p9 becomes
            // base?event=click&platform=2&positionType=3&posId=p9&msg=&package= and the app's
            // package; a null posId, msg or context becomes an empty value.
            final String url = Uri.parse(reportUrl).buildUpon()
                    .appendQueryParameter("event", event)
                    .appendQueryParameter("platform", String.valueOf(platform))
                    .appendQueryParameter("positionType", String.valueOf(positionType))
                    .appendQueryParameter("posId", posId != null ? posId : "")
                    .appendQueryParameter("msg", msg != null ? msg : "")
                    .appendQueryParameter("package", context != null ? context.getPackageName() : "")
                    .build().toString();
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        // Reading the response code sends the GET and waits for the reply; the
                        // status is ignored, so any code counts as sent.
                        conn.getResponseCode();
                    } catch (Exception e) {
                        Logger.error("ad", "report " + url, e);
                    } finally {
                        // Disconnecting in finally frees the connection whether the request
                        // succeeded or threw.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A failure building the URL or queuing the task is logged here so reporting never
            // throws into the caller.
            Logger.error("ad", "report " + event, e);
        }
    }
}
