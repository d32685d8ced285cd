// Stand-in for React Native's WritableArray, with its size and get to read it back.
package com.facebook.react.bridge;

public interface WritableArray {
  void pushMap(ReadableMap map);

  int size();

  ReadableMap getMap(int index);
}
