/*
 * Holds formatted log entries in one in-memory StringBuilder, trimming its older half when a new
 * entry would push it past the maximum; every access holds the instance lock.
 */
package me.timos.br.logger;

import me.timos.br.Utils;
import me.timos.br.enumerator.LogLevel;

public class BufferLogger implements Logger {

  private StringBuilder mSb;
  private int mMaxSize;

  public BufferLogger(int maximumBufferSize) {
    mMaxSize = maximumBufferSize;
    mSb = new StringBuilder(maximumBufferSize);
  }

  @Override
  public void dispose() {
    synchronized (this) {
      mSb = null;
    }
  }

  @Override
  public String getLog() {
    synchronized (this) {
      return mSb.toString();
    }
  }

  @Override
  public void writeLog(LogLevel logLevel, String msg) {
    msg = Utils.logEntry(logLevel, msg);

    synchronized (this) {
      // An entry at least as long as the cap skips trimming and is appended anyway.
      if ((mSb.length() + msg.length() > mMaxSize) && (msg.length() < mMaxSize)) {
        // drop roughly the older half of the buffer, cutting at a line break
        int endIdx = mSb.length()-1;
        int middleIdx = endIdx / 2;
        int substringIdx = middleIdx + 1;
        char pickedChar = mSb.charAt(substringIdx - 1);
        // E.g. an 8-char buffer holding lines ab, cd, ef starts at index 4 and backs up to 3,
        // keeping cd and ef; with no newline it stops at 1.
        while (substringIdx > 1 && (pickedChar != '\n')) {
          substringIdx--;
          pickedChar = mSb.charAt(substringIdx - 1);
        }

        mSb = new StringBuilder(mMaxSize).append(mSb.substring(substringIdx));
      }

      mSb.append(msg);
    }
  }
}
