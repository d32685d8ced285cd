/*
 * Supplies React Native with the app's three native modules, each built over the context it is
 * handed. The test-side ReactHost calls this same method and indexes the result by each module's
 * name.
 */
package jp.ad.iij.myiijmio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

import jp.ad.iij.myiijmio.Biometric.BiometricModule;
import jp.ad.iij.myiijmio.MobilePush.MobilePush;
import jp.ad.iij.myiijmio.Widget.WidgetStorageModule;

/**
 * The app's native modules, as React Native's host asks for them.
 */
public class AppPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Every call builds a new set of modules. The order here is the order that AppStartTest
    // expects to read back from ReactHost's map.
    return Arrays.asList(
        new BiometricModule(reactContext),
        new MobilePush(reactContext),
        new WidgetStorageModule(reactContext));
  }
}
