// Stand-in for React Native's ReadableMap: a map handed between JS and Java.
package com.facebook.react.bridge;

/**
 * React Native's ReadableMap also reads numbers, arrays and types; this stub cannot.
 */
public interface ReadableMap {
  boolean hasKey(String name);

  boolean getBoolean(String name);

  String getString(String name);

  ReadableMap getMap(String name);
}
