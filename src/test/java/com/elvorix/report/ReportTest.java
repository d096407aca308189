/*
 * Exercises crash and event reporting against the shared server. The default uncaught exception
 * handler found at test start writes crash logs into files/crash, restarts through JamService and
 * exits with status 1. CrashReporter.uploadLogs posts those logs from its own thread, and
 * EventReporter sends events as query strings. System.exit is trapped in every test, so each exit
 * appears as a SecurityException whose message is checked.
 */
package com.elvorix.report;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.elvorix.Served;
import com.elvorix.common.JamService;
import com.elvorix.stub.GameServerStub.Request;
import com.elvorix.util.MetaDataReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends Served {
    private Application app;
    private File dir;


    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "crash");
        Served.trapExit();
    }

    @After
    public void tearDown() {
        Served.releaseExit();
    }

    private void crash(Throwable t) {
        // The handler installed by the app must end with the trapped exit 1; assertThrows fails if
        // it returns normally.
        var h = Thread.getDefaultUncaughtExceptionHandler();
        assertEquals("exit 1", assertThrows(SecurityException.class, () -> h.uncaughtException(Thread.currentThread(), t)).getMessage());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    /** The trapped exit that ended uploadLogs' thread, or null. */
    private String upload(String host, long millis) throws Exception {
        var appHandler = Thread.getDefaultUncaughtExceptionHandler();
        LinkedBlockingQueue<String> ends = new LinkedBlockingQueue<>();
        // uploadLogs ends on another thread, where the trapped exit surfaces as an uncaught
        // exception; this handler queues its message. The app's handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ends.add(e.getMessage()));
        try {
            CrashReporter.uploadLogs(host, app);
            // poll returns null when no exit comes within millis, as expected for a null or empty
            // host.
            return ends.poll(millis, TimeUnit.MILLISECONDS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
    }

    private static List<Request> events(String part) {
        // Requests without a query string are skipped.
        return server.requests().stream().filter(r -> r.query != null && r.query.contains(part)).collect(Collectors.toList());
    }

    @Test
    public void crashIsSavedInThreeSlotsAndRestartsTheApp() throws Exception {
        crash(new IllegalStateException("boom"));
        String log = read("crash_0.log");
        assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d##java.lang.IllegalStateException: boom\n(?s).*"));
        String head = log.substring(0, log.indexOf("\tat com.elvorix.report.ReportTest."));
        assertTrue(log, head.contains("\nbundleId=com.elvorix\n") && head.contains("\nversionCode=1\n"));
        var restart = shadowOf(app).getNextStartedService();
        assertEquals(JamService.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("action", 0));

        crash(new IllegalArgumentException("again"));
        // After the third crash, crash_0 holds the newest log, crash_1 the one before it, and the
        // folder still has exactly three files.
        Served.write(dir, "crash_2.log", "old");
        crash(new RuntimeException("third"));
        assertTrue(read("crash_0.log").contains("##java.lang.RuntimeException: third\n"));
        assertTrue(read("crash_1.log").contains("##java.lang.IllegalArgumentException: again\n"));
        assertEquals(3, dir.list().length);
    }

    @Test
    public void uploadPostsCrashFilesAndLogsAndDeletesThemOnlyOnSuccess() throws Exception {
        File c0 = Served.write(dir, "crash_0.log", "first crash\n");
        File c2 = Served.write(dir, "crash_2.log", "third crash\n");
        int before = server.requests("/br").size();

        // Port 1 refuses the connection: the thread still exits with 1, but the files stay and the
        // server sees no request.
        assertEquals("exit 1", upload("http://127.0.0.1:1/br", 20000));
        assertNull(upload(null, 500));
        assertNull(upload("", 500));
        assertTrue(c0.exists() && c2.exists());
        assertEquals(before, server.requests("/br").size());

        // BRHost from the manifest meta-data reaches the shared server. One POST carries each
        // crash file under a ">> CRASH:" header with its path, followed by the logs, and both
        // files are gone afterwards.
        assertEquals("exit 1", upload(MetaDataReader.getMetaData(app, "BRHost"), 20000));
        List<Request> posts = server.requests("/br").subList(before, server.requests("/br").size());
        assertEquals(posts.toString(), 1, posts.size());
        assertEquals("POST", posts.get(0).method);
        String body = posts.get(0).body;
        assertTrue(body, body.contains(">> CRASH:" + c0.getAbsolutePath() + "\nfirst crash\n"));
        assertTrue(body, body.contains(">> CRASH:" + c2.getAbsolutePath() + "\nthird crash\n"));
        assertTrue(body, body.contains("\n>> ADB-LOGS:\n"));
        assertFalse(c0.exists() || c2.exists());
    }

    @Test
    public void eventsCarryLaunchDataAndLinearIntervals() throws Exception {
        // The & and = inside params are percent-encoded, so the query keeps a single params value.
        EventReporter.report(7, "lvl 3&ok=1");
        EventReporter.reportLinear(8, "a");
        EventReporter.reportLinear(8, "b c");
        assertTrue(Served.idleUntil(() -> events("event=7&").size() == 1 && events("event=8&").size() == 2, 5000));
        Request r = events("event=7&").get(0);
        assertEquals("/sa/1.gif", r.path);
        // the text is one encoded value, not more parameters
        assertTrue(r.query, r.query.matches("app=com.elvorix&launchId=\\d+&v=1&deviceId=[^&]*&event=7&params=lvl%203%26ok%3D1&time=\\d+"));
        String second = events("event=8&params=b%20c&").get(0).query;
        // A linear event adds an interval parameter after time.
        assertTrue(second, second.matches(".*&params=b%20c&time=\\d+&interval=\\d+"));
    }

    @Test
    public void eventsFollowTheReportUrlAndNeedHttp() throws Exception {
        String appUrl = EventReporter.getUrl();
        try {
            // not "http", though it would reach the server
            EventReporter.setUrl("HTTP://127.0.0.1:18931/sa/1.gif");
            EventReporter.report(9, "upper");
            // setReportUrl moves events to its host while the event path stays /sa/1.gif.
            CrashReporter.setReportUrl("http://localhost:18931/any/path");
            EventReporter.report(9, "set");
            assertTrue(Served.idleUntil(() -> events("params=set&").size() == 1, 5000));
            // Gives an event sent to the upper-case URL time to arrive, if it were sent, before
            // asserting that none did.
            Thread.sleep(300);
            Request r = events("params=set&").get(0);
            assertEquals("localhost:18931/sa/1.gif", r.host + r.path);
            assertEquals(0, events("params=upper&").size());
        } finally {
            // Restores the URL so later tests in the JVM report to the usual place.
            EventReporter.setUrl(appUrl);
        }
    }
}
