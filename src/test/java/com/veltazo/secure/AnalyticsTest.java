/*
 * Fires two reports straight through AnalyticsEvents and reads back what the trackers logged under
 * the StandInAnalytics tag, checking each tracker by its message prefix.
 */
package com.veltazo.secure;

import static org.junit.Assert.assertTrue;

import com.veltazo.secure.app.AnalyticsEvents;

import org.junit.Test;

import java.util.List;

/**
 * J18: every report reaches the analytics facade and through it each tracker.
 */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void reportsReachTheEventAgentFlurryAndFirebase() {
        AnalyticsEvents.reportAppStart(app());
        // Passes 120 as the connect time and 5 MiB of traffic. The agent line carries the time as
        // the bucket 1min_10min, while the firebase line keeps the raw 120.
        AnalyticsEvents.reportVpnConnectEnd(app(), 120, 5 * 1024 * 1024);
        List<String> logged = analytics();
        assertTrue(logged.toString(), logged.stream().anyMatch(message -> message.startsWith("agent app_0_start {")));
        assertTrue(logged.toString(), logged.stream().anyMatch(message -> message.startsWith("flurry app_0_start {")));
        assertTrue(logged.toString(), logged.stream().anyMatch(message -> message.startsWith("firebase vpn_3_connect_end")
                && message.contains("connect_time=120")));
        assertTrue(logged.toString(), logged.stream().anyMatch(message -> message.startsWith("agent vpn_3_connect_end {")
                && message.contains("connect_time=1min_10min")));
    }
}
