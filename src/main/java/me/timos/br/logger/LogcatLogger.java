/*
 * Forwards each entry to the Android log under a fixed tag at the matching level, or drops it when
 * disabled; it keeps no logs.
 */
package me.timos.br.logger;

import android.util.Log;

import me.timos.br.enumerator.LogLevel;

public class LogcatLogger implements Logger {

  private String mTag;
  private boolean mEnabled;

  public LogcatLogger(String tag, boolean enabledLog) {
    mTag = tag;
    mEnabled = enabledLog;
  }

  @Override @Deprecated
  public void dispose() { }

  /**
   * Returns null because nothing is retained here.
   */
  @Override @Deprecated
  public String getLog() {
    return null;
  }

  @Override
  public void writeLog(LogLevel logLevel, String msg) {
    if (!mEnabled) return;
    // The message goes out unformatted, unlike the buffer and file loggers.
    switch (logLevel) {
      case VERBOSE: Log.v(mTag, msg);break;
      case DEBUG: Log.d(mTag, msg);break;
      case INFO: Log.i(mTag, msg);break;
      case WARN: Log.w(mTag, msg);break;
      case ERROR: Log.e(mTag, msg);break;
      default: break;
    }
  }
}
