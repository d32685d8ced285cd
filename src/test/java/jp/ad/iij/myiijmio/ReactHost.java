/*
 * Stands in for React Native's host in the tests. It wraps the application in a
 * ReactApplicationContext and builds AppPackage's modules over it. Tests resume activities and
 * deliver activity results through the shared context, and they reach each module by the name it
 * reports.
 */
package jp.ad.iij.myiijmio;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

/** What React Native's host does for the modules: a context over the app, the package's modules by name. */
public final class ReactHost {
  public final ReactApplicationContext context;
  /**
   * Insertion order follows AppPackage's list. Two modules with the same name would leave only the
   * later one here.
   */
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();

  public ReactHost(Application app) {
    context = new ReactApplicationContext(app);
    for (NativeModule module : new AppPackage().createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    // An unknown name returns null. A module of another type fails with a ClassCastException only
    // where the caller assigns the result.
    return (T) modules.get(name);
  }
}
