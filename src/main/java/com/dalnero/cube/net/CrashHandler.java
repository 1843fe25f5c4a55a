/*
 * Catches uncaught exceptions for the whole process through a single shared instance. init keeps
 * the application context and a listener, remembers the previous default handler and installs this
 * one. On a crash, handleException gathers app and device details, builds a text report with the
 * stack trace, logs it, starts a background upload to the crash-report API and tells the listener.
 * uncaughtException then waits two seconds and kills the process, but if building the report
 * fails, the previous handler receives the exception instead. Separate helpers list and prune
 * trace files on external storage and send a test request to the log API.
 */
package com.dalnero.cube.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dalnero.cube.api.Api;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    /**
     * Built once at class load from the external storage root. Writing, listing and cleanup all
     * use this same directory.
     */
    private static final String CRASH_LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.dalnero.cube/crash_log/";
    private static final String FILE_NAME_PREFIX = "crash_";
    private static final String FILE_NAME_SUFFIX = ".trace";
    /**
     * Created eagerly at class load; getInstance always returns this one object.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    /**
     * The handler that was the default before init. It may be null if none was set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context mContext;
    /**
     * Left null when init receives null, and then no callback happens.
     */
    private OnCrashListener crashListener;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default uncaught exception handler.
     */
    public void init(Context context, OnCrashListener listener) {
        this.mContext = context.getApplicationContext(); // application context avoids leaking an activity
        this.crashListener = listener;
        // Captured before this handler is installed. Otherwise the delegate would be this object,
        // and a failed report would recurse into itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Three outcomes. Handled: it sleeps 2000 ms and kills the process. Not handled with a
     * previous handler: it delegates and returns without killing. Not handled with no previous
     * handler: it still sleeps and kills.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (!handleException(ex)) {
                // Not handled here: pass on to the previous default handler
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                    return;
                }
            }

            // Kill the process after a delay so the report can be sent
            Thread.sleep(2000);
            android.os.Process.killProcess(android.os.Process.myPid());

        } catch (Exception e) {
            // Any failure, such as the sleep being interrupted, kills the process at once with no
            // wait.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Returns false for a null throwable or when building or reporting throws, including an
     * exception from the listener. True means the report was built and the upload thread started,
     * not that the upload succeeded.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        try {
            // Uses mContext, so init must have run first; before that the context is null.
            Map<String, String> deviceInfo = collectDeviceInfo(mContext);

            // Builds the report and uploads it
            String crashReport = saveCrashInfoToFile(ex, deviceInfo);

            if (crashListener != null) {
                crashListener.onCrashOccurred(ex, crashReport);
            }

            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "Error handling crash: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fills a HashMap, so the order of lines in the report is not fixed. A failed package lookup
     * only drops the three package keys; the Build fields and timestamp are still added.
     */
    private Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> infos = new HashMap<>();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            infos.put("appVersion", pi.versionName);
            infos.put("versionCode", String.valueOf(pi.versionCode));
            infos.put("packageName", pi.packageName);
        } catch (Exception e) {
            LogUtils.e(TAG, "Error collecting package info: " + e.getMessage());
        }

        infos.put("phoneModel", Build.MODEL);
        infos.put("androidVersion", Build.VERSION.RELEASE);
        infos.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
        infos.put("brand", Build.BRAND);
        infos.put("manufacturer", Build.MANUFACTURER);
        infos.put("device", Build.DEVICE);
        infos.put("product", Build.PRODUCT);

        try {
            // The userEmail key is added only when a non-empty value is read.
            String userEmail = DateUtil.readEmailID(context);
            if (userEmail != null && !userEmail.isEmpty()) {
                infos.put("userEmail", userEmail);
            }
        } catch (Exception e) {
            // The report is still useful without the e-mail
        }

        infos.put("storageState", Environment.getExternalStorageState());

        // Local time to the millisecond, formatted with the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        infos.put("timestamp", sdf.format(new Date()));

        return infos;
    }

    /**
     * Sends a test request to check that the log API is reachable.
     */
    public void testApiConnection() {
        // Needs init first, since the request is sent with mContext.
        JSONObject testData = new JSONObject();
        try {
            testData.put("test", "connection_test");
            testData.put("timestamp", new Date().toString());

            // Both callbacks only log the outcome; nothing is returned to the caller.
            Api.updateDeviceInfo(
                    mContext,
                    "api/log/testConnection",
                    testData.toString(),
                    new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            LogUtils.i(TAG, "\u2705 API\u8fde\u63a5\u6d4b\u8bd5\u6210\u529f");
                        }

                        @Override
                        public void onError(Response<String> response) {
                            LogUtils.e(TAG, "\u274c API\u8fde\u63a5\u6d4b\u8bd5\u5931\u8d25: " +
                                    (response.getException() != null ?
                                            response.getException().getMessage() : "Unknown error"));
                        }
                    }
            );

        } catch (JSONException e) {
            // Reached only if adding a value to the JSON object fails, and then no request is
            // sent.
            LogUtils.e(TAG, "\u6d4b\u8bd5\u6570\u636e\u6784\u5efa\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Builds the crash report text, logs it and uploads it to the server.
     */
    private String saveCrashInfoToFile(Throwable ex, Map<String, String> deviceInfo) {
        // Despite the method name, no file is written here. The report exists only in memory, in
        // the log and in the upload.
        StringBuilder report = new StringBuilder();

        report.append("=== DEVICE INFORMATION ===\n");
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            report.append(entry.getKey()).append(": ")
                    .append(entry.getValue()).append("\n");
        }

        report.append("\n=== STACK TRACE ===\n");
        StringWriter writer = new StringWriter();
        // The PrintWriter writes straight into the StringWriter, so writer.toString() sees the
        // trace without a flush.
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        // printStackTrace on ex already includes its "Caused by" chain. The section below prints
        // the direct cause a second time on its own.
        Throwable cause = ex.getCause();
        report.append(writer.toString());

        if (cause != null) {
            report.append("\n=== CAUSED BY ===\n");
            // Clearing the buffer leaves only the cause's trace to append.
            writer.getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            report.append(writer.toString());
        }

        String crashLog = report.toString();

        LogUtils.e(TAG, report.toString());

        // The upload runs on its own thread, so this call returns at once. The two-second sleep in
        // uncaughtException is all the time it gets before the process ends.
        postCrashReport(crashLog);

        return crashLog;
    }

    /**
     * Uploads the crash report on a background thread.
     */
    private void postCrashReport(String crashLog) {
        LogUtils.i(TAG, "postCrashReport");
        // Exceptions inside are caught and logged, so the upload thread itself does not throw.
        new Thread(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                // E-mail and package fields are optional. Failures there are swallowed, and the
                // remaining keys are still sent.
                try {
                    String email = DateUtil.readEmailID(mContext);
                    if (email != null && !email.isEmpty()) {
                        jsonObject.put("email", email);
                    }
                } catch (Exception e) {
                }

                try {
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    jsonObject.put("appVersion", packageInfo.versionName);
                    jsonObject.put("versionCode", packageInfo.versionCode);
                } catch (Exception e) {
                }

                jsonObject.put("deviceModel", Build.MODEL);
                jsonObject.put("androidVersion", Build.VERSION.RELEASE);
                jsonObject.put("sdkVersion", Build.VERSION.SDK_INT);
                jsonObject.put("manufacturer", Build.MANUFACTURER);
                // Second precision, unlike the millisecond timestamp inside the report text.
                jsonObject.put("crashTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                jsonObject.put("crashLog", crashLog);

                // The callbacks only log; a failed upload is neither retried nor stored.
                Api.updateDeviceInfo(mContext, "api/log/crashReport", jsonObject.toString(), new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.i(TAG, "Crash report uploaded successfully");
                    }

                    @Override
                    public void onError(Response<String> response) {
                        String errorMsg = "Failed to upload crash report: " +
                                (response.getException() != null ?
                                        response.getException().getMessage() : "Unknown error");
                        LogUtils.e(TAG, errorMsg);
                    }
                });
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSON error: " + e.getMessage());
            } catch (Exception e) {
                LogUtils.e(TAG, "Unexpected error in postCrashReport: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Writes the crash report to a file on external storage.
     */
    private void dumpExceptionToSDCard(Throwable ex, Map<String, String> deviceInfo) {
        // Writes nothing unless external storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            LogUtils.i(TAG, "External storage not available");
            return;
        }

        File dir = new File(CRASH_LOG_PATH);
        // mkdirs is tried only when the directory is missing, and its failure stops the write.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.e(TAG, "Failed to create crash log directory");
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());
        String time = sdf.format(new Date());
        // The name is crash_ plus local time to the millisecond plus .trace, which is what
        // getCrashLogFiles filters on.
        File file = new File(dir, FILE_NAME_PREFIX + time + FILE_NAME_SUFFIX);

        // try-with-resources closes the file even when a write throws.
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
            pw.println("=== CRASH REPORT ===");
            pw.println("Timestamp: " + time);

            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                pw.println(entry.getKey() + ": " + entry.getValue());
            }

            pw.println("\n=== STACK TRACE ===");
            ex.printStackTrace(pw);

            // Each cause is printed with its full trace and numbered from 1.
            Throwable cause = ex.getCause();
            int causeCount = 0;
            while (cause != null && causeCount < 10) { // caps the cause chain at 10 entries
                causeCount++;
                pw.println("\n=== CAUSE " + causeCount + " ===");
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }

            LogUtils.i(TAG, "Crash log saved to: " + file.getAbsolutePath());
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to write crash log: " + e.getMessage());
        }
    }

    /**
     * Returns the saved crash log files.
     */
    public File[] getCrashLogFiles() {
        // Returns an empty array when the directory is missing. listFiles may still return null if
        // the directory can't be read.
        File dir = new File(CRASH_LOG_PATH);
        if (!dir.exists() || !dir.isDirectory()) {
            return new File[0];
        }

        return dir.listFiles((dir1, name) ->
                name.startsWith(FILE_NAME_PREFIX) && name.endsWith(FILE_NAME_SUFFIX));
    }

    /**
     * Deletes crash logs older than 7 days.
     */
    public void cleanupOldCrashLogs() {
        // Runs on a new thread and returns at once; errors are only logged.
        new Thread(() -> {
            try {
                File dir = new File(CRASH_LOG_PATH);
                if (!dir.exists()) return;

                // Every file in the directory is checked, not only the crash_ files.
                File[] files = dir.listFiles();
                if (files == null) return;

                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The final long factor makes the
                // product a long.
                long cutoffTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L); // 7 days

                for (File file : files) {
                    if (file.lastModified() < cutoffTime) {
                        if (file.delete()) {
                            LogUtils.i(TAG, "Deleted old crash log: " + file.getName());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Error cleaning crash logs: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Called on the crashing thread from handleException, before the process is killed. An
     * exception thrown here sends the crash to the previous handler.
     */
    public interface OnCrashListener {
        void onCrashOccurred(Throwable throwable, String crashReport);
    }
}
