/*
 * Keeps a list of APK download tasks, downloads each one either on a worker thread through
 * HttpDownloader or through the system DownloadManager, then validates the finished file and hands
 * it to ApkInstaller. Requests enter at downloadApk, which checks for duplicates and network
 * conditions, may go through a dialog or the ad middle page, and ends in downloadApkImpl. That
 * method either reuses an APK already on disk or queues the task through doDownload. A Handler on
 * the main looper runs the follow-up work: completion, retry after failure, waiting for wifi, and
 * the checkTaskTimeouts sweep that starts due tasks and drops queued ones older than two hours.
 * The task list is shared across threads under the DownloadTaskManager class lock, and it is saved
 * to SharedPreferences so that init and network reconnects can reload it.
 */
package app.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.qadsdk.legacy.download.DefaultDownloadDialog;
import com.qadsdk.legacy.download.DownloadAdMiddlePageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads an APK
 * Checks if an APK is already downloaded
 * Monitors APKs
 */
public class DownloadTaskManager {

    /**
     * Lazily created singleton; only getInstance assigns it.
     */
    public static DownloadTaskManager instance = null;
    /**
     * Non-null once init has run. init uses it as its run-once guard, and most methods return
     * early or report failure while it is null.
     */
    public Context context = null;
    /**
     * Shared by the main-thread handler, download threads and broadcast receivers. Reads and
     * writes go through the DownloadTaskManager class lock, and saveDownloadTasks saves exactly
     * this list.
     */
    public ArrayList<DownloadTask> tasks = new ArrayList<>();
    /**
     * Subdirectory under the external storage root that getApkDownloadDir uses below Android Q.
     * downloadApk and loadSavedTasks overwrite it with the current task's subDir, so path lookups
     * match where that task was stored.
     */
    public String downloadDir;
    public TaskStateListener taskListener = null;
    public DownloadStartListener sysDownloadListener = null;
    public DownloadManager downloadManager;
    public BroadcastReceiver downloadCompleteReceiver;
    public BroadcastReceiver networkChangeReceiver;
    /**
     * Set when a connectivity broadcast finds no network and cleared by the first broadcast that
     * finds one, so reconnect handling runs once per outage rather than on every broadcast.
     */
    public AtomicBoolean networkDisconnected = new AtomicBoolean(false);

    /**
     * Bound to the main looper in init. Download threads and receivers post to it, so task changes
     * driven by messages run on one thread.
     */
    public Handler handler = null;

    /**
     * Synchronized so that concurrent first calls create a single instance; the instance still
     * needs init before use.
     */
    public synchronized static DownloadTaskManager getInstance() {
        if (null == instance) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    /**
     * 初始化下载任务管理器
     *
     * @param rootContext 根上下文
     * @param listener    下载状态回调接口
     */
    public void init(Context rootContext, TaskStateListener listener) {
        // Only the first init takes effect; later calls keep the original context and listener.
        if (context != null) {
            return;
        }

        context = rootContext;
        taskListener = listener;
        if (downloadManager == null) {
            downloadManager = (DownloadManager) rootContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // Message what values: 0 handles a finished download, 1 a failed attempt, 2 a task that
        // needed wifi and had none, 4 runs checkTaskTimeouts. Each task branch takes the class
        // lock and first checks that the task is still in the list, since it may have been removed
        // while the message waited in the queue.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        DownloadTask task = (DownloadTask) msg.obj;
                        onApkDownloadComplete(task);
                    }
                    break;
                    case 1: {
                        DownloadTask task = (DownloadTask) msg.obj;
                        synchronized (DownloadTaskManager.class) {
                            if (tasks.contains(task)) {
                                // A negative maxRetries means unlimited retries.
                                // DownloadThread.run increments retryCount before each attempt.
                                // With maxRetries 3, the fourth failure leaves retryCount at 4,
                                // which is past the limit, so the task and its file are dropped.
                                if (task.maxRetries < 0 || task.retryCount <= task.maxRetries) {
                                    // Back to state 0 so that a sweep one minute from now restarts
                                    // it; the delayed message 4 makes sure that sweep happens.
                                    task.state = 0;
                                    task.nextCheckTime = System.currentTimeMillis()
                                            + 60 * 1000;
                                    sendEmptyMessageDelayed(4, 60 * 1000);
                                } else {
                                    tasks.remove(task);
                                    deleteTaskApkFile(task);
                                }
                            }
                        }
                    }
                    break;
                    case 2: {
                        DownloadTask task = (DownloadTask) msg.obj;
                        synchronized (DownloadTaskManager.class) {
                            if (tasks.contains(task)) {
                                long cur = System.currentTimeMillis();
                                // A task waiting for wifi is kept for two hours from startTime
                                // (120 * 60 * 1000 = 7,200,000 ms) and rechecked every minute;
                                // after that it is discarded along with its file.
                                if (cur - task.startTime > 120 * 60 * 1000) {
                                    tasks.remove(task);
                                    deleteTaskApkFile(task);
                                } else {
                                    task.state = 0;
                                    task.nextCheckTime = cur + 60 * 1000;
                                    sendEmptyMessageDelayed(4, 60 * 1000);
                                }
                            }
                        }
                    }
                    break;
                    case 4: {
                        checkTaskTimeouts();
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };

        // Registered only once. The receiver records when connectivity is lost and resumes queued
        // work when it returns.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Exceptions are swallowed, so a failing reload never escapes the broadcast
                    // callback.
                    try {
                        if (!DeviceUtil.isNetworkAvailable(context)) {
                            Logger.info("DMI", "断网了...");
                            networkDisconnected.set(true);
                        } else if (networkDisconnected.getAndSet(false)) {
                            Logger.info("DMI", "网络重连,继续下载任务,2s后继续下载");
                            // Reloading merges saved tasks into the list; loadSavedTasks skips any
                            // saved task whose adKey or url already has an entry.
                            DownloadTaskManager.this.loadSavedTasks();//载入历史的下载任务
                            for (DownloadTask task : tasks) {
                                // The attempt lost to the outage is given back, never going below
                                // zero, and every task becomes due three seconds from now. For
                                // example, retryCount 2 becomes 1, and 0 stays 0.
                                task.retryCount = Math.max(task.retryCount - 1, 0);
                                task.nextCheckTime = System.currentTimeMillis() + 3000;
                            }
                            // For queued tasks this sweep starts nothing yet, because
                            // nextCheckTime is still in the future, but it schedules the next
                            // sweep about three seconds out.
                            checkTaskTimeouts();
                        }
                    } catch (Exception e) {
                    }

                }
            };

            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            rootContext.registerReceiver(networkChangeReceiver, localIntentFilter);
        }

        // Order matters: saved tasks are restored first, which also sets downloadDir from them.
        // Then files older than six hours are cleaned from the download directory. Then the first
        // sweep starts due downloads and schedules the next one.
        loadSavedTasks();
        cleanExpiredApkFiles();
        checkTaskTimeouts();

    }

    public void setDownloadDir(String dir) {
        downloadDir = dir;
    }

    public void setSysDownloadListener(DownloadStartListener listener) {
        sysDownloadListener = listener;
    }

    /**
     * Returns the live shared list itself; the methods here touch it under the DownloadTaskManager
     * class lock.
     */
    public ArrayList<DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * Deletes task.fileName inside the current download directory, so below Android Q it relies on
     * downloadDir already matching the task's subdirectory. A missing directory, a missing file
     * and any error are all ignored.
     */
    public final void deleteTaskApkFile(DownloadTask task) {
        try {
            File dir = getApkDownloadDir();
            if (dir != null) {
                String path = dir.getAbsolutePath() + File.separator
                        + task.fileName;
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            Logger.info("DMI", "deleteTaskApkFile(), task=" + task);
        } catch (Throwable e) {
        }
    }

    /**
     * Stores the list as {"array": [task JSON, ...]} under the key taskdata. It writes an empty
     * string when the list is empty, so loadSavedTasks finds nothing to restore. The JSON is built
     * under the class lock, and apply writes it to disk asynchronously.
     */
    public void saveDownloadTasks() {
        try {
            SharedPreferences sp = context.getSharedPreferences(PrefNames
                    .get("qd_main_cfgs"), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            synchronized (DownloadTaskManager.class) {
                if (tasks.size() > 0) {
                    JSONObject jsonOuter = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < tasks.size(); i++) {
                        JSONObject element = new JSONObject();
                        tasks.get(i).toJson(element);
                        jsonArray.put(i, element);
                    }
                    jsonOuter.put("array", jsonArray);
                    editor.putString("taskdata", jsonOuter.toString());
                } else {
                    editor.putString("taskdata", "");
                }
            }
            editor.apply();
        } catch (Exception ex) {
            Logger.error("DMI", "saveDownloadTask(), catch " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds tasks from the saved JSON and checks each one against the disk and the installed
     * packages. Any task not added back to the list is dropped at the final save, because
     * saveDownloadTasks writes only the in-memory list.
     */
    public final void loadSavedTasks() {
        SharedPreferences sp = context.getSharedPreferences(PrefNames.get("qd_main_cfgs"), Context.MODE_PRIVATE);
        String taskData = sp.getString("taskdata", "");
        // An empty value, as written when the list was empty, means there is nothing to restore.
        if (taskData.length() > 0) {
            try {
                JSONObject jo = new JSONObject(taskData);
                JSONArray ja = jo.getJSONArray("array");
                if (ja != null && ja.length() > 0) {
                    boolean needSave = false;
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject taskJson = ja.getJSONObject(i);
                        DownloadTask task = new DownloadTask();
                        task.fromJson(taskJson);
                        task.loadedFromStorage = true;

                        // Points getApkDownloadDir at this task's subdirectory before any
                        // deleteTaskApkFile call for it.
                        downloadDir = task.subDir;
                        long duration = System.currentTimeMillis() - task.startTime;

                        // A task older than two hours skips the whole block and is never re-added,
                        // so it disappears at the save below. break check likewise drops a task
                        // once its cleanup is done.
                        check:
                        if (duration < 120 * 60 * 1000) {
                            // This method sets state 4 once the package is found installed, so for
                            // such a task only the leftover file is removed.
                            if (task.state == 4) {
                                deleteTaskApkFile(task);
                            } else if (task.url != null && task.url.length() != 0) {
                                // A download that was in progress (state 1) when the list was
                                // saved cannot still be running in this thread, so it is queued
                                // again as state 0.
                                if (task.state == 1) {
                                    task.state = 0;
                                }
                                PackageInfo info = ApkInfoReader.getPackageInfo(
                                        context, task.filePath);
                                // A queued task whose file already parses as an APK is treated as
                                // downloaded. If the file is missing and the task has a
                                // DownloadManager id, that system download is removed and the task
                                // is skipped.
                                if (task.state == 0) {
                                    if (info != null) {
                                        task.state = 2;
                                    } else if (!new File(task.filePath).exists()
                                            && task.downloadId != 0) {
                                        // the task record is dropped without being marked for saving
                                        downloadManager.remove(task.downloadId);
                                        continue;
                                    }
                                }
                                // For downloaded or installing tasks with a readable APK: an
                                // installed package ends the task as state 4, otherwise the task
                                // returns to state 2 to be installed. With no readable APK: the
                                // task ends if its named package is installed, otherwise it goes
                                // back to state 0 for a fresh download.
                                if (task.state == 3
                                        || task.state == 2) {
                                    if (info != null) {
                                        if (task.packageName == null) {
                                            task.packageName = info.packageName;
                                        }
                                        if (ApkInstaller.getInstance().isInstalled(
                                                task.packageName)) {
                                            task.state = 4;
                                            deleteTaskApkFile(task);
                                            break check;
                                        } else {
                                            task.state = 2;
                                        }
                                    } else {
                                        if (task.packageName != null
                                                && !task.packageName.isEmpty()
                                                && ApkInstaller.getInstance().isInstalled(
                                                task.packageName)) {
                                            deleteTaskApkFile(task);
                                            break check;
                                        }

                                        task.state = 0;
                                    }
                                }

                                // A task kept for installation needs a package name for later
                                // install checks. It is dropped once attempts reaches maxAttempts;
                                // for example, maxAttempts 3 with attempts 3 drops it.
                                if (task.state == 2) {
                                    if (task.packageName == null && info != null) {
                                        task.packageName = info.packageName;
                                    }
                                    if (task.packageName == null) {
                                        deleteTaskApkFile(task);
                                        break check;
                                    }
                                    if (task.attempts >= task.maxAttempts) {
                                        break check;
                                    }
                                }
                                // Duplicates match by adKey or by url, the same rule that
                                // checkDownload and downloadApkImpl use. This matters when a
                                // reconnect reloads tasks that are already in memory.
                                synchronized (DownloadTaskManager.class) {
                                    boolean sameTaskExists = false;
                                    if (tasks.size() > 0) {
                                        for (int j = 0; j < tasks.size(); j++) {
                                            DownloadTask held = tasks.get(j);
                                            if (task.adKey != null && task.adKey.equals(held.adKey)
                                                    || task.url != null && task.url.equals(held.url)) {
                                                sameTaskExists = true;
                                                break;
                                            }
                                        }
                                        if (!sameTaskExists) {
                                            tasks.add(task);
                                        }
                                    } else {
                                        tasks.add(task);
                                    }
                                    // Only a newly added downloaded task gets an install
                                    // scheduled, so a reload does not schedule a second install
                                    // for an entry already held.
                                    if (task.state == 2 && !sameTaskExists) {
                                        ApkInstaller.getInstance().scheduleInstall(task);
                                    }
                                }
                            } else {
                                deleteTaskApkFile(task);
                            }
                        }
                        // Reached for every task except those skipped by continue, including tasks
                        // dropped through break check, so any of these leads to a rewrite of the
                        // saved data.
                        needSave = true;
                    }
                    if (needSave) {
                        saveDownloadTasks();
                    }
                }
            } catch (Exception ex) {
                Logger.error("DMI", "loadSavedTask(), catch " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * 检查一个下载是否可以执行.
     * 如果一个apk正在下载或者存在已下载成功的，就reutrn false
     * 其他情况return true
     */
    public boolean checkDownload(DownloadTask task) {
        // Returns false whenever a new download should not start, and reports the reason through
        // taskListener. With no listener it refuses without reporting.
        Logger.info("DMI", "checkDownload() start");
        if (taskListener == null) {
            return false;
        }
        if (context == null) {
            taskListener.onTaskStateChanged(0, 10, false, "not init", task);
            return false;
        }

        String url = task.url;
        if (null == url || url.length() == 0 || url.trim().length() == 0) {
            taskListener.onTaskStateChanged(0, 10, false, "url null", task);
            return false;
        }

        try {
            // An installed package stops the request before the task list is searched.
            if (task.packageName != null && task.packageName.length() > 0) {
                if (ApkInstaller.getInstance().isInstalled(task.packageName)) {
                    taskListener.onTaskStateChanged(0, 2, false, "apk installed,pkg=" + task.packageName, task);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskListener.onTaskStateChanged(0, 10, false, "checkDownload,error=" + e.getMessage(), task);
            return false;
        }

        // Looks for a held task with the same url or adKey. A queued or running match blocks the
        // request. A downloaded, installing or installed match is retried as an install if its
        // file still exists and matches; otherwise it is removed so the new request can go ahead.
        synchronized (DownloadTaskManager.class) {
            if (tasks != null && tasks.size() > 0) {
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask held = tasks.get(i);
                    if (held.url != null && held.url.equals(task.url)
                            || held.adKey != null && held.adKey.equals(task.adKey)) {
                        if (held.state == 1 || held.state == 0) {

                            taskListener.onTaskStateChanged(0, 0, false, "apk downloading,pkg=" + held.packageName, held);
                            return false;
                        } else if (held.state == 3
                                || held.state == 2
                                || held.state == 4) {

                            // findDownloadedApk also requires that the file parses and that its
                            // package equals held.packageName when one is set.
                            if (findDownloadedApk(context, held.url, held.packageName) != null) {
                                if (ApkInstaller.getInstance().install(held)) {
                                    held.state = 3;
                                    taskListener.onTaskStateChanged(0, 1, false, "apk installing,pkg=" + held.packageName, held);
                                    return false;
                                }
                            }
                            removeTask(held);
                            break;
                        }
                    }
                }
            }
        }
        taskListener.onTaskStateChanged(0, 10, true, "ok", task);
        return true;
    }


    /**
     * Removes the task from the list, cancels its DownloadManager entry and deletes its file. Each
     * step ignores its own failure so the later steps still run. The list is not saved here;
     * callers that need it saved call saveDownloadTasks.
     */
    public final void removeTask(DownloadTask task) {
        try {
            synchronized (DownloadTaskManager.class) {
                tasks.remove(task);// remove from array
            }
        } catch (Throwable ignored) {
        }

        try {
            downloadManager.remove(task.downloadId);
        } catch (Throwable ignored) {
        }

        try {
            // delete apk file if exist
            File file = new File(task.filePath);
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the directory where APKs are stored, creating it if needed. Returns null when
     * external storage is not mounted, when creation fails or when an error occurs. From Android Q
     * on, the app's external Downloads directory replaces downloadDir under the storage root.
     * doDownloadByDM chooses its destination by the same version test, so both agree on where the
     * file is.
     */
    public final File getApkDownloadDir() {
        try {
            // check external storage
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                return null;
            }
            File root = Environment.getExternalStorageDirectory();
            File dirs = new File(root.getAbsolutePath() + File.separator
                    + downloadDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                dirs = new File(dir);
            }
            if (!dirs.exists()) {
                if (!dirs.mkdirs()) {
                    return null;
                }
            }
            return dirs;
        } catch (Throwable e) {
            Logger.error("DMI", "getApkDownloadDir() catch " + e.getMessage());
            return null;
        }
    }

    /**
     * 执行下载动作
     * 最终还是调用 downloadApkImpl()执行
     */
    public boolean downloadApk(final DownloadTask task) {
        // Returns true when the request was accepted, including when it was handed to a dialog or
        // to the ad page flow; the outcome of those arrives later through taskListener.
        Logger.info("DMI", "downloadApk() start");
        // Set before checkDownload so that directory lookups during the check use this task's
        // subdirectory.
        this.downloadDir = task.subDir;

        if (!checkDownload(task)) {
            return false;
        }

        // Off wifi, a task that asks for a dialog or for wifi-only downloading takes the paths
        // below. On wifi, or when neither flag is set, it goes straight to downloadWithAdPage.
        if (!DeviceUtil.isWifi(context) && (task.needDialog || task.wifiOnly)) {
            if (task.needDialog) {
                if (shouldSkipDownload(task)) {
                    return true;
                }

                // With direct download enabled, the dialog is skipped whenever downloadWithAdPage
                // accepts the task; if it refuses, the dialog is still shown.
                if (DownloadConfig.getInstance().isDirectDownloadEnabled()) {
                    //执行直接下载
                    if (downloadWithAdPage(task)) {
                        return true;
                    }
                }
                Logger.info("DMI", "showDialog");
                if (task.dialog == null) {
                    task.dialog = new DefaultDownloadDialog(context);
                }
                // Confirm dismisses the dialog and starts the download. Cancel only dismisses it,
                // leaving no task queued.
                task.dialog
                        .setBtnClickListener(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     task.dialog
                                                             .dismissDialog();
                                                     downloadWithAdPage(task);
                                                 }
                                             },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        task.dialog.dismissDialog();
                                    }
                                });
                // If the dialog cannot be shown, the download starts without confirmation.
                if (!task.dialog.showDialog()) {
                    downloadWithAdPage(task);
                }
                return true;
            } else if (task.wifiOnly) {
                if (shouldSkipDownload(task)) {
                    return true;
                }

                // With direct download enabled, the wifi requirement is dropped and the download
                // runs over mobile data. Otherwise the task is queued, and DownloadThread.run
                // posts message 2, which keeps it waiting for up to two hours.
                if (DownloadConfig.getInstance().isDirectDownloadEnabled()) {
                    task.wifiOnly = false;
                }
                downloadWithAdPage(task);
                taskListener.onTaskStateChanged(2, 31, true,
                        "wait wifi,pkg=" + task.packageName, task);
                return true;
            }
        } else {
            if (downloadWithAdPage(task)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 若已存在下载好的apk就直接安装，否则加入任务列表开始下载
     */
    public final boolean downloadApkImpl(DownloadTask task) {
        // Either installs an APK already on disk for this url or queues a new download. Returns
        // true for those outcomes, and also when the package is already installed or a matching
        // task is already in progress. Failures are reported through taskListener and return
        // false.
        Logger.info("DMI", "downloadApkImpl() start");
        if (taskListener == null) {
            return false;
        }
        if (context == null) {
            taskListener.onTaskStateChanged(2, 30, false, "not init", task);
            return false;
        }

        String url = task.url;
        if (null == url || url.length() == 0 || url.trim().length() == 0) {
            taskListener.onTaskStateChanged(2, 30, false, "url null", task);
            return false;
        }

        File dir;
        try {
            dir = getApkDownloadDir();
        } catch (Exception e) {
            e.printStackTrace();
            taskListener.onTaskStateChanged(2, 30, false, "downloadApkImpl,error=" + e.getMessage(), task);
            return false;
        }
        if (dir == null) {
            taskListener.onTaskStateChanged(2, 35, false, "dir null", task);
            return false;
        }

        DownloadTask target = task;
        try {
            // A usable file is url.hashCode() + ".apk" in the download directory that parses as an
            // APK and, if a package name is given, matches it.
            String path = findDownloadedApk(context, url, task.packageName);
            if (path != null) {
                Logger.info("DMI", "downloadApkImpl(), apk is exist, url=" + url);
                PackageInfo info = ApkInfoReader.getPackageInfo(context, path);
                if (info != null) {
                    // The package name parsed from the file replaces the requested one.
                    task.packageName = info.packageName;
                }
                if (task.packageName != null && task.packageName.length() > 0) {
                    if (ApkInstaller.getInstance().isInstalled(task.packageName)) {
                        taskListener.onTaskStateChanged(2, 2, false, "apk installed,pkg=" + task.packageName, task);
                        return true;
                    }
                    // A held task for the same url or adKey becomes the target. If it was not yet
                    // downloaded or installing, it is marked downloaded and installation continues
                    // below with it. If it already was, the install is tried again and the method
                    // returns.
                    synchronized (DownloadTaskManager.class) {
                        if (tasks != null && tasks.size() > 0) {
                            for (int i = 0; i < tasks.size(); i++) {
                                DownloadTask item = tasks.get(i);
                                if (item.url != null && item.url.equals(task.url)
                                        || item.adKey != null && item.adKey.equals(task.adKey)) {
                                    target = item;
                                    if (item.state != 3 && item.state != 2) {
                                        item.state = 2;
                                        break;
                                    }
                                    Logger.info("DMI", "downloadApk(), apk is installing, pkg=" + item.packageName);
                                    if (ApkInstaller.getInstance().install(item)) {
                                        item.state = 3;
                                    }
                                    taskListener.onTaskStateChanged(2, 1, false, "apk installing,pkg=" + item.packageName, item);
                                    return true;
                                }
                            }
                        }
                    }
                    // install the already downloaded apk directly
                    target.originalPackageName = target.packageName;
                    // Records the existing file as this task's download, so it is tracked like a
                    // finished one. The path is rebuilt from the url hash, the same name that
                    // findDownloadedApk looked up.
                    target.startTime = System.currentTimeMillis();
                    target.state = 2;
                    target.fileName = url.hashCode() + ".apk";
                    target.filePath = dir.getAbsolutePath() + File.separator + target.fileName;
                    synchronized (DownloadTaskManager.class) {
                        if (!tasks.contains(target)) {
                            tasks.add(target);
                        }
                    }
                    // If the install fails, the task is taken out of the list and the method falls
                    // through to a fresh download.
                    if (ApkInstaller.getInstance().install(target)) {
                        target.state = 3;
                        taskListener.onTaskStateChanged(2, 1, false, "apk installing,pkg=" + target.packageName, target);
                        return true;
                    }
                    tasks.remove(target);
                } else {
                    Logger.info("DMI", "downloadApkImpl(), apk is exist, but can't read pkginfo, so delete it");
                }
            }
        } catch (Exception e) {
            Logger.error("DMI", "downloadApkImpl(), catch " + e.getMessage());
            e.printStackTrace();
        }

        // Checks the list again using target, which may now be a held entry. A queued or running
        // match means the download is already under way; any other match is stale and is removed.
        synchronized (DownloadTaskManager.class) {
            if (tasks != null && tasks.size() > 0) {
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask item = tasks.get(i);
                    if (item.url != null && item.url.equals(target.url)
                            || item.adKey != null && item.adKey.equals(target.adKey)) {
                        if (item.state == 1 || item.state == 0) {
                            Logger.info("DMI", "downloadApkImpl(), apk is wait download, task.state=" + target.state);
                            taskListener.onTaskStateChanged(2, 0, false, "apk downloading,pkg=" + item.packageName, item);
                            return true;
                        }
                        tasks.remove(item);
                    }
                }
            }
        }

        // Resets the task's timing and file location. startTime is where the two-hour limit in
        // checkTaskTimeouts and loadSavedTasks counts from.
        target.originalPackageName = target.packageName;
        target.startTime = System.currentTimeMillis();
        target.fileName = url.hashCode() + ".apk";
        target.filePath = dir.getAbsolutePath() + File.separator + target.fileName;
        final DownloadTask fetchTask = target;
        // fetch content length and last modified time in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = HttpDownloader.getHttpURLConnection(fetchTask.url);
                    fetchTask.contentLength = connection.getContentLength();
                    fetchTask.lastModified = connection.getLastModified();
                    Logger.debug("DMI", "l=" + fetchTask.contentLength + ",m=" + fetchTask.lastModified);
                    connection.disconnect();
                } catch (Throwable e) {
                    Logger.warn("DMI", "getHttpURLConnection:e=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
        // Queues the task; the transfer itself starts from a checkTaskTimeouts sweep.
        return doDownload(target);
    }

    /**
     * For h5Download tasks the url first goes through DownloadAdMiddlePageView; other tasks go
     * straight to downloadApkImpl.
     */
    public final boolean downloadWithAdPage(final DownloadTask task) {
        if (task.h5Download) {
            Logger.info("DMI",
                    "downloadApk(), ApkDownloadType=APK_DOWNLOAD_TYPE_H5_DOWNLOAD, so call DownloadAdMiddlePageView.show()");
            // A false return is reported as a failure, and this method returns the result of
            // downloading at once from the original url. A true return is reported as success and
            // this method returns true. The download is then left to the callbacks:
            // onStartDownload swaps in the url it receives before calling downloadApkImpl, and
            // onTimeOut downloads from the unchanged url.
            if (!DownloadAdMiddlePageView.a(context, task.url, 60000L,
                    new DownloadAdMiddlePageView.f() {

                        @Override
                        public void onStartDownload(String url, long delaySecond,
                                                    Object extra) {
                            taskListener.onTaskStateChanged(1, 21,
                                    true, "ok", task);
                            task.url = url;
                            downloadApkImpl(task);
                        }

                        @Override
                        public void onTimeOut(Object extra) {
                            taskListener.onTaskStateChanged(1, 21,
                                    false, "timeout", task);
                            downloadApkImpl(task);
                        }
                    })) {//执行广告页跳转拦截后如果出错，跳过广告页之间下载
                taskListener.onTaskStateChanged(1, 20, false,
                        "fail", task);
                return downloadApkImpl(task);
            } else {
                taskListener.onTaskStateChanged(1, 20, true,
                        "ok", task);
            }
            return true;
        } else {//执行广告页之间下载逻辑
            return downloadApkImpl(task);
        }
    }

    /**
     * Handles message 0 on the main thread: checks the finished file and starts installing it. The
     * task is matched to a list entry by url hash code, and only the first match is handled.
     */
    public final void onApkDownloadComplete(DownloadTask task) {
        if (context == null || task == null) {
            return;
        }
        Logger.info("DMI", "onApkDownloadComplete(), pkg=" + task.packageName);
        synchronized (DownloadTaskManager.class) {
            if (tasks != null && tasks.size() > 0) {
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask item = tasks.get(i);
                    if (task.url.hashCode() == item.url.hashCode()) {
                        // The entry is marked downloaded before the checks run. The early returns
                        // for a missing directory, a missing file or an unreadable APK leave it in
                        // that state in the list.
                        item.state = 2;
                        File file = null;
                        try {
                            File dir = getApkDownloadDir();
                            if (dir == null || !dir.exists()) {
                                Logger.error("DMI", "onApkDownloadComplete(), dir not exist!");
                                taskListener.onTaskStateChanged(2, 34, false, "dir not exist", item);

                                return;
                            }
                            String path = dir.getAbsolutePath() + File.separator + item.fileName;
                            file = new File(path);
                            if (!file.exists()) {
                                Logger.error("DMI", "onApkDownloadComplete(), apk file not exist! path=" + path + ",url=" + item.url);
                                taskListener.onTaskStateChanged(2, 34, false, "apk file not exist", item);
                                return;
                            }
                            PackageInfo localPackageInfo = ApkInfoReader.getPackageInfo(context, path);
                            if (localPackageInfo == null) {
                                Logger.error("DMI", "onApkDownloadComplete(), apk check failed! path=" + path + ",url=" + item.url);
                                taskListener.onTaskStateChanged(2, 34, false, "apk can't analysis", item);
                                return;
                            }
                            item.versionCode = localPackageInfo.versionCode;

                            // When the task carries an expected md5, a mismatch or an unreadable
                            // file hash drops the task and its file. Without an expected md5, the
                            // computed hash is only recorded.
                            item.actualMd5 = Md5Utils.computeMd5(file);
                            if (item.md5 != null && !item.md5.isEmpty()) {
                                if (item.actualMd5 == null || !item.actualMd5.equals(item.md5)) {
                                    // apk file replaced
                                    Logger.error("DMI", "onApkDownloadComplete(), apk MD5 check failed! apk replaced! path=" + path + ",url=" + item.url);
                                    taskListener.onTaskStateChanged(2, 34, false, "md5 check fail", item);
                                    removeTask(item);
                                    return;
                                }
                            }

                            // A task without a package name adopts the APK's, so the comparison
                            // below only rejects a file whose package differs from the one
                            // requested.
                            if (item.packageName == null
                                    || item.packageName.length() == 0) {
                                item.packageName = localPackageInfo.packageName;
                            }

                            // check package name same?
                            if (!item.packageName.equals(localPackageInfo.packageName)) {
                                Logger.debug("DMI", "onApkDownloadComplete(), apk package name not same. apkfile is "
                                        + localPackageInfo.packageName
                                        + ", ad is " + item.packageName);

                                taskListener.onTaskStateChanged(2,
                                        34, false,
                                        "apk pkgname not equals", item);
                                removeTask(item);
                                return;
                            }

                            item.filePath = path;

                            // An already installed package ends the task and removes its file
                            // instead of installing again.
                            if (ApkInfoReader.getInstalledPackageInfo(context, localPackageInfo.packageName) != null) {
                                taskListener.onTaskStateChanged(2, 2,
                                        false,
                                        "apk installed,pkg=" + task.packageName, item);
                                removeTask(item);
                                return;
                            }

                            Logger.info("DMI", "onApkDownloadComplete(), now install apk, path=" + path + ",pkg=" + item.packageName);
                            taskListener.onTaskStateChanged(2, 34,
                                    true, "ok", item);
                            // A failed install drops the task; a started install moves it to state
                            // 3.
                            if (!ApkInstaller.getInstance().install(item)) {
                                Logger.error("DMI", "onApkDownloadComplete(), install apk failed, path=" + path + ",pkg=" + item.packageName);
                                removeTask(item);
                            } else {
                                item.state = 3;
                            }
                        } catch (Exception e) {
                            // Any error cancels the system download, deletes the file and queues
                            // the task for a retry in one minute, with a sweep scheduled for that
                            // time.
                            Logger.error("DMI", "onApkDownloadComplete(), catch " + e.getMessage());
                            e.printStackTrace();
                            taskListener.onTaskStateChanged(2, 34, false, "onApkDownloadComplete,error:" + e.getMessage(), item);
                            if (item.downloadId > 0) {
                                downloadManager.remove(item.downloadId);
                            }
                            if (file != null) {
                                FileUtils.deleteFile(file);
                            }
                            item.state = 0;
                            item.nextCheckTime = System.currentTimeMillis() + 60 * 1000;
                            handler.sendEmptyMessageDelayed(4, 60 * 1000);
                        }
                        return;
                    }
                }
            }

        }
        Logger.error("DMI", "onApkDownloadComplete(), not find task in array");
    }

    /**
     * Marks the task queued and asks for an immediate sweep. Returns false only if the handler
     * could not take the message.
     */
    public final boolean requeueTask(DownloadTask task) {
        task.state = 0;
        return handler.sendEmptyMessage(4);
    }

    /**
     * Runs on the main thread through message 4, and is also called directly by init and by the
     * reconnect handler. Only queued (state 0) tasks are touched: those past two hours are
     * dropped, due ones are started, and the rest decide when the next sweep runs.
     */
    public final void checkTaskTimeouts() {
        if (context == null) {
            return;
        }

        synchronized (DownloadTaskManager.class) {
            // Only a non-empty list schedules another sweep. With an empty list no message is
            // posted, and sweeps stop until a task is queued again.
            if (tasks.size() > 0) {
                long time = System.currentTimeMillis();
                long waitMillis = 60 * 1000;
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask task = tasks.get(i);
                    if (task.state == 0) {
                        long duration = time - task.startTime;
                        if (duration > 120 * 60 * 1000) {
                            // After a removal, i is decremented so that the task shifted into slot
                            // i is not skipped.
                            tasks.remove(i);
                            i--;
                            taskListener.onTaskStateChanged(2, 34, false, "more than task hold time", task);
                        } else if (task.nextCheckTime <= time) {
                            // A task that went through DownloadManager has its old entry removed
                            // and is enqueued there again. Otherwise a new DownloadThread is
                            // started; if it cannot start, the task stays queued and the next
                            // sweep tries again.
                            if (task.downloadId != 0) {
                                downloadManager.remove(task.downloadId);
                                doDownloadByDM(task);
                            } else {
                                task.state = 1;
                                DownloadThread dt = new DownloadThread();
                                if (!dt.startDownload(task)) {
                                    task.state = 0;
                                }

                            }
                            // Each start saves the list so that a restart sees the new state.
                            saveDownloadTasks();
                        } else {
                            // waitMillis ends as the shortest time until a pending task is due,
                            // capped at one minute. For example, tasks due in 20 s and 45 s give
                            // 20,000 ms; with no pending task it stays at 60,000.
                            long untilNextCheck = task.nextCheckTime - time;
                            if (untilNextCheck >= 0 && waitMillis > untilNextCheck) {
                                waitMillis = untilNextCheck;
                            }
                        }
                    }
                }

                if (waitMillis > 0) {
                    handler.sendEmptyMessageDelayed(4, waitMillis);
                }
            }
        }
    }

    /**
     * Deletes every file in the download directory whose modification time is more than six hours
     * (21,600,000 ms) away from now. Because of Math.abs, a file stamped in the future also counts
     * as old; one stamped seven hours ahead is deleted.
     */
    public final void cleanExpiredApkFiles() {
        try {
            File dir = getApkDownloadDir();
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    long time = System.currentTimeMillis();
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        long lastModified = file.lastModified();
                        long age = Math.abs(time - lastModified);
                        if (age > 6 * 60 * 60 * 1000) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the task with the system DownloadManager, allowing both mobile and wifi. On success
     * the task is in state 1 with its downloadId recorded, and the completion receiver is
     * registered. On failure the listener is told and the method returns false.
     */
    public final boolean doDownloadByDM(DownloadTask task) {
        DownloadManager.Request localRequest = new DownloadManager.Request(Uri.parse(task.url));
        localRequest.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE |
                        DownloadManager.Request.NETWORK_WIFI);
        // With notifyVisible the notification shows during the download; otherwise only the
        // completion notification appears.
        if (task.notifyVisible) {
            localRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        } else {
            localRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        localRequest.setDescription("正在下载");
        localRequest.setTitle(task.title);
        // The destination follows the same Android Q split as getApkDownloadDir, so the completion
        // checks find the file under task.fileName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            localRequest.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, task.fileName);
        } else {
            localRequest.setDestinationInExternalPublicDir(task.subDir, task.fileName);
        }
        localRequest.setMimeType(ApkInstaller.APK_MIME_TYPE);
        // Asks for an uncompressed response body, so the saved bytes are the APK itself.
        localRequest.addRequestHeader("Accept-Encoding", "identity");

        try {
            task.downloadId = this.downloadManager.enqueue(localRequest);
            task.state = 1;
            if (sysDownloadListener != null) {
                sysDownloadListener.onSysDownloadStart(task.downloadId, task.adKey);
            }
            // The completion receiver is registered lazily, on the first successful enqueue.
            initDownloadReceiver(context);
            Logger.info("DMI",
                    "doDownloadByDM(), ok, url=" + task.url + ",pkg=" + task.packageName + ",id=" + task.downloadId);
        } catch (Throwable e) {
            Logger.error("DMI", "doDownloadByDM(),exception=" + e.getMessage());
            taskListener.onTaskStateChanged(2, 35, false, "doDownloadByDM(),error=" + e.getMessage(), task);
            return false;
        }
        Logger.info("DMI", "doDownloadByDM(), apk is add to task array");
        return true;
    }

    /**
     * Queues a task for the worker-thread path. requeueTask posts a sweep, and only if that post
     * succeeds is the task added to the list and the list saved.
     */
    public final boolean doDownload(DownloadTask task) {
        if (!DeviceUtil.isWifi(context) && shouldSkipDownload(task)) {
            return true;
        } else {
            boolean result = requeueTask(task);
            String msg = "self download " + result;
            if (result) {
                synchronized (DownloadTaskManager.class) {
                    tasks.add(task);
                    saveDownloadTasks();
                }
            }
            taskListener.onTaskStateChanged(2, 30, result, msg, task);
            Logger.info("DMI", "doDownload(), result=" + result);
            return result;
        }
    }

    /**
     * 检查是否存在已经下载好的apk文件，如果存在就返回该apk文件路径
     *
     * @return 返回已经存在的apk路径。如果不存在就返回null
     */
    public String findDownloadedApk(Context context, String adUrl, String packageName) {
        // Looks only at url.hashCode() + ".apk" in the download directory; for example, a url
        // hashing to -12345 is looked up as -12345.apk. Returns null when that file is missing,
        // does not parse as an APK, or holds a package other than a non-empty packageName.
        if (context == null || adUrl == null || adUrl.length() == 0) {
            return null;
        }

        try {
            File dir = getApkDownloadDir();
            if (dir == null) {
                return null;
            }
            String name = adUrl.hashCode() + ".apk";
            String path = dir.getAbsolutePath() + File.separator + name;
            if (new File(path).exists()) {

                PackageInfo packageInfo = ApkInfoReader.getPackageInfo(
                        context, path);
                if (packageInfo == null) {
                    return null;
                }
                if (packageName != null && packageName.length() != 0) {
                    if (packageName.length() <= 0
                            || !packageName.equals(packageInfo.packageName)) {
                        return null;
                    }
                }

                return path;
            }
        } catch (Throwable e) {
            Logger.error("DMI", "checkApkDownloaded(), catch " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the DownloadManager completion receiver at most once. If registration throws, the
     * field is reset so the next doDownloadByDM call tries again.
     */
    public final void initDownloadReceiver(Context context) {
        try {
            if (downloadCompleteReceiver != null) {
                return;
            }
            downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();

                        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                            // -1 is the default returned when the extra is absent, so such
                            // broadcasts are ignored.
                            final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            if (id == -1) {
                                Logger.info("DMI", "initDownloadReceiver().downloadComplete(), id = -1");
                                return;
                            }

                            // Only the lookup runs under the lock; the file check and what follows
                            // run outside it. A passing check hands the task to the main thread as
                            // message 0 for onApkDownloadComplete.
                            DownloadTask target = null;
                            boolean exist = false;
                            synchronized (DownloadTaskManager.class) {
                                if (tasks != null && tasks.size() > 0) {
                                    for (int i = 0; i < tasks.size(); i++) {
                                        DownloadTask task = tasks.get(i);
                                        if (id == task.downloadId) {
                                            exist = true;
                                            target = task;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (exist) {
                                Logger.info("DMI", "initDownloadReceiver().donwloadComplete(), id=" + id);
                                String[] result = checkApkDownloadResult(target);
                                if ("ok".equalsIgnoreCase(result[0])) {
                                    handler.sendMessage(handler.obtainMessage(0, target));
                                } else {
                                    // A failing check drops the task and its file, saves the list
                                    // and reports result[0] as the reason.
                                    removeTask(target);
                                    saveDownloadTasks();
                                    taskListener.onTaskStateChanged(2, 34, false, result[0], target);
                                    Logger.info("DMI", "initDownloadReceiver().downloadComplete(), check failed. pkg="
                                            + result[1]);
                                }
                            } else {
                                Logger.info("DMI", "initDownloadReceiver().downloadComplete(), not found task. id=" + id);
                            }
                        } else {
                            // Other actions are only logged.
                            long[] longExtra = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                            if (longExtra != null && longExtra.length > 0) {
                                Logger.info("DMI", "initDownloadReceiver().notificationClicked(), ids=" + longExtra);
                            } else {
                                Logger.info("DMI", "initDownloadReceiver().notificationClicked(), ids is empty");
                            }
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            try {
                context.registerReceiver(downloadCompleteReceiver, filter);
            } catch (Throwable e) {
                Logger.info("DMI", "registe download state broadcast receiver catch exception:" + e.getMessage());
                downloadCompleteReceiver = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns {message, package}. The first element is "ok" only when the file exists, parses as
     * an APK, and either its package matches the task's or the task names no package. With no
     * download directory both elements stay empty, which callers treat as failure because the
     * message is not "ok".
     */
    public final String[] checkApkDownloadResult(DownloadTask item) {
        String retMsg = "";
        String retPkg = "";

        try {
            File dir = getApkDownloadDir();

            // check external storage
            if (dir != null) {
                String path = dir.getAbsolutePath() + File.separator + item.fileName;
                File file = new File(path);
                if (file.exists()) {

                    PackageInfo localPackageInfo = ApkInfoReader.getPackageInfo(context,
                            path);
                    if (localPackageInfo != null) {
                        if (item.packageName == null
                                || item.packageName.length() == 0) {
                            return new String[]{"ok", ""};
                        } else {
                            retPkg = localPackageInfo.packageName;
                            if (item.packageName != null
                                    && item.packageName
                                    .equals(localPackageInfo.packageName)) {
                                return new String[]{"ok", retPkg};
                            } else {
                                retMsg = "apk pkgname not equals";
                            }
                        }
                    } else {
                        retMsg = "apk can't analysis";
                    }
                } else {
                    retMsg = "apk file not exist";
                }
            }
        } catch (Throwable e) {
            retMsg = "checkApkDownloadSuccess() catch exception:"
                    + e.getMessage();
        }

        return new String[]{retMsg, retPkg};
    }

    public final boolean shouldSkipDownload(DownloadTask task) {
        return false;
    }


    /**
     * Called with the system download id and the adKey each time doDownloadByDM enqueues
     * successfully.
     */
    public static interface DownloadStartListener {
        void onSysDownloadStart(long downloadId, String adKey);
    }

    /**
     * A one-shot worker for a single task. startDownload decides whether the thread is needed and
     * starts it; run does the HTTP download and reports back only through handler messages.
     */
    public class DownloadThread extends Thread {

        public DownloadThread() {
        }

        public DownloadTask task = null;

        /**
         * Holds the class lock while checking for an existing file and starting the thread. A
         * matching APK already on disk skips the download and posts completion. No network posts a
         * failure message, so the retry rules apply. Returns whether the thread started or the
         * message was posted.
         */
        public boolean startDownload(DownloadTask task) {
            try {
                if (context == null || task == null) {
                    return false;
                }
                synchronized (DownloadTaskManager.class) {
                    // check apk is downloaded?
                    String path = findDownloadedApk(context,
                            task.url, task.packageName);
                    if (path != null) {
                        task.state = 2;
                        return handler.sendMessage(handler.obtainMessage(0, task));
                    }

                    task.state = 1;
                    if (DeviceUtil.isNetworkAvailable(context)) {
                        this.task = task;
                        this.start();// start download thread
                    } else {
                        return handler
                                .sendMessage(handler.obtainMessage(1, task));
                    }
                    return true;
                }
            } catch (Exception ex) {
                Logger.error("DMI", "download(), catch " + ex.getMessage());
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public void run() {
            try {
                Logger.info("DMI", "DownloadThread.run()");
                File file;
                String url = task.url;

                HttpDownloader.DownloadCallback localDownloadCallback;
                // Counted before the attempt, so the retry limit in handler message 1 includes the
                // current attempt.
                task.retryCount++;

                // A wifi-only task off wifi is not downloaded. Message 2 keeps it queued and
                // retries it each minute until two hours after startTime.
                if (!task.wifiOnly || DeviceUtil.isWifi(context)) {
                    Logger.info("DMI", "DownloadThread start download, url=" + url);
                    localDownloadCallback = new DownloadProgressCallback(task);
                    file = new File(task.filePath);

                    // Writes to task.filePath, with progress reports and cancellation handled
                    // through DownloadProgressCallback.
                    if (HttpDownloader.download(url, null, file, localDownloadCallback)) {
                        task.state = 2;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(0, task));
                        }
                        Logger.info("DMI", "DownloadThread download success, url=" + url);
                    } else {
                        try {
                            // After a one-second pause the network is checked. If the network is
                            // up the partial file is deleted, otherwise it is kept; message 1 is
                            // sent either way.
                            Thread.sleep(1000);
                            if (DeviceUtil.isNetworkAvailable(context)) {
                                Log.d("DMI", "下载失败，非断网造成");
                                FileUtils.deleteFile(file);
                                if (handler != null) {
                                    handler.sendMessage(handler
                                            .obtainMessage(1, task));
                                }
                                Logger.info("DMI", "DownloadThread download failed, url=" + url);
                            } else {
                                Log.d("DMI", "下载失败，断网造成");
                                if (handler != null) {
                                    handler.sendMessage(handler
                                            .obtainMessage(1, task));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler
                                    .obtainMessage(1, task));
                        }
                    }
                } else {
                    Logger.info("DMI", "DownloadThread check wifi failed");
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(2, task));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(1, task));
            }
            // Cleared so the finished thread no longer holds a reference to the task.
            task = null;
        }
    }

    /**
     * Passes HttpDownloader callbacks on to taskListener and lets the download read the task's
     * cancelled and stopped flags.
     */
    public class DownloadProgressCallback implements HttpDownloader.DownloadCallback {

        /**
         * Starts at zero, so the first progress callback is always reported.
         */
        public long lastReportTime;
        public DownloadTask task;

        public DownloadProgressCallback(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            taskListener.onTaskStateChanged(
                    2, 33, true, "canceled", task);
        }

        @Override
        public boolean isCancel() {
            return task.cancelled;
        }

        @Override
        public boolean isStop() {
            return task.stopped;
        }

        @Override
        public void onDownloadComplete() {
        }

        @Override
        public void onDownloadFailed(String errMsg) {
            Logger.info("DMI", "onDownloadFailed(), err=" + errMsg);
            taskListener.onTaskStateChanged(2, 34, false, errMsg, task);
        }

        @Override
        public void onDownloading(long downLen, long totalLen) {
            // Limits progress reports to at most one per second. For example, callbacks 0.4 s and
            // 0.9 s after a report are skipped, and one at 1.1 s is sent.
            if (System.currentTimeMillis() - lastReportTime > 1000) {
                taskListener.onDownloadProcess(task, downLen, totalLen);
                lastReportTime = System.currentTimeMillis();
            }
        }

        @Override
        public void stop() {
            taskListener.onTaskStateChanged(
                    2, 32, true, "paused", task);
        }

    }
}
