package me.timos.br;

import me.timos.br.enumerator.LogLevel;

/**
 * Static logging helpers that write every message to both {@link BR#LOG_WRITER} and {@link BR#LOGCAT_WRITER}
 */
public class Logcat {
  /**
   * Logs a debug message to {@link BR#LOG_WRITER} and {@link BR#LOGCAT_WRITER}
   * @param caller for more information in log, usually pass `this` as argument
   * @param msg   body of message to be logged
   */
  public static final void d(Object caller, String msg) {
    // Prefixes the caller's simple class name, e.g. "MainActivity: started"; a null caller throws
    // NullPointerException.
    msg = caller.getClass().getSimpleName() + ": " + msg;
    // Both writers receive identical text; LOG_WRITER is written first, then LOGCAT_WRITER.
    BR.LOG_WRITER.writeLog(LogLevel.DEBUG, msg);
    BR.LOGCAT_WRITER.writeLog(LogLevel.DEBUG, msg);
  }

  /**
   * Logs a debug message to {@link BR#LOG_WRITER} and {@link BR#LOGCAT_WRITER}
   * @param msg   body of message to be logged
   */
  public static final void d(String msg) {
    // No prefix here; msg reaches both writers unchanged.
    BR.LOG_WRITER.writeLog(LogLevel.DEBUG, msg);
    BR.LOGCAT_WRITER.writeLog(LogLevel.DEBUG, msg);
  }

  /**
   * Logs an error message to {@link BR#LOG_WRITER} and {@link BR#LOGCAT_WRITER}
   * @param caller for more information in log, usually pass `this` as argument
   * @param msg   body of message to be logged
   */
  public static final void e(Object caller, String msg) {
     msg = caller.getClass().getSimpleName() + ": " + msg;
     BR.LOG_WRITER.writeLog(LogLevel.ERROR, msg);
     BR.LOGCAT_WRITER.writeLog(LogLevel.ERROR, msg);
  }

  /**
   * Like e(caller, msg), with a line break and the stack trace of t appended below the message.
   */
  public static final void e(Object caller, String msg, Throwable t) {
    msg = caller.getClass().getSimpleName() + ": " + msg + "\n" + Utils.getStackTrace(t);
    BR.LOG_WRITER.writeLog(LogLevel.ERROR, msg);
    BR.LOGCAT_WRITER.writeLog(LogLevel.ERROR, msg);
  }

  /**
   * Logs an error message to {@link BR#LOG_WRITER} and {@link BR#LOGCAT_WRITER}
   * @param msg   body of message to be logged
   */
  public static final void e(String msg) {
    BR.LOG_WRITER.writeLog(LogLevel.ERROR, msg);
    BR.LOGCAT_WRITER.writeLog(LogLevel.ERROR, msg);
  }

  /**
   * Error message plus a line break and the stack trace of t, without a caller prefix.
   */
  public static final void e(String msg, Throwable t) {
    msg = msg + "\n" + Utils.getStackTrace(t);
    BR.LOG_WRITER.writeLog(LogLevel.ERROR, msg);
    BR.LOGCAT_WRITER.writeLog(LogLevel.ERROR, msg);
  }

}
