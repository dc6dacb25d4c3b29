package com.calvoria.ij;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.calvoria.ij.banner.AdBanner;
import com.calvoria.ij.h.ADShow;
import com.qq.e.comm.FillTable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;

/** Job 12: with reporting on, ad events arrive at the configured ReportUrl as GETs. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private HttpServer server;

    @After
    public void stop() {
        FillTable.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bannerEventsArriveAtTheReportUrl() throws Exception {
        final List<Uri> received = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            received.add(Uri.parse(exchange.getRequestURI().toString()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        Activity activity = TestSupport.start();
        ADShow.getInstance().init(activity, TestSupport.config(position(10, "main", slot(1, "gdt-native", 1, 1)))
                .put("Report", true).put("ReportUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/report"));
        FillTable.fill("gdt-native", new FillTable.Ad("Banner title"));
        FrameLayout container = new FrameLayout(activity);
        TestSupport.container(activity).addView(container, new FrameLayout.LayoutParams(-1, 150));

        new AdBanner(activity, container, true, "main", new TestSupport.Events());
        TestSupport.idle(0);
        TestSupport.waitFor(() -> received.size() >= 3);

        Uri request = received.get(0);
        assertEquals("request", request.getQueryParameter("event"));
        assertEquals("1", request.getQueryParameter("platform"));
        assertEquals("10", request.getQueryParameter("positionType"));
        assertEquals("gdt-native", request.getQueryParameter("posId"));
        assertEquals(activity.getPackageName(), request.getQueryParameter("package"));
        assertEquals("loaded", received.get(1).getQueryParameter("event"));
        assertEquals("show", received.get(2).getQueryParameter("event"));
    }
}
