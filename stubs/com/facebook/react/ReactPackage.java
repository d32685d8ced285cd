// Stand-in for React Native's ReactPackage (the real bridge needs Android-only native libraries):
// the host asks each package for its native modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Unlike React Native's ReactPackage, this stub declares no createViewManagers.
 */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
