// Stand-in for React Native (not served by any registry).
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  double getDouble(String name);

  int getInt(String name);

  boolean getBoolean(String name);

  ReadableMapKeySetIterator keySetIterator();
}
