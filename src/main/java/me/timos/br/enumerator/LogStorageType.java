package me.timos.br.enumerator;

/**
 * Possible types of log storage:
 * FILE - stores logs to a file
 * BUFFER - holds logs in memory
 */
public enum LogStorageType {
  FILE,
  BUFFER
}
