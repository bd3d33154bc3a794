// Stand-in for React Native (not served by any registry).
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }
}
