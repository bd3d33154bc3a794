// Stand-in for React Native (not served by any registry): a list-backed ReadableArray/WritableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  public String getString(int index) { return (String) get(index); }

  public ReadableMap getMap(int index) { return (ReadableMap) get(index); }

  public void pushString(String value) { add(value); }

  public void pushMap(ReadableMap value) { add(value); }
}
