/*
 * Appends formatted log entries to a file named logfile in the given directory, opening the stream
 * lazily on first write and starting the file over when an entry would push it past the maximum
 * size. All public methods are synchronized on the instance, so writes, reads and dispose never
 * interleave.
 */
package me.timos.br.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import me.timos.br.Utils;
import me.timos.br.enumerator.LogLevel;

public class FileLogger implements Logger {

  private int          mMaxSize;
  private File         mLogFile;
  private FileOutputStream mOs;

  public FileLogger(File logsDirectory, int maximumFileSize) {
    // A plain file sitting where the directory should be is deleted so the directory can be
    // created.
    if (!logsDirectory.isDirectory()) {
      logsDirectory.delete();
      logsDirectory.mkdirs();
    }
    mLogFile = new File(logsDirectory, "logfile");
    mMaxSize = maximumFileSize;
  }

  @Override
  public synchronized void dispose() {
    if (mOs != null) {
      try {
        mOs.flush();
        mOs.getFD().sync();
        mOs.close();
        mOs = null;
      } catch (Exception e) {}
    }
  }

  @Override
  public synchronized String getLog() {
    return Utils.readFile(mLogFile.getPath());
  }

  @Override
  public synchronized void writeLog(LogLevel logLevel, String msg) {
    msg = Utils.logEntry(logLevel, msg);
    if (mOs == null) {
      try {
        // recreate the directory if it is missing
        final File p = mLogFile.getParentFile();
        if (!p.isDirectory()){
          p.delete();
          p.mkdirs();
        }

        mOs = new FileOutputStream(mLogFile, true);
      }
      catch(FileNotFoundException e) {
        return;
      }
    }

    // An entry as large as the cap or larger is written without rotation.
    try {
      // check whether the new entry would make the file exceed the maximum size
      if (msg.length() < mMaxSize && (mLogFile.length() + msg.length()) > mMaxSize) {
        // close the current file, delete it and start a new one
        mOs.flush();
        mOs.getFD().sync();
        mOs.close();
        mLogFile.delete();

        mOs = new FileOutputStream(mLogFile, true);
      }

      mOs.write(msg.getBytes());
    } catch (Exception e) {
      // On any write failure the file is deleted and mOs cleared, so the next write reopens a
      // fresh file.
      try {
        mOs.close();
      }catch(Exception ioe) {}
      mOs = null;

      mLogFile.delete();
    }
  }
}
