/*
 * Three report modes; the constants carry no behaviour of their own.
 */
package me.timos.br.enumerator;

public enum ReportMode {
  EMAIL,
  MANUAL,
  NONE
}
