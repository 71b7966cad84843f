/*
 * Collects a diagnostic bug report for the host application and either emails it through
 * ActivityBugReport or passes it to a registered callback, depending on the configured mode. All
 * settings are static: the setters must run before init, whose first call validates them in
 * checkConfig, installs an instance as the default uncaught exception handler and builds the log
 * writers. A later init call re-validates and rebuilds the writers without installing the handler
 * again. On a crash or a fireBugReport call, a GatheringBugReport thread assembles system, file,
 * preference, stack and log sections into one string and dispatches it by mode. The static
 * application, log writer and log directory are shared with that thread and with the burst-log
 * helpers.
 */
package me.timos.br;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.AbstractMap;
import java.util.ArrayList;

import me.timos.br.enumerator.LogStorageType;
import me.timos.br.enumerator.ReportMode;
import me.timos.br.logger.BufferLogger;
import me.timos.br.logger.FileLogger;
import me.timos.br.logger.LogcatLogger;
import me.timos.br.logger.Logger;

/**
 * The single instance created by init acts as the process-wide uncaught exception handler and
 * keeps the handler that was previously installed.
 */
@SuppressWarnings("javadoc")
public class BR implements Thread.UncaughtExceptionHandler {

    /**
     * Builds the report on its own thread. A null exception marks a report started by the user
     * rather than by a crash.
     */
    static class GatheringBugReport extends Thread {

        private Throwable mException;

        @SuppressWarnings("hiding")
        private GatheringBugReport(Throwable ex) {
            this.mException = ex;
        }

        /**
         * Appends whatever the active log writer currently holds, under a header.
         */
        private void getAppFile(StringBuilder sb) {
            sb.append("===== APP LOG ===========================\n");
            sb.append(LOG_WRITER.getLog());
            sb.append("\n");
        }

        private void getAppFileList(StringBuilder sb) {
            getFileList(sb, "===== APP FILES DIRECTORY STRUCTURE =====",
                    mApp.getApplicationInfo().dataDir);
        }

        private void getBuildProp(StringBuilder sb) {
            sb.append("===== BUILD.PROP ========================\n");
            sb.append(Utils.readFile("/system/build.prop"));
            sb.append("\n");
        }

        /**
         * In FILE storage this section is left out; in the other storage types it appends the
         * logs/logfile dump that burstLogDump writes.
         */
        private void getBurstLog(StringBuilder sb) {
            if (getLogStorageType() == LogStorageType.FILE) { return; }

            sb.append("===== BURST LOG =========================\n");
            sb.append(Utils.readFile(new File(mLogDir, "logfile").getPath()));
            sb.append("\n");
        }

        private void getFileList(StringBuilder sb, String title,
                String... paths) {
            sb.append(title).append("\n");

            // The command is "ls", "-lR", then each path; with two paths, for example, the array
            // has length 4.
            String[] command = new String[paths.length + 2];
            command[0] = "ls";
            command[1] = "-lR";

            System.arraycopy(paths, 0, command, 2, paths.length);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
            try {
                // exec runs the program directly without a shell, so each path reaches ls as a
                // separate argument.
                final Process process = Runtime.getRuntime().exec(command);
                InputStream in = process.getInputStream();

                // drain stderr so the process cannot block on a full pipe
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream stderr = process.getErrorStream();
                            byte[] dummy = new byte[BUFFER_SIZE];
                            while (stderr.read(dummy) >= 0) {
                                // nothing to do
                            }
                        } catch (IOException ex) {
                            // nothing to do
                        }
                    }
                }).start();

                byte[] buffer = new byte[BUFFER_SIZE];
                int count;

                // Copies stdout until end of stream, then closes it and destroys the process.
                while ((count = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                in.close();
                process.destroy();

                // Bytes are decoded with the platform default charset. On IOException the section
                // holds only its title and a newline.
                sb.append(baos.toString());
            } catch (IOException ex) {
                Logcat.e("Unable to run ls command", ex);
            }

            sb.append("\n");
        }

        private void getSharedPreference(StringBuilder sb) {
            sb.append("===== SHARED PREFERENCE =================\n");

            // shared_prefs is looked up beside the files directory. list() returns null when it is
            // missing, leaving only the header; subdirectories are skipped.
            File sharedPrefDir = new File(mApp.getFilesDir().getParent(),
                    "shared_prefs");
            String[] files = sharedPrefDir.list();
            if (files != null) {
                for (String file : files) {
                    File f = new File(sharedPrefDir, file);
                    if (f.isFile()) {
                        sb.append("--- " + file + " ---\n");
                        sb.append(Utils.readFile(f.getAbsolutePath()));
                    }
                }
            }

            sb.append("\n");
        }

        private void getStackTrace(StringBuilder sb) {
            sb.append("===== STACK TRACE =======================\n");
            if (mException == null) {
                sb.append("Report initialized by user, no stack trace\n");
            } else {
                sb.append(Utils.getStackTrace(mException)).append("\n");
            }
        }

        private void getSystemBinaryList(StringBuilder sb) {
            getFileList(sb,
                    "== SYSTEM BINARY DIRECTORIES STRUCTURE ==",
                    "/system/bin", "/system/xbin");
        }

        @Override
        public void run() {
            // The report is named with the Android ID and placed in the external cache directory.
            File reportFile = new File(mApp.getExternalCacheDir(),
                    "trickstermod_log_" + BR.getAndroidId() + ".txt");
            // The initial capacity is only a size hint; the builder grows past it as needed.
            StringBuilder sb = new StringBuilder(102400);

            getBuildProp(sb);
            getSystemBinaryList(sb);
            getAppFileList(sb);
            getSharedPreference(sb);
            getStackTrace(sb);
            getBurstLog(sb);
            getAppFile(sb);

            String report = sb.toString();

            // MANUAL passes three name/value pairs (app label, app version, and the report keyed
            // by the file name) to the callback on this background thread, and no file is written.
            // NONE falls through to default and does nothing.
            switch (getMode()) {
                case MANUAL:
                    ArrayList<AbstractMap.SimpleEntry<String, String>> results = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
                    results.add(new AbstractMap.SimpleEntry<String, String>("appName", mApp
                            .getApplicationInfo().loadLabel(mApp.getPackageManager())
                            .toString()));
                    results.add(new AbstractMap.SimpleEntry<String, String>("appVersion",
                            BR.getAppVersion()));
                    results.add(new AbstractMap.SimpleEntry<String, String>(reportFile
                            .getName(), report));
                    mCallback.onFinished(results);
                    break;
                case EMAIL:
                    Intent i = new Intent(mApp, ActivityBugReport.class);
                    // NEW_TASK is required because the activity is started from the Application
                    // context rather than from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // For crashes the dialog clears the task and stays out of history and recents,
                    // since the process is killed right after it is launched.
                    if (mException != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    try {
                        // If writing fails, the REPORT_FILE extra is never added, so
                        // ActivityBugReport shows its error toast and closes.
                        PrintWriter pw = new PrintWriter(reportFile);
                        Logcat.d(this, "Create bug report file " + reportFile);
                        pw.print(report);
                        pw.close();
                        i.putExtra(REPORT_FILE, reportFile.getAbsolutePath());
                    } catch (Exception ex) {
                    }

                    mApp.startActivity(i);

                    // Only crash reports end the process; a report started by the user leaves the
                    // app running.
                    if (mException != null) {
                        finishApplication();
                    }

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Chunk size for reading process output and the initial size of the output buffer.
     */
    static final int BUFFER_SIZE = 4096;
    /**
     * Intent extra keys shared with ActivityBugReport.
     */
    static final String REPORT_FILE = "report_file";
    static final String QUIT_ON_START = "quit_on_start";

    /**
     * Set once by the constructor; a non-null value tells init that setup has already happened.
     */
    static Application mApp;
    static Logger LOG_WRITER;
    static LogcatLogger LOGCAT_WRITER;

    private static OnFinishCollectingLog mCallback;

    private static LogStorageType mLogStorageType;
    private static ReportMode mMode;

    private static Uri mFaq;

    private static File mLogDir;

    private static String mEmailAddress;
    private static String mEmailSubject;

    private static String mTag;

    private static String mAndroidId;
    private static String mVersion;

    private static int mLogBufferSize;
    private static int mLogFileSize;

    private static int mResTitle;
    private static int mResHint;
    private static int mResLogCreateError;
    private static int mResOk;
    private static int mResSend;
    private static int mResFaq;
    private static int mResCancel;
    private static int mResSelectEmailClient;

    /**
     * Read only when configLogStorage builds LOGCAT_WRITER, so changing it takes effect at the
     * next init.
     */
    private static boolean mToLogcat = true;

    /**
     * The handler that was installed before this one; used only when reporting itself throws.
     */
    private Thread.UncaughtExceptionHandler mDefExHanler;

    /**
     * Throws in FILE storage; under any other storage type it deletes the burst dump file.
     */
    public static void burstLogClear() {
        if (mLogStorageType == LogStorageType.FILE) {
            throw new IllegalStateException(
                    "You can only use this method in BUFFER mode");
        }

        File logFile = new File(mLogDir, "logfile");
        logFile.delete();
    }

    /**
     * Appends the current buffer contents to logs/logfile, skipping entries the file already
     * holds.
     */
    public static void burstLogDump() {
        if (mLogStorageType == LogStorageType.FILE) {
            throw new IllegalStateException(
                    "You can only use this method in BUFFER mode");
        }

        String log = LOG_WRITER.getLog();

        // If something other than a directory sits at the path, it is deleted and the directories
        // are created.
        if (!mLogDir.isDirectory()) {
            mLogDir.delete();
            mLogDir.mkdirs();
        }

        File logFile = new File(mLogDir, "logfile");

        // append only the part of the buffer that follows the last dumped entry
        String oldLog = Utils.readFile(logFile.getPath());
        // The text from the last "[ 20" onward is taken as the last dumped entry. Example: the
        // file ends with entry E2 and the buffer holds E2 E3 E4, so the log is cut to E3 E4. If E2
        // is no longer in the buffer, the whole buffer is appended.
        int oldIndex = oldLog.lastIndexOf("[ 20");

        if (oldIndex != -1) {
            String lastLog = oldLog.substring(oldIndex);
            int index = log.indexOf(lastLog);
            if (index != -1) {
                log = log.substring(index + lastLog.length());
            }
        }

        try {
            // Opens in append mode; flush and sync push the bytes to storage before returning, and
            // any error is dropped.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            try {
                fos.write(log.getBytes());
                fos.flush();
                fos.getFD().sync();
            } catch (Exception ex) {
                // nothing to do
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            // nothing to do
        }
    }

    /**
     * Each missing setting throws IllegalStateException. Sizes and resource ids treat 0 as unset,
     * the FAQ text is required only when a FAQ Uri is set, MANUAL needs a callback, and NONE needs
     * only the common checks.
     */
    private static void checkConfig() {
        if (mMode == null) { throw new IllegalStateException(
                "Bug reporter mode must be set before initialization"); }

        if (mLogStorageType == null) { throw new IllegalStateException(
                "Log Storage Mode must be set before initialization"); }

        if (mTag == null) { throw new IllegalStateException(
                "Log tag must be set before initialization"); }

        switch (mLogStorageType) {
            case BUFFER:
                if (mLogBufferSize == 0) { throw new IllegalStateException(
                        "Log buffer size must be set before initialization"); }
                break;
            case FILE:
                if (mLogFileSize == 0) { throw new IllegalStateException(
                        "Log file size must be set before initialization"); }
                break;
            default:
                break;
        }

        switch (mMode) {
            case EMAIL:
                if (mEmailAddress == null) { throw new IllegalStateException(
                        "Email address must be set for email mode before initialization"); }

                if (mEmailSubject == null) { throw new IllegalStateException(
                        "Email subject must be set for email mode before initialization"); }

                if (mResTitle == 0) { throw new IllegalStateException(
                        "Resource id for dialog title must be set for email mode before initialization"); }

                if (mResHint == 0) { throw new IllegalStateException(
                        "Resource id for dialog hint must be set for email mode before initialization"); }

                if (mResLogCreateError == 0) { throw new IllegalStateException(
                        "Resource id for log creation error must be set for email mode before initialization"); }

                if (mResOk == 0) { throw new IllegalStateException(
                        "Resource id for OK text must be set for email mode before initialization"); }

                if (mResSend == 0) { throw new IllegalStateException(
                        "Resource id for Send text must be set for email mode before initialization"); }

                if (mFaq != null && mResFaq == 0) { throw new IllegalStateException(
                        "Resource id for FAQ text must be set for email mode if you set a FAQ Uri before initialization"); }

                if (mResCancel == 0) { throw new IllegalStateException(
                        "Resource id for Cancel text must be set for email mode before initialization"); }

                if (mResSelectEmailClient == 0) { throw new IllegalStateException(
                        "Resource id for Select email client text must be set for email mode before initialization"); }
                break;
            case MANUAL:
                if (mCallback == null) { throw new IllegalStateException(
                        "You must register the callback before initialization"); }
                break;
            default:
                break;
        }
    }

    /**
     * Disposes the previous writer so that re-init replaces it, then builds a buffer or file
     * logger by storage type. The logcat writer is always rebuilt with the current tag and flag.
     */
    private static void configLogStorage() {
        if (LOG_WRITER != null) {
            LOG_WRITER.dispose();
        }

        switch (mLogStorageType) {
            case BUFFER:
                LOG_WRITER = new BufferLogger(mLogBufferSize);
                break;
            case FILE:
                LOG_WRITER = new FileLogger(mLogDir, mLogFileSize);
                break;
            default:
                break;
        }

        LOGCAT_WRITER = new LogcatLogger(mTag, mToLogcat);
    }

    /**
     * Kills the current process; System.exit(10) follows as a second way to terminate.
     */
    static void finishApplication() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Trigger your own custom bug report
     *
     * @param ex Custom exception
     */
    public static void fireBugReport(Throwable ex) {
        // Does nothing in NONE mode; otherwise each call starts a new gathering thread.
        if (mMode != ReportMode.NONE) {
            new GatheringBugReport(ex).start();
        }
    }

    /**
     * Cached after the first lookup; requires init to have set mApp.
     */
    static String getAndroidId() {
        if (mAndroidId == null) {
            mAndroidId = Settings.Secure.getString(mApp.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return mAndroidId;
    }

    /**
     * Cached after the first lookup. On NameNotFoundException it stays null, so the lookup is
     * retried on the next call.
     */
    static String getAppVersion() {
        if (mVersion == null) {
            try {
                mVersion = mApp.getPackageManager().getPackageInfo(
                        mApp.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                Logcat.e("Cannot get version", ex);
            }
        }
        return mVersion;
    }

    static String getEmailAddress() {
        return mEmailAddress;
    }

    static String getEmailSubject() {
        return mEmailSubject;
    }

    static Uri getFaq() {
        return mFaq;
    }

    static LogStorageType getLogStorageType() {
        return mLogStorageType;
    }

    static ReportMode getMode() {
        return mMode;
    }

    static int getResCancel() {
        return mResCancel;
    }

    static int getResFaq() {
        return mResFaq;
    }

    static int getResHint() {
        return mResHint;
    }

    static int getResLogCreateError() {
        return mResLogCreateError;
    }

    static int getResOk() {
        return mResOk;
    }

    static int getResSelectEmailClient() {
        return mResSelectEmailClient;
    }

    static int getResSend() {
        return mResSend;
    }

    static int getResTitle() {
        return mResTitle;
    }

    /**
     * The first call with a non-null Application constructs BR. Later calls keep the application
     * and handler and only re-validate and rebuild the writers.
     */
    public static void init(Application app) {
        if (mApp == null) {
            if (app == null) throw new NullPointerException(
                    "You need to initialize BR with your Android Application object");

            if (!(app instanceof Application)) throw new IllegalArgumentException(
                    "Wrong argument type, BR requires an Application object to init");

            new BR(app);
        } else {
            checkConfig();
            configLogStorage();
        }
    }

    /**
     * Starts the activity with QUIT_ON_START so it finishes at once, with CLEAR_TASK clearing the
     * app's task, then kills the process.
     */
    public static void killApp() {
        final Intent i = new Intent(mApp, ActivityBugReport.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra(QUIT_ON_START, true);

        mApp.startActivity(i);
        finishApplication();
    }

    /**
     * Enable/disable logging to Android Logcat. This doesn't affect the logger.
     * Logger will always write to log storage. This setting only affect whether
     * or not we want to write the log to Android Logcat for the current
     * application. Default value is <code>true</code>.
     *
     * @see #setLogTag(String)
     */
    public static void logToLogcat(boolean value) {
        mToLogcat = value;
    }

    /**
     * Register the callback implementation.
     * <p>
     * **Note: The onFinished() method in your callback implementation will be
     * executed on a separate background thread**
     *
     * @see OnFinishCollectingLog
     */
    public static void register(OnFinishCollectingLog callback) {
        mCallback = callback;
    }

    public static void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public static void setEmailSubject(String emailSubject) {
        mEmailSubject = emailSubject;
    }

    public static void setFaq(Uri faq) {
        mFaq = faq;
    }

    /**
     * @see #setLogStorage(LogStorageType)
     */
    public static void setLogBufferSize(int size) {
        mLogBufferSize = size;
    }

    /**
     * @see #setLogStorage(LogStorageType)
     */
    public static void setLogFileSize(int maxSize) {
        mLogFileSize = maxSize;
    }

    public static void setLogStorage(LogStorageType type) {
        mLogStorageType = type;
    }

    /**
     * Set the default log tag for the current application. You probably want to
     * set this to only show the custom log from your current application.
     */
    public static void setLogTag(String tag) {
        mTag = tag;
    }

    /**
     * @see ReportMode
     */
    public static void setMode(ReportMode mode) {
        mMode = mode;
    }

    public static void setResCancel(int cancel) {
        mResCancel = cancel;
    }

    public static void setResFaq(int faq) {
        mResFaq = faq;
    }

    public static void setResHint(int hint) {
        mResHint = hint;
    }

    /**
     * Sets the resource id of the toast ActivityBugReport shows when no report file path is
     * available.
     */
    public static void setResLogGenError(int logCreateError) {
        mResLogCreateError = logCreateError;
    }

    public static void setResOk(int ok) {
        mResOk = ok;
    }

    public static void setResSelectEmailClient(int selectEmailClient) {
        mResSelectEmailClient = selectEmailClient;
    }

    public static void setResSend(int send) {
        mResSend = send;
    }

    public static void setResTitle(int title) {
        mResTitle = title;
    }

    /**
     * checkConfig runs first so a bad configuration throws before anything is installed. mLogDir
     * must be set before configLogStorage because FileLogger is created with it.
     */
    private BR(Application app) {
        checkConfig();

        mApp = app;

        mLogDir = new File(mApp.getApplicationInfo().dataDir, "logs");

        // The previous handler is saved before being replaced, so it can be used as the fallback.
        mDefExHanler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        configLogStorage();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logcat.e("App crash with uncaught exception", ex);

            // NONE kills the process without a report and without calling the previous handler;
            // the other modes hand the crash to a gathering thread.
            if (mMode == ReportMode.NONE) {
                finishApplication();
            } else {
                new GatheringBugReport(ex).start();
            }
        } catch (Throwable fatality) {
            // If logging or starting the thread throws, the previous handler receives the original
            // exception.
            mDefExHanler.uncaughtException(thread, ex);
        }
    }

}
