/*
 * A Robolectric test against the GameServerStub that Served provides. It waits for the first
 * report requests, then checks their events, their query layout, the total request count and one
 * debug log line.
 */
package com.elvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvorix.stub.GameServerStub;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Served {
    /** JamApplication.onCreate ran before the test: events 100 and 102 reach the event host, logged at debug level. */
    @Test
    public void firstEventsReachTheServerWithPackageAndVersion() throws Exception {
        // Served.idleUntil is given the condition and 5000; when it returns false the assert
        // fails, rather than the checks below running too early.
        assertTrue(Served.idleUntil(() -> server.requests("/sa/1.gif").size() >= 2, 5000));
        String all = server.requests("/sa/1.gif").toString();
        // The trailing & stops event=100 from also matching a longer code such as event=1000.
        for (String event : new String[]{"event=100&", "event=102&"}) {
            assertTrue(all, all.contains(event));
        }
        for (GameServerStub.Request r : server.requests("/sa/1.gif")) {
            assertTrue(r.query, r.query.startsWith("app=com.elvorix&launchId="));
            assertTrue(r.query, r.query.contains("&v=1&deviceId="));
            assertTrue(r.query, r.query.contains("&params=&time="));
        }
        // server.requests() must hold exactly two entries, so any further request the stub records
        // fails the test.
        assertEquals(2, server.requests().size());
        // Debug.Level "debug" keeps debug lines: the events were logged after the level was set.
        assertTrue(ShadowLog.getLogsForTag("Elvorix").stream().anyMatch(l -> l.msg.startsWith(">> Report event") && l.msg.contains("event=102")));
    }
}
