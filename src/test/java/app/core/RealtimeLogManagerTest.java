/*
 * Tests RealtimeLogManager's posting of log entries and its config handling against a LocalServer.
 * The static reset puts the singleton and the static settings back to their defaults and stops the
 * earlier instance's handler threads. The static drain waits until a handler has run what was
 * queued before it. GameWebX5Test uses both helpers too. Posted reports are gzip-compressed JSON,
 * which report unpacks to check their fields.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class RealtimeLogManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    /** A fresh shared manager with the default settings; threads of an earlier one are stopped. */
    public static void reset() {
        RealtimeLogManager old = RealtimeLogManager.instance;
        // Quitting the old handler threads keeps one test's background work from running into the
        // next.
        if (old != null && old.rtlThread != null) {
            old.rtlThread.quit();
            old.scThread.quit();
        }
        RealtimeLogManager.instance = null;
        RealtimeLogManager.logLevel = 3;
        RealtimeLogManager.serverUrl = null;
        RealtimeLogManager.pushInterval = 30000;
        RealtimeLogManager.maxLogCount = 1;
        RealtimeLogManager.saveKey = "procmonitesave";
    }

    /** Waits until the handler has run what was queued before. */
    public static void drain(Handler handler) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A Handler runs queued messages in order, so the latch opens only after everything
        // already due on it has run; the assert fails if that takes over 5 s.
        handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Before
    public void setUp() throws Exception {
        reset();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        reset();
        server.close();
    }

    private static JSONObject report(LocalServer.Request request) throws Exception {
        // Request bodies are gzip-compressed UTF-8 JSON.
        return new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(request.body)).readAllBytes(), "UTF-8"));
    }

    @Test
    public void entriesAtTheLevelReachTheServerAndAFailedPostIsRetried() throws Exception {
        RealtimeLogManager manager = RealtimeLogManager.getInstance();
        manager.init(app);
        // Lets anything init queued on scheduleHandler run before the settings are changed.
        drain(manager.scheduleHandler);
        // Sets level 1, the local server URL, pts 300 and mlc 1. With mlc 1, a single accepted
        // entry is posted right away, and the 300 ms later used to trigger the retry matches pts.
        manager.applyConfig("{\"level\":1,\"svrurl\":\"" + server.url("/rt?app=1") + "\",\"pts\":300,\"mlc\":1}", null);

        // Level 0 is below the configured level 1, so only the level 2 entry appears in data.
        manager.addLog(0, "below_level", "{}");
        manager.addLog(2, "game_event", "{\"k\":\"v\"}");
        LocalServer.Request request = server.take();
        assertEquals("POST", request.method);
        // The manager appends pv=5 to the query string that was configured.
        assertEquals("/rt?app=1&pv=5", request.uri);
        JSONObject report = report(request);
        assertEquals(app.getPackageName(), report.getJSONObject("mainapp").getString("pkg"));
        assertEquals(BuildInfo.id, report.getJSONObject("runner").getString("id"));
        assertTrue(report.getJSONObject("device").has("model"));
        assertEquals(app.getPackageName(), report.getString("process"));
        JSONArray data = report.getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals(2, data.getJSONObject(0).getInt("level"));
        assertEquals("game_event", data.getJSONObject(0).getString("eid"));
        assertEquals("v", data.getJSONObject(0).getJSONObject("ecnt").getString("k"));
        assertTrue(data.getJSONObject(0).getLong("etime") > 0);
        drain(manager.scheduleHandler);
        // After a successful post, no files are left in the log store.
        assertEquals(0, manager.logStore.listFiles().length);

        // A post answered with 500 keeps the entry. Once the server is back to 200, advancing the
        // scheduler's looper by 300 ms makes the manager post the same entry again.
        server.status = 500;
        manager.addLog(3, "kept_event", "{}");
        assertEquals("kept_event", report(server.take()).getJSONArray("data").getJSONObject(0).getString("eid"));
        server.status = 200;
        drain(manager.scheduleHandler);
        shadowOf(manager.scThread.getLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("kept_event", report(server.take()).getJSONArray("data").getJSONObject(0).getString("eid"));
    }

    @Test
    public void configFromAUrlIsSavedAndLoadedByAFreshManager() throws Exception {
        RealtimeLogManager manager = RealtimeLogManager.getInstance();
        manager.init(app);
        drain(manager.scheduleHandler);
        server.body = "{\"level\":2,\"svrurl\":\"http://127.0.0.1:9/rt?a=1\",\"pts\":1234,\"mlc\":5}".getBytes("UTF-8");
        // The config fetched from the URL replaces the inline level 0 and is saved. The values
        // checked below come from the fetched body, read by a fresh manager after reset.
        manager.applyConfig("{\"level\":0}", server.url("/config"));
        // The first request the server sees must be the GET for the config.
        assertEquals("GET", server.take().method);

        reset();
        RealtimeLogManager fresh = RealtimeLogManager.getInstance();
        fresh.init(app);
        drain(fresh.scheduleHandler);
        assertEquals(2, RealtimeLogManager.logLevel);
        assertEquals("http://127.0.0.1:9/rt?a=1", RealtimeLogManager.getServerUrl());
        assertEquals(1234, RealtimeLogManager.getPushInterval());
        assertEquals(5, RealtimeLogManager.getMaxLogCount());
    }

    @Test
    public void anOutOfRangeLevelFallsBackToThree() {
        RealtimeLogManager manager = RealtimeLogManager.getInstance();
        manager.init(app);
        manager.applyConfig("{\"level\":1}", null);
        // 7 is out of range, so the level becomes 3 instead of staying at the 1 set just before.
        manager.applyConfig("{\"level\":7}", null);
        assertEquals(3, RealtimeLogManager.logLevel);
    }

    @Test
    public void aMonitorPeriodOverTwelveHoursOldIsSummedUpAtStart() throws Exception {
        // Thirteen hours back is past the twelve-hour mark named by the test.
        long start = System.currentTimeMillis() - 13 * 3600 * 1000L;
        // Stores the record that start reads, in the rtconfig prefs, under "procmonitesave"
        // followed by DeviceUtil.hash of the package name. The key has to be built the same way
        // the manager builds it, or nothing is found.
        PrefsUtil.get(app, "rtconfig").edit()
                .putString("procmonitesave" + DeviceUtil.hash(app.getPackageName()), "{\"lrt\":" + start + "}").commit();
        RealtimeLogManager.serverUrl = server.url("/rt?app=1");
        // start is called without init. With serverUrl already set, the summary entry is posted to
        // the local server.
        RealtimeLogManager.getInstance().start(app, true, null);

        JSONObject entry = report(server.take()).getJSONArray("data").getJSONObject(0);
        assertEquals("ps_monitor", entry.getString("eid"));
        // The summary's start is the lrt value saved above.
        assertEquals(start, entry.getJSONObject("ecnt").getLong("start"));
    }
}
