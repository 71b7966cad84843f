/*
 * Robolectric checks of BR's static configuration and init, of logging through Logcat into the
 * buffer or file store and logcat, of burst-log dumps, and of report gathering in MANUAL and EMAIL
 * modes. BR keeps its settings in static state, so every case runs reset, then configure, then
 * init, and ActivityBugReportTest uses the same helpers. configure registers a callback that
 * copies the gathered items into results and releases the latch done. Gathering runs on another
 * thread, so awaitReport blocks on that latch before reading the report, and section then cuts one
 * titled block out of it.
 */
package me.timos.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import me.timos.br.enumerator.LogStorageType;
import me.timos.br.enumerator.ReportMode;
import me.timos.br.logger.FileLogger;

@RunWith(RobolectricTestRunner.class)
public class BRTest {

    static final String TAG = "BRTest";
    static final String ANDROID_ID = "abc123";
    static final String VERSION = "1.4";
    /**
     * Section titles in the order a report must list them; each starts with ==, which section
     * relies on to find where a block ends.
     */
    static final String[] SECTIONS = { "===== BUILD.PROP", "== SYSTEM BINARY DIRECTORIES STRUCTURE",
            "===== APP FILES DIRECTORY STRUCTURE", "===== SHARED PREFERENCE", "===== STACK TRACE",
            "===== BURST LOG", "===== APP LOG" };

    static Map<String, String> results;
    /**
     * Static because the callback writes them from the gathering thread; configure replaces the
     * latch each time.
     */
    static CountDownLatch done;

    Application app;
    File logFile;

    /** Binds the next init to this test's Application and clears what configure leaves set. */
    static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        BR.mApp = null;
        BR.logToLogcat(true);
        BR.setFaq(null);
        BR.setResFaq(0);
        // The Android id and version name set here reappear in the report file name and the email
        // subject.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .versionName = VERSION;
        return app;
    }

    /** A complete configuration for the mode and storage, as an app sets it before init. */
    static void configure(ReportMode mode, LogStorageType storage) {
        BR.setMode(mode);
        BR.setLogStorage(storage);
        BR.setLogTag(TAG);
        // 4096 chars each, large enough that the few entries a case writes are never trimmed.
        BR.setLogBufferSize(4096);
        BR.setLogFileSize(4096);
        BR.setEmailAddress("dev@example.com");
        BR.setEmailSubject("Crash");
        // Any non-zero resource id passes init; initThrowsForEachMissingSetting shows that 0
        // counts as missing.
        BR.setResTitle(android.R.string.dialog_alert_title);
        BR.setResHint(android.R.string.untitled);
        BR.setResLogGenError(android.R.string.unknownName);
        BR.setResOk(android.R.string.ok);
        BR.setResSend(android.R.string.yes);
        BR.setResCancel(android.R.string.cancel);
        BR.setResSelectEmailClient(android.R.string.copy);
        // A latch of one is released by the first callback only, so each configure waits for one
        // report.
        done = new CountDownLatch(1);
        BR.register(new OnFinishCollectingLog() {
            @Override
            public void onFinished(ArrayList<AbstractMap.SimpleEntry<String, String>> items) {
                // LinkedHashMap keeps the items in the order given; a repeated key keeps its last
                // value.
                results = new LinkedHashMap<String, String>();
                for (AbstractMap.SimpleEntry<String, String> e : items) {
                    results.put(e.getKey(), e.getValue());
                }
                done.countDown();
            }
        });
    }

    /** Waits for the MANUAL callback and returns the report. */
    static String awaitReport() throws InterruptedException {
        // Waits up to 20 seconds for the gathering thread; failing here means the callback never
        // ran.
        assertTrue("callback not called", done.await(20, TimeUnit.SECONDS));
        // The report is the item keyed by its file name, here trickstermod_log_abc123.txt, and
        // null if no such item came.
        return results.get("trickstermod_log_" + ANDROID_ID + ".txt");
    }

    /** The body of a report section, up to the next section's title. */
    static String section(String report, String title) {
        int start = report.indexOf(title);
        assertTrue("no section " + title, start >= 0);
        // Skips the title's own line, so the body starts after the first line break following it.
        start = report.indexOf('\n', start) + 1;
        // For a report of ===== A, a line break, x, a line break and ===== B, the body of A is
        // just x; a last section with no later title runs to the report's end.
        int end = report.indexOf("\n==", start);
        return report.substring(start, end < 0 ? report.length() : end);
    }

    @Before
    public void setUp() {
        app = reset();
        // logs/logfile under the data dir is where FileLogger writes and where burst dumps go;
        // deleting it keeps one case's file from reaching the next.
        logFile = new File(app.getApplicationInfo().dataDir, "logs/logfile");
        logFile.delete();
    }

    @Test
    public void initInstallsHandlerAndReinitAppliesNewSettings() {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        BR.init(app);
        // init installs the BR instance as the default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof BR);

        // A second init rereads the settings, here swapping the buffer store for a FileLogger.
        BR.setLogStorage(LogStorageType.FILE);
        BR.init(app);
        assertTrue(BR.LOG_WRITER instanceof FileLogger);
    }

    @Test
    public void initThrowsForEachMissingSetting() {
        // Each row holds the mode to configure and an action that breaks exactly one setting,
        // which init must reject with IllegalStateException.
        Object[][] cases = {
                { ReportMode.MANUAL, (Runnable) () -> BR.setMode(null) },
                { ReportMode.MANUAL, (Runnable) () -> BR.setLogStorage(null) },
                { ReportMode.MANUAL, (Runnable) () -> BR.setLogTag(null) },
                { ReportMode.MANUAL, (Runnable) () -> BR.setLogBufferSize(0) },
                { ReportMode.MANUAL, (Runnable) () -> {
                    // The zero file size is paired with FILE storage, the store that uses it.
                    BR.setLogStorage(LogStorageType.FILE);
                    BR.setLogFileSize(0);
                } },
                { ReportMode.MANUAL, (Runnable) () -> BR.register(null) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setEmailAddress(null) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setEmailSubject(null) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResTitle(0) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResHint(0) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResLogGenError(0) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResOk(0) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResSend(0) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setFaq(Uri.parse("https://example.com/faq")) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResCancel(0) },
                { ReportMode.EMAIL, (Runnable) () -> BR.setResSelectEmailClient(0) },
        };
        for (int i = 0; i < cases.length; i++) {
            // reset plus configure restore a full configuration, so only the row's own change is
            // missing.
            reset();
            configure((ReportMode) cases[i][0], LogStorageType.BUFFER);
            ((Runnable) cases[i][1]).run();
            try {
                BR.init(app);
                // Reached only if init accepted the broken setting; i names the row.
                fail("init passed in case " + i);
            } catch (IllegalStateException expected) {
                // the missing setting is named
            }
        }
    }

    @Test
    public void logLinesGoToStoreAndLogcat() {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        BR.init(app);
        // Passing this prefixes the message with the caller's simple class name, giving BRTest:
        // started.
        Logcat.d(this, "started");
        Logcat.e("failed", new RuntimeException("boom"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("BRTest: started", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.contains("java.lang.RuntimeException: boom"));
        String log = BR.LOG_WRITER.getLog();
        assertTrue(log.contains("BRTest: started\n"));
        // The store keeps the same text as logcat, stack trace included.
        assertTrue(log.contains(logs.get(1).msg));

        BR.logToLogcat(false);
        // Re-init applies the logcat switch; from then on entries go to the store only, so logcat
        // still holds two.
        BR.init(app);
        Logcat.d("quiet");
        assertTrue(BR.LOG_WRITER.getLog().contains("quiet"));
        assertEquals(2, ShadowLog.getLogsForTag(TAG).size());
    }

    @Test
    public void bufferKeepsNewestEntriesWithinSize() {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        // Each entry is 44 chars (2 for the opening bracket, 23 for the time, 3, then 7 for DEBUG:
        // and 8 for entry 19, plus the line break), so 300 chars hold at most six and 20 entries
        // force older ones out.
        BR.setLogBufferSize(300);
        BR.init(app);
        for (int i = 0; i < 20; i++) {
            Logcat.d("entry " + i);
        }
        String log = BR.LOG_WRITER.getLog();
        assertTrue(log.length() <= 300);
        // The log still begins at the start of an entry, so trimming cut at a line break.
        assertTrue(log.startsWith("[ 20"));
        assertTrue(log.endsWith("entry 19\n"));
        assertFalse(log.contains("entry 0\n"));
    }

    @Test
    public void fileLogFeedsReport() throws Exception {
        configure(ReportMode.MANUAL, LogStorageType.FILE);
        BR.init(app);
        Logcat.d(this, "to file");
        assertTrue(Utils.readFile(logFile.getPath()).contains("BRTest: to file\n"));

        // A null throwable marks a report started by the user rather than by a crash.
        BR.fireBugReport(null);
        String report = awaitReport();
        assertTrue(section(report, "===== APP LOG").contains("BRTest: to file\n"));
        // With FILE storage there is no burst log, so its section is left out.
        assertFalse(report.contains("===== BURST LOG"));
    }

    @Test
    public void burstLogDumpShowsInReportAndClearDeletes() throws Exception {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        BR.init(app);
        Logcat.d("first");
        BR.burstLogDump();
        // A dump writes the whole current buffer to the log file.
        assertEquals(BR.LOG_WRITER.getLog(), Utils.readFile(logFile.getPath()));

        BR.fireBugReport(null);
        assertTrue(section(awaitReport(), "===== BURST LOG").contains("first\n"));

        BR.burstLogClear();
        assertFalse(logFile.exists());
    }

    @Test
    public void burstLogDumpAppendsOnlyNewEntries() {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        BR.init(app);
        Logcat.d("one");
        BR.burstLogDump();
        Logcat.d("two");
        // The second dump appends only what came after the first, so the file still equals the
        // buffer and one appears once.
        BR.burstLogDump();
        String dumped = Utils.readFile(logFile.getPath());
        assertEquals(BR.LOG_WRITER.getLog(), dumped);
        assertEquals(dumped.indexOf("one\n"), dumped.lastIndexOf("one\n"));
    }

    @Test
    public void burstLogNeedsBufferStorage() {
        // Burst dump and clear work only with BUFFER storage and throw otherwise.
        configure(ReportMode.MANUAL, LogStorageType.FILE);
        BR.init(app);
        try {
            BR.burstLogDump();
            fail("dump in FILE storage");
        } catch (IllegalStateException expected) {
            // BUFFER only
        }
        try {
            BR.burstLogClear();
            fail("clear in FILE storage");
        } catch (IllegalStateException expected) {
            // BUFFER only
        }
    }

    @Test
    public void crashReachesCallbackWithStackTrace() throws Exception {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        BR.init(app);
        // Calling the handler directly keeps the test thread alive; in MANUAL mode the report goes
        // to the callback.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("crash"));
        // The stack trace section begins with the exception's class and message line.
        assertTrue(section(awaitReport(), "===== STACK TRACE")
                .startsWith("java.lang.IllegalStateException: crash\n"));
    }

    @Test
    public void manualReportOnDemand() throws Exception {
        configure(ReportMode.MANUAL, LogStorageType.BUFFER);
        BR.init(app);
        Logcat.d(this, "a");
        Logcat.d(this, "b");
        BR.fireBugReport(null);
        String report = awaitReport();

        // Besides the report file, the items carry the app's label and version name.
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                results.get("appName"));
        assertEquals(VERSION, results.get("appVersion"));
        assertNotNull(report);
        // Each title must appear after the previous one.
        int last = -1;
        for (String title : SECTIONS) {
            int at = report.indexOf(title);
            assertTrue(title + " out of order", at > last);
            last = at;
        }
        assertEquals("Report initialized by user, no stack trace",
                section(report, "===== STACK TRACE"));
        // Matches one entry up to the message: the bracketed time with milliseconds, the level,
        // then the caller prefix.
        String entry = "\\[ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\] DEBUG: BRTest: ";
        // Only a and b, in order; the optional line break allows a blank line before the next
        // title.
        assertTrue(section(report, "===== APP LOG").matches(entry + "a\n" + entry + "b\n\n?"));
    }

    @Test
    public void emailReportOnDemandStartsReportScreen() throws Exception {
        configure(ReportMode.EMAIL, LogStorageType.BUFFER);
        BR.init(app);
        Logcat.d("before report");
        BR.fireBugReport(null);

        Intent started = null;
        // Polls every 100 ms for up to 20 seconds, because the gathering thread starts the screen
        // asynchronously.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("ActivityBugReport not started", started);
        assertEquals(ActivityBugReport.class.getName(), started.getComponent().getClassName());
        File report = new File(started.getStringExtra(BR.REPORT_FILE));
        // In EMAIL mode the report is written to the external cache dir under the same name used
        // as the MANUAL item key.
        assertEquals(new File(app.getExternalCacheDir(), "trickstermod_log_" + ANDROID_ID + ".txt"),
                report);
        assertTrue(section(Utils.readFile(report.getPath()), "===== APP LOG")
                .contains("before report\n"));
    }
}
