package me.timos.br.enumerator;

/**
 * Log levels, matching the android log levels
 */
public enum LogLevel {
  /**
   * Ordered from least to most severe; LogcatLogger maps each constant to the matching Log call.
   */
  VERBOSE,
  DEBUG,
  INFO,
  WARN,
  ERROR
}
