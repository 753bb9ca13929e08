/*
 * Drives DownloadTaskManager end to end under Robolectric against a LocalServer that serves the
 * sample APK from the test resources. Each test clears the shared manager and calls init with a
 * listener that turns every callback into a string in events. It then starts downloads and pumps
 * the main looper through until or await while the download thread works. Afterwards it checks the
 * event order, the saved file, the task fields and the install intent that was started. events is
 * a CopyOnWriteArrayList because it is appended to from another thread than the one reading it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks are kept as "stage/code/ok/message" or "progress done/total". Every assertion
     * matches on these strings, so changing their format here breaks all the tests.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final TaskStateListener listener = new TaskStateListener() {
        @Override
        public void onTaskStateChanged(int stage, int code, boolean ok, String message, DownloadTask task) {
            events.add(stage + "/" + code + "/" + ok + "/" + message);
        }

        @Override
        public void onDownloadProcess(DownloadTask task, long done, long total) {
            events.add("progress " + done + "/" + total);
        }
    };
    private LocalServer server;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        // Forces getInstance to build a new manager for each test, so tasks and state from an
        // earlier test cannot leak in.
        DownloadTaskManager.instance = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots of its first use, and each test has folders of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is the only way to reach it; the cast to
        // Map assumes its declared type.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Every request the server answers gets these bytes as its body, whatever the path.
        try (InputStream in = getClass().getResourceAsStream("/sample.apk")) {
            apk = in.readAllBytes();
        }
        server = new LocalServer();
        server.body = apk;
    }

    @After
    public void tearDown() {
        // Stops the server so its port and thread do not outlive the test.
        server.close();
    }

    private DownloadTask task(String path) {
        // The url points at the local server, with the random port it took at start.
        DownloadTask task = new DownloadTask();
        task.url = server.url(path);
        return task;
    }

    /** Runs the main looper until the download thread has brought about the condition. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 25 ms sleep gives the download thread about five seconds. On timeout
        // the collected events show how far it got.
        for (int i = 0; i < 200; i++) {
            // Runs whatever was posted to the main thread, so callbacks routed there reach events
            // while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out; events: " + events);
    }

    private void await(String prefix) throws InterruptedException {
        // Matches any event, not only the last one, so an old matching event satisfies it at once.
        // That is why tests call events.clear() before they await again.
        until(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    /**
     * Shared start path: init, require downloadApk to accept the task, then wait for the 2/34/
     * event, which the tests treat as the end of an attempt whether or not it succeeded.
     */
    private DownloadTaskManager downloaded(DownloadTask task) throws InterruptedException {
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        manager.init(app, listener);
        assertTrue(manager.downloadApk(task));
        await("2/34/");
        return manager;
    }

    @Test
    public void anApkIsDownloadedCheckedAndInstalled() throws Exception {
        DownloadTask task = task("/game.apk");
        task.packageName = "com.example.sample";
        // The expected digest is computed from the same resource the server sends, so the md5
        // check has to pass.
        task.md5 = Md5Utils.computeMd5(new File(getClass().getResource("/sample.apk").toURI()));
        downloaded(task);

        // The first two events come in a fixed order; progress events follow, and the 2/34 event
        // is last.
        assertEquals("0/10/true/ok", events.get(0));
        assertEquals("2/30/true/self download true", events.get(1));
        // At least one progress event reports the full length; for an APK of N bytes that is
        // "progress N/N".
        assertTrue(events.contains("progress " + apk.length + "/" + apk.length));
        assertEquals("2/34/true/ok", events.get(events.size() - 1));
        // The file name is the url's String.hashCode followed by .apk, in the external Downloads
        // folder, so the same url always maps to the same file.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), task.url.hashCode() + ".apk");
        assertEquals(file.getAbsolutePath(), task.filePath);
        assertEquals(apk.length, file.length());
        // The version code and the state are read back from the task after the download; 7 is what
        // the test expects for the sample APK.
        assertEquals(7, task.versionCode);
        assertEquals(3, task.state);
        // The install is a VIEW intent with the APK MIME type and a content uri from the
        // FileProvider authority, and its path ends in the downloaded file's name.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ApkInstaller.APK_MIME_TYPE, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.telvatia.jhzlsy.yw.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/" + file.getName()));
    }

    @Test
    public void anEmptyUrlIsRefused() {
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        manager.init(app, listener);
        DownloadTask blank = new DownloadTask();
        blank.url = "";
        // An empty url is refused at once: downloadApk returns false and the last event carries ok
        // false and "url null", without any request reaching the server.
        assertFalse(manager.downloadApk(blank));
        assertEquals("0/10/false/url null", events.get(events.size() - 1));
    }

    @Test
    public void anApkOfAnotherPackageOrMd5IsNotInstalled() throws Exception {
        DownloadTask otherPackage = task("/a.apk");
        otherPackage.packageName = "com.example.other";
        // A packageName that differs from the APK's ends the attempt with ok false, and the file
        // is not installed.
        DownloadTaskManager manager = downloaded(otherPackage);
        assertEquals("2/34/false/apk pkgname not equals", events.get(events.size() - 1));

        events.clear();
        DownloadTask otherMd5 = task("/b.apk");
        // Thirty-two hex digits that differ from the sample's digest make the md5 check fail.
        otherMd5.md5 = "0123456789abcdef0123456789abcdef";
        assertTrue(manager.downloadApk(otherMd5));
        await("2/34/");
        assertEquals("2/34/false/md5 check fail", events.get(events.size() - 1));
        // Neither rejected download may produce an install intent.
        assertNull(shadowOf(app).getNextStartedActivity());

        // asked again, a rejected file is fetched and checked anew; restored, neither is installed
        events.clear();
        DownloadTask again = task("/b.apk");
        again.md5 = otherMd5.md5;
        assertTrue(manager.downloadApk(again));
        await("2/34/");
        assertEquals("2/34/false/md5 check fail", events.get(events.size() - 1));
        // A replacement manager restores what was saved at init; idling the looper then gives the
        // restored tasks their chance to install, and none may do so.
        DownloadTaskManager.instance = null;
        DownloadTaskManager.getInstance().init(app, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aServerErrorIsReportedAndRetriedLater() throws Exception {
        // From here on, every request is answered with 500 and the APK body.
        server.status = 500;
        DownloadTask task = task("/missing.apk");
        long before = System.currentTimeMillis();
        downloaded(task);
        // startsWith is used because the message may carry more text after "HTTP 500".
        assertTrue(events.get(events.size() - 1).startsWith("2/34/false/HTTP 500"));
        // After the failure the task is expected to go back to state 0, with its next check at
        // least 60 s after the start. For example, before = T requires nextCheckTime >= T + 60000,
        // with one retry counted.
        until(() -> task.state == 0 && task.nextCheckTime >= before + 60 * 1000);
        assertEquals(1, task.retryCount);

        server.status = 200;
        events.clear();
        // Making the check due now and advancing the looper clock by 60 s lets the scheduled
        // recheck run without waiting in real time.
        task.nextCheckTime = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await("2/34/");
        assertEquals("2/34/true/ok", events.get(events.size() - 1));
    }

    @Test
    public void savedTasksAreRestoredByAFreshManagerAndInstalled() throws Exception {
        DownloadTask task = task("/saved.apk");
        downloaded(task);
        // Consumes the first download's install intent, so the later check sees only the one from
        // the restored manager.
        shadowOf(app).getNextStartedActivity();

        DownloadTaskManager.instance = null;
        DownloadTaskManager fresh = DownloadTaskManager.getInstance();
        fresh.init(app, listener);
        // The saved task list is read inside init, so the task is present before the looper has
        // run.
        assertEquals(1, fresh.getTasks().size());
        DownloadTask restored = fresh.getTasks().get(0);
        assertEquals(task.url, restored.url);
        // task() never set packageName, so "com.example.sample" must have been taken from the
        // downloaded APK and saved with the task.
        assertEquals("com.example.sample", restored.packageName);
        assertTrue(restored.loadedFromStorage);
        // The restored file is installed only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        String fileName = new File(task.filePath).getName();
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("/" + fileName));
    }

    @Test
    public void offWifiTheDialogAsksFirstAndTheLandingPageStartsTheDownload() throws Exception {
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        manager.init(app, listener);
        DownloadTask task = task("/asked.apk");
        // With needDialog set, downloadApk only shows a dialog, so the 0/10 event is the only one
        // logged.
        task.needDialog = true;
        task.h5Download = true;
        assertTrue(manager.downloadApk(task));
        assertEquals(List.of("0/10/true/ok"), events);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button starts the download. The next four events come in exactly
        // this order before the 2/34 event.
        assertEquals(List.of("0/10/true/ok", "1/21/true/ok", "2/30/true/self download true", "1/20/true/ok"), events.subList(0, 4));
        await("2/34/");
        assertEquals("2/34/true/ok", events.get(events.size() - 1));
    }

    @Test
    public void apkFilesOlderThanSixHoursAreCleanedAtInit() throws Exception {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File old = new File(dir, "old.apk");
        File recent = new File(dir, "recent.apk");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Seven hours back is past the six-hour limit. The other file keeps its current time and
        // survives.
        old.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L);
        // The cleanup runs inside init itself, with no looper idle needed before the checks.
        DownloadTaskManager.getInstance().init(app, listener);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
