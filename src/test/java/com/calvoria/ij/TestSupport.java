/*
 * Supplies the builders and helpers that the ad tests share. slot, position and config assemble
 * the JSON configuration that ADShow.init reads, and start or startReporting create a running host
 * activity configured from it. idle drives the main looper for work posted on it, and waitFor does
 * the same for results that come from other threads. ReportServer collects report GETs on a local
 * port, and Events turns each listener call into a string, so tests can compare the order of
 * events as plain lists.
 */
package com.calvoria.ij;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Builds configurations and host activities as an app does, and records listener events. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The code is stored as given, and tests use codes such as a-b for several ids. CloseFlag is
     * always 1 and Orientation -1; a caller can override either with put.
     */
    public static JSONObject slot(int platformId, String code, int weight, int sortOrder) throws JSONException {
        return new JSONObject().put("PlatformId", platformId).put("PlatformName", "p" + platformId)
                .put("PlatformCode", code).put("Weight", weight).put("SortOrder", sortOrder)
                .put("CloseFlag", 1).put("Orientation", -1);
    }

    /**
     * Every slot goes into one group, named by group, under Data.Groups of a position of the given
     * type.
     */
    public static JSONObject position(int type, String group, JSONObject... slots) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject s : slots) {
            array.put(s);
        }
        JSONObject groupObj = new JSONObject().put("GroupType", group).put("Slots", array);
        return new JSONObject().put("PositionType", type)
                .put("Data", new JSONObject().put("Groups", new JSONArray().put(groupObj)));
    }

    public static JSONArray positions(JSONObject... positions) {
        JSONArray array = new JSONArray();
        for (JSONObject p : positions) {
            array.put(p);
        }
        return array;
    }

    /**
     * Both platforms get app ids, reporting is off with an empty ReportUrl, and the positions go
     * under Positions.
     */
    public static JSONObject config(JSONObject... positions) throws JSONException {
        return new JSONObject().put("AppIds", new JSONObject().put("1", "app-1").put("2", "app-2"))
                .put("Report", false).put("ReportUrl", "").put("Positions", positions(positions));
    }

    /** A running host activity, with ADShow configured from the given positions. */
    public static Activity start(JSONObject... positions) throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADShow.getInstance().init(activity, config(positions));
        return activity;
    }

    /** A running host activity, configured from the given positions with reporting to server on. */
    public static Activity startReporting(ReportServer server, JSONObject... positions) throws JSONException {
        // start() with no positions creates the activity; the second init then passes the full
        // config with Report true and the server's URL.
        Activity activity = start();
        ADShow.getInstance().init(activity, config(positions).put("Report", true).put("ReportUrl", server.url()));
        return activity;
    }

    public static FrameLayout container(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        // setContentView replaces any earlier content, so after each call only the new container
        // is on screen.
        activity.setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    /** A banner container 150 px high at the top of the activity's content. */
    public static FrameLayout bannerContainer(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        // The height of 150 is in pixels, the unit that LayoutParams take.
        container(activity).addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150));
        return container;
    }

    /** Runs what the main looper has due now, then lets the given time pass on it. */
    public static void idle(long millis) {
        // The first call runs what is already due, and the second moves the clock forward, running
        // whatever falls due along the way; idle(0) therefore only drains the queue.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for work that comes from other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // waitFor gives up after 10 s of wall time and then fails the assertion, so a report that
        // never arrives cannot hang a test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The sleep gives other threads time to work, and each pass idles the looper so that
            // callbacks they post get to run.
            Thread.sleep(10);
        }
        // One last pass runs callbacks posted just before the condition turned true or the time
        // ran out.
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The TextViews below a view, with their texts. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Walks depth-first, parent before children, so texts come out in tree order.
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(texts(group.getChildAt(i)));
            }
        }
        return result;
    }

    /** The views below root (root included) that are of the given class, in tree order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return result;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type);
        // Returns null when there is no match, otherwise the first match in tree order.
        return all.isEmpty() ? null : all.get(0);
    }

    /** A local server at the report URL; it keeps every GET it receives, in order. */
    public static final class ReportServer {
        public final List<Uri> received = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public ReportServer() throws IOException {
            // Port 0 asks the system for a free port, which url() reads back; a backlog of 0 uses
            // the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/report", exchange -> {
                // This handler runs on the server's thread, and the CopyOnWriteArrayList lets the
                // main thread read received while it adds.
                received.add(Uri.parse(exchange.getRequestURI().toString()));
                // Status 204 with a length of -1 sends no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            // The URL is built from the port the server actually bound, which the constructor has
            // already set up.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
        }

        /** The received reports, as "event positionType posId". */
        public List<String> events() {
            List<String> result = new ArrayList<>();
            for (Uri uri : received) {
                // A missing parameter appears as null in the string.
                result.add(uri.getQueryParameter("event") + " " + uri.getQueryParameter("positionType")
                        + " " + uri.getQueryParameter("posId"));
            }
            return result;
        }

        public void stop() {
            // A delay of 0 stops the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    /** Records every listener call in order, as "success", "error:<code>", "close", ... */
    public static final class Events implements ADListener, ADRewardListener, ADSplashListener, ADNativeCustomListener {
        /**
         * Tests compare this list, or its toString, with the expected order of events.
         */
        public final List<String> list = new ArrayList<>();

        @Override
        public void onSuccess() {
            list.add("success");
        }

        @Override
        public void onError(ADError error) {
            // Only the error's code is kept, giving entries such as error:-1.
            list.add("error:" + error.getCode());
        }

        @Override
        public void onClose() {
            list.add("close");
        }

        @Override
        public void onReward() {
            list.add("reward");
        }

        @Override
        public void onClicked() {
            list.add("clicked");
        }

        @Override
        public void onDismissed() {
            list.add("dismissed");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining time is not recorded, so tests can only count ticks.
            list.add("tick");
        }

        @Override
        public void onClose(int index, ViewGroup view) {
            // The index tells this onClose apart from the one without arguments.
            list.add("close:" + index);
        }

        /**
         * Counts exact matches only, so close does not count close:0.
         */
        public int count(String event) {
            int n = 0;
            for (String e : list) {
                if (e.equals(event)) {
                    n++;
                }
            }
            return n;
        }
    }
}
