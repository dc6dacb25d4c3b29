/*
 * Starts a local report server, points the ad configuration at it with reporting on, and builds a
 * native banner on a filled id. It then checks the first three GET reports and their query
 * parameters. After each test the fill table is cleared and the server stopped, so no fills or
 * open ports carry into the next test.
 */
package com.calvoria.ij;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.calvoria.ij.banner.AdBanner;
import com.qq.e.comm.FillTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calvoria.ij.TestSupport.position;
import static com.calvoria.ij.TestSupport.slot;
import static org.junit.Assert.assertEquals;

/** With reporting on, ad events arrive at the configured ReportUrl as GETs. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private TestSupport.ReportServer server;

    @After
    public void stop() {
        FillTable.clear();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bannerEventsArriveAtTheReportUrl() throws Exception {
        server = new TestSupport.ReportServer();
        Activity activity = TestSupport.startReporting(server, position(10, "main", slot(1, "gdt-native", 1, 1)));
        FillTable.fill("gdt-native", new FillTable.Ad("Banner title"));
        FrameLayout container = TestSupport.bannerContainer(activity);

        new AdBanner(activity, container, true, "main", new TestSupport.Events());
        TestSupport.idle(0);
        // Reports arrive over HTTP from other threads, so waitFor pumps the main looper until
        // three have come in; the order expected below is request, loaded, show.
        TestSupport.waitFor(() -> server.received.size() >= 3);

        Uri request = server.received.get(0);
        assertEquals("request", request.getQueryParameter("event"));
        // platform is the slot's PlatformId, positionType the position's type 10, and posId the
        // slot's code.
        assertEquals("1", request.getQueryParameter("platform"));
        assertEquals("10", request.getQueryParameter("positionType"));
        assertEquals("gdt-native", request.getQueryParameter("posId"));
        assertEquals(activity.getPackageName(), request.getQueryParameter("package"));
        assertEquals("loaded", server.received.get(1).getQueryParameter("event"));
        assertEquals("show", server.received.get(2).getQueryParameter("event"));
    }
}
