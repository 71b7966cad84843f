/*
 * Callback receiving the collected log items as string key/value pairs.
 */
package me.timos.br;

import java.util.AbstractMap;
import java.util.ArrayList;

public interface OnFinishCollectingLog {
  void onFinished(ArrayList<AbstractMap.SimpleEntry<String, String>> items);
}
