/*
 * Plain JUnit checks of BufferLogger and FileLogger built directly, with capacities sized from the
 * length of one entry so the point where trimming starts is known in advance.
 */
package me.timos.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import me.timos.br.enumerator.LogLevel;
import me.timos.br.logger.BufferLogger;
import me.timos.br.logger.FileLogger;

public class LoggerTest {

    @Test
    public void bufferDropsOlderPartAtLineBreak() {
        String entry = Utils.logEntry(LogLevel.DEBUG, "first");
        // All three messages are five chars, so every entry has the same length L; the capacity is
        // 5L/2, room for two entries but not three.
        BufferLogger logger = new BufferLogger(entry.length() * 5 / 2);
        logger.writeLog(LogLevel.DEBUG, "first");
        logger.writeLog(LogLevel.DEBUG, "secnd");
        logger.writeLog(LogLevel.DEBUG, "third");
        String log = logger.getLog();
        assertTrue(log, log.startsWith("[ 20"));
        assertTrue(log, log.contains("DEBUG: secnd\n[ 20"));
        assertTrue(log, log.endsWith("DEBUG: third\n"));
        // After the third write 3L passes 2.5L, so the first entry is dropped at its line break
        // and two remain.
        assertEquals(2, log.split("\n").length);
    }

    @Test
    public void bufferKeepsWholeEntriesWhenThreadsLogAtOnce() throws Exception {
        // Each entry is a little over 5000 chars, so 12000 holds about two, and eight threads
        // writing at once keep the buffer trimming.
        final BufferLogger logger = new BufferLogger(12000);
        final String text = "entry".repeat(1000);
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 20000; i++) logger.writeLog(LogLevel.DEBUG, text);
                } catch (Throwable ex) {
                    failure[0] = ex;
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        assertEquals(null, failure[0]);
        for (String line : logger.getLog().split("\n")) {
            // Every line must be one whole entry, with no cut-off or interleaved pieces.
            assertTrue(line, line.matches("\\[ 20[-0-9: .]+ \\] DEBUG: (entry)+"));
        }
    }

    @Test
    public void fileStartsAnewWhenEntryWouldPassSize() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        String entry = Utils.logEntry(LogLevel.DEBUG, "first");
        // With the same 2.5-entry limit the third write would bring the file to 3L, so it starts
        // the file over holding only that entry.
        FileLogger logger = new FileLogger(dir, entry.length() * 5 / 2);
        logger.writeLog(LogLevel.DEBUG, "first");
        logger.writeLog(LogLevel.DEBUG, "secnd");
        logger.writeLog(LogLevel.ERROR, "third");
        String log = logger.getLog();
        assertTrue(log, log.startsWith("[ 20"));
        assertTrue(log, log.endsWith("ERROR: third\n"));
        assertEquals(1, log.split("\n").length);
        // getLog returns exactly the contents of logfile in the given directory.
        assertEquals(log, Utils.readFile(new File(dir, "logfile").getPath()));
    }
}
