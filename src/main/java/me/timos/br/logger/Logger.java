package me.timos.br.logger;

import me.timos.br.enumerator.LogLevel;

/**
 * Interface responsible for writing logs and the way they are stored
 */
public interface Logger {
  /**
   * Releases the resources held by this instance of Logger
   */
  void dispose();

  /**
   * @return String value that contains the collected logs, or null if this logger does not keep them
   */
  String getLog();

  /**
   * Writes a log message
   * @param level log level of the message {@link LogLevel}
   * @param text message to be written
   */
  void writeLog(LogLevel level, String text);
}
