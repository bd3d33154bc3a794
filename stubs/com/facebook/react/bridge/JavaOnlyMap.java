// Stand-in for React Native (not served by any registry): a map-backed ReadableMap/WritableMap.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This stub is itself a LinkedHashMap, so its keys come in insertion order, whereas React Native's
 * JavaOnlyMap wraps a HashMap.
 */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
  public boolean hasKey(String name) { return containsKey(name); }

  public String getString(String name) { return (String) get(name); }

  public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }

  public int getInt(String name) { return ((Number) get(name)).intValue(); }

  public boolean getBoolean(String name) { return (Boolean) get(name); }

  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> it = keySet().iterator();
    return new ReadableMapKeySetIterator() {
      public boolean hasNextKey() { return it.hasNext(); }

      public String nextKey() { return it.next(); }
    };
  }

  public void putString(String key, String value) { put(key, value); }

  public void putInt(String key, int value) { put(key, value); }

  public void putDouble(String key, double value) { put(key, value); }

  public void putBoolean(String key, boolean value) { put(key, value); }

  public void putArray(String key, ReadableArray value) { put(key, value); }
}
