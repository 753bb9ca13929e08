package app.core;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Keeps the log entries of one process that wait for a server, one JSON entry a line in a file
 * under the app's files folder, and the in-memory report that entries join once uploads run.
 */
public class LogStore {
    private static final String FILE_NAME = "entries";
    private final File dir;
    private final JSONObject report;
    private JSONObject cache;

    /**
     * @param report the envelope readFile puts the stored entries into
     */
    public LogStore(Context context, String processName, JSONObject report) {
        String folder = TextUtils.isEmpty(processName) ? "null" : DeviceUtil.hash(processName);
        this.dir = new File(context.getFilesDir(), "rtlogs" + File.separator + folder);
        this.report = report;
    }

    public void append(String entry) throws IOException {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME), true)) {
            out.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** @return the number of entries waiting in the store */
    public int count() {
        try {
            return Files.readAllLines(new File(dir, FILE_NAME).toPath()).size();
        } catch (IOException e) {
            return 0;
        }
    }

    public File[] listFiles() {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** @return a copy of the report with the file's entries as its data, or null when unreadable */
    public JSONObject readFile(String name) {
        try {
            List<String> lines = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
            JSONArray data = new JSONArray();
            for (String line : lines) {
                if (!line.isEmpty()) {
                    data.put(new JSONObject(line));
                }
            }
            return new JSONObject(report.toString()).put("data", data);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasCache() {
        return cache != null;
    }

    public JSONObject getCache() {
        return cache;
    }

    public void setCache(JSONObject cache) {
        this.cache = cache;
    }
}
