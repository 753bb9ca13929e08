/*
 * Collects leveled event logs, batches them as JSON and uploads them compressed to a configurable
 * server, keeping settings and monitoring data in SharedPreferences. One shared instance is
 * started through start, which captures app and device details and starts two handler threads.
 * addLog filters entries by level and passes each one to the log thread. That thread adds it to
 * the in-memory report or to the LogStore, then asks the scheduler thread to flush. The scheduler
 * posts the pending report and stored files when a server URL and a network are present, and
 * rearms itself every pushInterval.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeLogManager {
	/**
	 * The timestamp is taken when addLog creates the entry, not when it is stored or sent.
	 */
	public class LogEntry {
		public int level;
		public String eventId;
		public JSONObject params;
		public long timestamp;
		public LogEntry(int level, String eventId, JSONObject params) {
			this.level = level;
			this.eventId = eventId;
			this.params = params;
			this.timestamp = System.currentTimeMillis();
		}
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("level", this.level);
			json.put("eid", this.eventId);
			json.put("ecnt", this.params);
			json.put("etime", this.timestamp);
			return json;
		}
	}

	/**
	 * Entries with a level below this are dropped; applyConfig keeps it within 0 to 3.
	 */
	public static volatile int logLevel = 3;
	public static volatile String serverUrl = null;
	/**
	 * Milliseconds between flushes. maxLogCount bounds the in-memory batch and sets when the
	 * LogStore is flushed. maxCacheSpan defaults to 86,400,000 ms (24 hours).
	 */
	public static long pushInterval = 30000;
	public static int maxLogCount = 1;
	public static long maxCacheSpan = 24 * 60 * 60 * 1000;

	/**
	 * A server URL already in memory wins over the stored one, and a stored empty string means no
	 * server. Any failure leaves the current values.
	 */
	public final void loadSettings() {
		try {
			SharedPreferences settings = PrefsUtil.get(context, "rtconfig");
			logLevel = settings.getInt("realtimeloglevel", 3);
			if (serverUrl == null) {
				String preServerUrl = settings.getString("realtimelogserverurl", "");
				if (preServerUrl != null && preServerUrl.length() > 0) {
					serverUrl = preServerUrl;
				} else {
					serverUrl = null;
				}
			}
			pushInterval = settings.getLong("pts", pushInterval);
			maxLogCount = settings.getInt("mlc", maxLogCount);
			maxCacheSpan = settings.getLong("mts", maxCacheSpan);
		} catch (Throwable e) {
		}
	}

	/**
	 * A null server URL is stored as an empty string, which loadSettings reads back as null.
	 */
	public final void saveSettings() {
		try {
			SharedPreferences settings = PrefsUtil.get(context, "rtconfig");
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("realtimeloglevel", logLevel);
			editor.putString("realtimelogserverurl", serverUrl == null ? "" : serverUrl);
			editor.putLong("pts", pushInterval);
			editor.putInt("mlc", maxLogCount);
			editor.putLong("mts", maxCacheSpan);
			editor.commit();
		} catch (Throwable e) {}
	}

	public static RealtimeLogManager instance = null;
	/**
	 * start appends a hash of the process name, so each process keeps its monitoring data under
	 * its own key.
	 */
	public static String saveKey = "procmonitesave";

	public static int getMaxLogCount() {
		return maxLogCount;
	}

	public static synchronized RealtimeLogManager getInstance() {
		if (instance == null) {
			instance = new RealtimeLogManager();
		}
		return instance;
	}

	public HandlerThread rtlThread;
	public Handler rtlHandler;
    public Handler scheduleHandler;
    public LogStore logStore;
    public Context context;
    public String packageName;
    public int versionCode;
    public String versionName;
    public String imei;
    public String androidId;
    public String processName;
    public HandlerThread scThread = null;

	public static String getServerUrl() {
		return serverUrl;
	}

	public static long getPushInterval() {
		return pushInterval;
	}

	/**
	 * Builds the envelope every upload uses, with an empty data array that entries are added to. A
	 * JSON failure returns whatever was built so far. The mainapp channel field carries the
	 * version name.
	 */
	public final JSONObject buildReport() {
		JSONObject report = new JSONObject();
		try {
			JSONObject runner = new JSONObject();
			runner.put("type", "dex");
			runner.put("id", BuildInfo.id);
			runner.put("version", BuildInfo.version);
			runner.put("channel", BuildInfo.channel);
			report.put("runner", runner);

			JSONObject mainapp = new JSONObject();
			mainapp.put("pkg", packageName);
			mainapp.put("version", String.valueOf(versionCode));
			mainapp.put("channel", versionName);
			report.put("mainapp", mainapp);

			JSONObject device = new JSONObject();
			device.put("imei", imei);
			device.put("andid", androidId);
			device.put("andver", android.os.Build.VERSION.SDK_INT);
			device.put("brand", android.os.Build.BRAND);
			device.put("board", android.os.Build.BOARD);
			device.put("model", android.os.Build.MODEL);
			report.put("device", device);

			report.put("process", processName);
			report.put("retry", 0);
			report.put("data", new JSONArray());
		} catch (Throwable e) {
		}
		return report;
	}

	/**
	 * A file that posts is deleted, and so is an unreadable one; a file whose post fails is kept
	 * for the next round.
	 */
	public final void purgeStoredLogs() {
		for (File file : logStore.listFiles()) {
			JSONObject logs = logStore.readFile(file.getName());
			if (logs != null && !postLogs(logs)) {
				continue;
			}
			file.delete();
		}
	}

	public LogCache cache = new LogCache();

	public boolean cacheLoaded = false;

	public void init(Context context) {
		start(context, false, null);
	}

	/**
	 * Only the first call with a non-null context sets things up. Later calls only ask the
	 * scheduler for message 4, and only when reportNow is true.
	 */
	public synchronized void start(Context context, boolean reportNow, Looper looper) {
		if (this.context == null && context != null) {
			this.context = context;
			this.packageName = context.getPackageName();
			try {
				PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
				if (packageInfo != null) {
					this.versionCode = packageInfo.versionCode;
					this.versionName = packageInfo.versionName;
				}
			} catch (Throwable e) {
				this.versionCode = 0;
				this.versionName = "0";
			}
			this.imei = DeviceUtil.getImei(context);
			this.androidId = DeviceUtil.getAndroidId(context);
			this.processName = DeviceUtil.getProcessName(context);
			saveKey = saveKey + (TextUtils.isEmpty(this.processName) ? "null" : DeviceUtil.hash(this.processName));

			try {
				JSONObject report = buildReport();
				this.logStore = new LogStore(context, this.processName, report);
				this.rtlThread = new HandlerThread("rd_rtl");
				this.rtlThread.start();
				// Runs on the rd_rtl thread. While a cached report exists, the entry goes into its
				// data array, keeping only the newest maxLogCount entries (with the default of 1,
				// each entry replaces the last), and a flush is requested every time. Otherwise
				// the entry goes to the LogStore, and a flush is requested once the store holds
				// maxLogCount entries.
				this.rtlHandler = new Handler(rtlThread.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						try {
							JSONObject message = ((LogEntry)msg.obj).toJson();
							// Locked on logStore because the scheduler thread reads, posts and
							// replaces the same cache.
							synchronized (logStore) {
								if (logStore.hasCache()) {
									JSONObject rep = logStore.getCache();
									JSONArray data = rep.getJSONArray("data");
									data.put(message);
									if (data.length() > getMaxLogCount()) {
										data.remove(0);
									}
									scheduleHandler.sendMessageAtFrontOfQueue(obtainMessage(1));
									return;
								}
								logStore.append(message.toString());
								if (logStore.count() >= getMaxLogCount()) {
									scheduleHandler.sendMessageAtFrontOfQueue(obtainMessage(1));
								}
							}
						} catch (Throwable e) {
							Logger.log("mAddHandler:Throwable:" + e.getMessage());
						}
					}
				};

				// Without a looper, or with the main looper, run the scheduler on its own thread
				if (looper == null || looper.equals(context.getMainLooper())) {
					// Keeps the uploads in postLogs off the main thread.
					scThread = new HandlerThread("sc_rtl");
					scThread.start();
					looper = scThread.getLooper();
				}

				// Message 0 runs once at start and message 1 flushes and rearms itself. Message 2
				// emits the monitoring summary every 12 hours, 3 clears the monitoring data every
				// 5 minutes, and 4 loads saved monitoring data and starts 2 and 3.
				scheduleHandler = new Handler(looper) {
					@Override
					public void handleMessage(Message msg) {
						try {
							switch(msg.what) {
								case 0:
									loadSettings();
									if (!TextUtils.isEmpty(getServerUrl()) && DeviceUtil.isNetworkAvailable(context)) {
										purgeStoredLogs();
									}
									sendEmptyMessageDelayed(1, getPushInterval());
									break;
								case 1:
									// Dropping queued flushes first leaves a single pending flush,
									// however often the log thread asks for one.
									removeMessages(1);
									if (TextUtils.isEmpty(getServerUrl())) {
										loadSettings();
										if (TextUtils.isEmpty(getServerUrl())) {
											return;
										}
									}
									if (DeviceUtil.isNetworkAvailable(context)) {
										synchronized (logStore) {
											// The first flush finds no cache and builds one; from
											// then on new entries go into this report instead of
											// LogStore files. Posting clears its data on success
											// or retries after pushInterval on failure. Either way
											// the method returns before stored files are posted.
											if (logStore.hasCache()) {
												JSONObject cache = logStore.getCache();
												if (postLogs(cache)) {
													cache.put("data", new JSONArray());
												} else {
													sendEmptyMessageDelayed(1, getPushInterval());
												}
												return;
											} else {
												JSONObject report = buildReport();
												logStore.setCache(report);
											}
										}
										purgeStoredLogs();
									}
									sendEmptyMessageDelayed(1, getPushInterval());
									break;
								case 2:
									removeMessages(2);
									JSONObject summary = new JSONObject();
									cache.writeTo(summary);
									addLog(3, "ps_monitor", summary);
									cache = new LogCache();
									saveCache();
									// 43,200,000 ms, the same 12-hour period that message 4
									// measures against.
									scheduleHandler.sendEmptyMessageDelayed(2, 12 * 60 * 60 * 1000);
									break;
								case 3:
									cache.clear();
									saveCache();
									removeMessages(3);
									sendEmptyMessageDelayed(3, 300000);
									break;
								case 4:
									// Returns once loadCache has loaded saved data; otherwise
									// every request loads again and queues further 2 and 3
									// messages.
									if (cacheLoaded) {return;}
									loadCache();
									// Example: a last report 5 hours ago gives a wait of 7 hours;
									// one 13 hours ago gives a negative value, clamped to 0 so the
									// summary goes out at once.
									long monitorStartToNow = System.currentTimeMillis() - cache.lastReportTime;
									long twelveHours = 12 * 3600 * 1000;
									long needWait = twelveHours - monitorStartToNow;
									if (needWait <= 0) {needWait = 0;}
									scheduleHandler.sendEmptyMessageDelayed(2, needWait);
									scheduleHandler.sendEmptyMessageDelayed(3, 300000);
									break;
							}
						} catch (Throwable e){
						}
					}
				};
				//首次快速发送一条
				scheduleHandler.sendMessageAtFrontOfQueue(scheduleHandler.obtainMessage(0, reportNow ? 1:0, 0, null));
				if (reportNow) {
					scheduleHandler.sendEmptyMessage(4);
				}
			} catch (Throwable e) {
			}
		} else if (reportNow){
			try {
				if (scheduleHandler != null) {
					scheduleHandler.sendEmptyMessage(4);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * 
	 * @param json config JSON, parsed when configUrl is empty or its download fails
	 * @param configUrl If not empty, fetch config from this url;
	 * otherwise, parse json arg as config
	 */
	public void applyConfig(String json, String configUrl) {
		// Does nothing before start has set the context.
		if (context == null)
			return;
		if (!TextUtils.isEmpty(configUrl)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				HttpClient.download(configUrl, null, baos, null);
				json = StreamUtil.readString(baos);
			} catch (Throwable e) {
			}
		}
		// Keys absent from the config keep their current values. Invalid JSON or a wrong type
		// stops processing, which keeps fields already set in memory but skips saveSettings.
		try {
			JSONObject config = new JSONObject(json);
			if (config.has("level")) {
				int level = config.getInt("level");
				// An out-of-range level falls back to 3 rather than being ignored.
				if (level <= 3 && level >= 0)
					logLevel = level;
				else
					logLevel = 3;
			}
			if (config.has("svrurl")) {
				String url = config.getString("svrurl");
				if (url != null && url.length() > 0)
					serverUrl = url;
				else
					serverUrl = null;
			}
			if (config.has("pts"))
				pushInterval = config.getLong("pts");
			if (config.has("mlc"))
				maxLogCount = config.getInt("mlc");
			if (config.has("mts"))
				maxCacheSpan = config.getLong("mts");
			saveSettings();
		} catch (Throwable e) {
		}
	}

	/**
	 * Text that is not a JSON object is dropped silently.
	 */
	public void addLog(int level, String eventId, String jsonString) {
		try {
			addLog(level, eventId, new JSONObject(jsonString));
		} catch (JSONException e) {
		}
	}

	/**
	 * Queue a realtime log entry
	 * @param level entries below the configured log level are dropped
	 * @param eventId
	 * @param journeyData
	 */
	public synchronized void addLog(int level, String eventId, JSONObject journeyData) {
		if (context == null) {
			Logger.log("addRealTimeLog(): not init!");
			return;
		}
		// With the default level 3, levels 0 to 2 are dropped.
		if (level < logLevel) {
			Logger.log("level fobidden");
			return;
		}
		LogEntry entry = new LogEntry(level, eventId, journeyData);
		// Hands the entry to the rd_rtl thread, so callers never touch the LogStore or the
		// network.
		rtlHandler.sendMessage(rtlHandler.obtainMessage(0, entry));
	}
	
	public final boolean postLogs(JSONObject cache) {
		try {
			JSONArray data = cache.getJSONArray("data");
			// An empty batch counts as sent without any network call, so callers clear or delete
			// it as on success.
			if (data.length() == 0) {
				return true;
			}
			String report = cache.toString();
			// Any exception from compression or upload turns into false, so the caller keeps the
			// data for a later try.
			byte[] postBytes = DeviceUtil.compress(report.getBytes());
			InputStream srcStream = StreamUtil.toStream(postBytes);
			final HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "application/json;charset=utf-8");
			HttpClient.upload(serverUrl + "&pv=5", srcStream, null, headers);

			Logger.log("postRealTimeLog() ok");
			return true;
		} catch (Throwable e) {
			Logger.log("postRealTimeLog() catch " + e.getMessage());
			return false;
		}
	}

	public final void loadCache() {
		// 读取本地配置
		try {
			SharedPreferences settings = PrefsUtil.get(context, "rtconfig");
			// Reads back the JSON that saveCache writes under saveKey; nothing stored leaves
			// cacheLoaded false.
			String saveValue = settings.getString(saveKey, "");
			if(saveValue == null || saveValue.length() <= 0)
				return;
			JSONObject js = new JSONObject(saveValue);
			cacheLoaded = cache.load(js);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void saveCache() {
		try {
			SharedPreferences settings = PrefsUtil.get(context, "rtconfig");
			SharedPreferences.Editor ed = settings.edit();
			// Called on the scheduler thread after messages 2 and 3 replace or clear the
			// monitoring data.
			ed.putString(saveKey, cache.toString());
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
