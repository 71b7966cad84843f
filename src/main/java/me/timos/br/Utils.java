/*
 * Formats timestamped log entries, turns a throwable's stack trace into a string and reads a whole
 * file as text, for the logging and report code.
 */
package me.timos.br;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.timos.br.enumerator.LogLevel;

/**
 * Helpers shared by BR, Logcat and the loggers.
 */
public class Utils {

    /**
     * One log entry: "[ " and the date and time, four-digit year first and with milliseconds,
     * then the level and the message, and a line break at the end.
     */
    public static String logEntry(LogLevel level, String msg) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, and Locale.US keeps the digits ASCII so every entry has the same
        // fixed-width prefix.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(new Date());
        return "[ " + time + " ] " + level + ": " + msg + "\n";
    }

    /**
     * The stack trace as printStackTrace prints it, causes included.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flush so everything printed reaches the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    /**
     * The whole text of the file, or an empty string where it is missing or can't be read.
     */
    public static String readFile(String path) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BR.BUFFER_SIZE);
        try {
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[BR.BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            // Any read or close failure, including a missing file, discards whatever was read so
            // far.
            return "";
        }
        // Decodes with the platform default charset.
        return baos.toString();
    }
}
